/*
 * Drives the add-device flow under Robolectric against the test backend: the home screen's add
 * entry, the model chooser, the Wi-Fi form, the guide web page, the pairing search screen and a
 * hidden virtual-device form. Each test logs in first. The teardown restores the second model and
 * drops the manager and tokens, so no test's state carries into the next. Helpers chain the
 * screens by taking each started intent and building the next activity from it, with later()
 * moving the main looper clock so delayed steps run. Flows that touch the server wait through
 * Backend.until before asserting.
 */
package com.selrelor.airfilter.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelor.airfilter.Backend;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.device.BindStore;
import com.selrelor.airfilter.home.HomeActivity;
import com.selrelor.airfilter.home.WebViewActivity;
import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.manager.AirFilterManager;
import com.selrelor.airfilter.storage.SettingManager;
import com.selrelor.airfilter.test.TempBindDeviceActivity;
import com.selrelor.airfilter.widget.ClearEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    /**
     * Shared backend: the tests retire models on it and read back the devices it has bound.
     */
    private final BackendServer server = Backend.server();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() {
        Backend.logIn();
    }

    @After
    public void logOut() {
        // Un-retires the second model that oneModelOpensTheWifiFormDirectly retires, so the
        // chooser test still sees two models whatever order the tests run in.
        server.retireModel("air_purifier_2", false);
        AirFilterManager.getInstance().release();
        AirHttpManager.getInstance().clearTokens();
    }

    private static void later(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then, so the
        // screens' delayed steps are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private HomeActivity emptyHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Gives the home screen's startup requests time to finish before a test taps anything.
        Backend.idle(500);
        return home;
    }

    private static void addFrom(HomeActivity home) {
        // The first child of the container is what the tests tap to begin adding a device.
        android.widget.FrameLayout container = (android.widget.FrameLayout) home.findViewById(R.id.container);
        container.getChildAt(0).performClick();
    }

    private Intent started(Activity activity, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen is checked
        // once. The waits elsewhere use peekNextStartedActivity so this call still finds the
        // intent. If nothing was started, the next line throws a NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void oneModelOpensTheWifiFormDirectly() {
        // With the second model retired only one model remains, so the add tap skips the chooser
        // and opens the form at once.
        server.retireModel("air_purifier_2", true);
        HomeActivity home = emptyHome();
        addFrom(home);
        // Peeks rather than takes, so started() below can still consume the intent.
        Backend.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent form = started(home, AddDeviceActivity.class);
        assertEquals("air_purifier_1", form.getStringExtra(SearchDeviceActivity.EXTRA_DEVICE_MODEL));
        assertEquals("pk_purifier_1", form.getStringExtra(SearchDeviceActivity.EXTRA_PRODUCT_KEY));
        // Choosing the model also stores the guide page URL for that model, which is named in the
        // URL's query.
        assertTrue(BindStore.getH5Indication(app).endsWith("/h5/indication?model=air_purifier_1"));
    }

    @Test
    public void severalModelsOpenAChooser() {
        HomeActivity home = emptyHome();
        addFrom(home);
        Backend.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Row 1 is the second model, so the form and the stored failure URL are for
        // air_purifier_2.
        Backend.clickRow(ShadowDialog.getLatestDialog(), 1);
        Intent form = started(home, AddDeviceActivity.class);
        assertEquals("air_purifier_2", form.getStringExtra(SearchDeviceActivity.EXTRA_DEVICE_MODEL));
        assertTrue(BindStore.getH5Failed(app).endsWith("/h5/failed?model=air_purifier_2"));
    }

    /**
     * Base URL of the test backend, read from a system property and used to build the guide and
     * failure page URLs.
     */
    private static final String BASE = System.getProperty("airfilter.baseUrl");

    /** The Wi-Fi form for the first model, as the model list opens it, on the Wi-Fi "home-wifi". */
    private AddDeviceActivity wifiForm() {
        // The form reads the SSID from the Wi-Fi manager's connection info, so it is set before
        // the activity is built.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home-wifi");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The system's sticky connectivity broadcast, which the form gets when it registers.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The form's Next opens the guide from the stored indication URL, so both URLs are saved
        // before the form is built.
        BindStore.saveH5Indication(app, BASE + "/h5/indication?model=air_purifier_1");
        BindStore.saveH5Failed(app, BASE + "/h5/failed?model=air_purifier_1");
        // The same three extras the model list puts on the intent: model, product key and product
        // secret.
        Intent intent = new Intent(app, AddDeviceActivity.class)
                .putExtra(SearchDeviceActivity.EXTRA_DEVICE_MODEL, "air_purifier_1")
                .putExtra(SearchDeviceActivity.EXTRA_PRODUCT_KEY, "pk_purifier_1")
                .putExtra(SearchDeviceActivity.EXTRA_PRODUCT_SECRET, "ps_purifier_1");
        return Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
    }

    private static EditText password(AddDeviceActivity form) {
        // The password field is a ClearEditText wrapping the EditText that holds the text.
        return ((ClearEditText) form.findViewById(R.id.wifi_pwd)).getEditText();
    }

    @Test
    public void theFormPrefillsTheWifiAndNextSavesItAndOpensTheGuide() {
        // The saved password is keyed by SSID, so the form prefills it only because it matches the
        // connected network.
        BindStore.saveWifiPassword(app, "home-wifi", "pw-saved");
        AddDeviceActivity form = wifiForm();
        EditText ssid = (EditText) form.findViewById(R.id.etSSID);
        Button next = (Button) form.findViewById(R.id.btnNext);
        assertEquals("home-wifi", ssid.getText().toString());
        assertEquals("pw-saved", password(form).getText().toString());
        assertTrue(next.isEnabled());
        // A blank SSID, here a single space, disables Next. The test then restores the name and
        // enters a new password.
        ssid.setText(" ");
        assertFalse(next.isEnabled());

        ssid.setText("home-wifi");
        password(form).setText("pw-new");
        later(1000);
        next.performClick();
        // Next writes the SSID, password, model and product secret into settings under the
        // SearchDeviceActivity extra keys. It also remembers the new password for this SSID in
        // place of pw-saved.
        SettingManager settings = new SettingManager(app);
        assertEquals("home-wifi", settings.getString(SearchDeviceActivity.EXTRA_SSID, ""));
        assertEquals("pw-new", settings.getString(SearchDeviceActivity.EXTRA_PASSWORD, ""));
        assertEquals("air_purifier_1", settings.getString(SearchDeviceActivity.EXTRA_DEVICE_MODEL, ""));
        assertEquals("ps_purifier_1", settings.getString(SearchDeviceActivity.EXTRA_PRODUCT_SECRET, ""));
        assertEquals("pw-new", BindStore.getWifiPassword(app, "home-wifi"));
        // The guide is started from the application context, not from the form, so it is read off
        // the app's shadow.
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(BindStore.getH5Indication(app), guide.getStringExtra("key_web_url"));
    }

    @Test
    public void theGuidePageShowsItsTitleAndHandsAppLinksToTheRouter() {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("key_web_url", BASE + "/h5/indication?model=air_purifier_1")
                .putExtra("key_finish_self_on_jump", true);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(BASE + "/h5/indication?model=air_purifier_1", shadowOf(web).getLastLoadedUrl());
        // The page title shown in the title bar comes from the WebChromeClient, not from the
        // intent.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "配网指引");
        assertEquals("配网指引", ((TextView) page.findViewById(R.id.tvTitleText)).getText().toString());

        final boolean[] cancelled = {false};
        // On an SSL error the page cancels the load; a null error is enough to reach that path.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // A plain page URL returns false and is loaded in the WebView. A link in the app's own
        // scheme returns true and is handed off: here it starts the search screen, and because
        // key_finish_self_on_jump is true the page finishes itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BASE + "/h5/failed"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "reemake://page/linkingpage"));
        started(page, SearchDeviceActivity.class);
        assertTrue(page.isFinishing());
    }

    private SearchDeviceActivity pairing() {
        // Chains form, guide and search screen the way a user would. Next opens the guide, the
        // guide's link opens the search screen, and each step's started intent builds the next
        // activity.
        wifiForm().findViewById(R.id.btnNext).performClick();
        Intent guide = shadowOf(app).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, guide).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "reemake://page/linkingpage");
        return Robolectric.buildActivity(SearchDeviceActivity.class, started(page, SearchDeviceActivity.class)).setup().get();
    }

    @Test
    public void aFullPairingEndsOnHomeWithTheNewDevice() {
        SearchDeviceActivity search = pairing();
        // Gives the search screen 7 s of looper time to run its delayed steps, then waits for the
        // server to record the bound device.
        later(7000);
        Backend.until(() -> !BindStore.getLastDevice(app).isEmpty());
        String jmDid = BindStore.getLastDevice(app);
        assertEquals("air_purifier_1", server.device(jmDid).model());
        // Each check advances the clock 500 ms more, so the screen's closing delay passes while
        // Backend.until keeps checking.
        Backend.until(() -> {
            later(500);
            return search.isFinishing();
        });
        assertEquals(search.getString(R.string.connection_success), ((TextView) search.findViewById(R.id.tvLinkingTip)).getText().toString());

        Intent home = started(search, HomeActivity.class);
        // Home is told a device was bound through KEY_BOUNDED_DEVICE_RESULT. Once built, it shows
        // the title the test expects for the new device.
        assertTrue(home.getBooleanExtra(SearchDeviceActivity.KEY_BOUNDED_DEVICE_RESULT, false));
        HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Backend.until(() -> "AirFilter-...".equals(Backend.title(screen)));
    }

    @Test
    public void cancellingWhileTheServerBindsOpensNoOtherScreen() {
        later(2000); // past the form's guard against quick taps, which another pairing may have set
        SearchDeviceActivity search;
        // The cancel tap is made while this test holds the server object's monitor, which it keeps
        // across the pairing and 7 s of looper time.
        synchronized (server) {
            search = pairing();
            later(7000);
            search.findViewById(R.id.btnCancel).performClick();
        }
        // 30 rounds, each of 100 ms backend idling plus 500 ms of looper time, give 15 s of looper
        // time in all for any late result to start a screen; none may.
        for (int i = 0; i < 30; i++) {
            Backend.idle(100);
            later(500);
        }
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void aFailedOnboardingOpensTheFailurePage() {
        BindStore.saveH5Failed(app, BASE + "/h5/failed?model=air_purifier_1");
        // An empty stored SSID makes the search screen give up within 100 ms, finish and open the
        // stored failure page.
        new SettingManager(app).putString(SearchDeviceActivity.EXTRA_SSID, "");
        SearchDeviceActivity search = Robolectric.buildActivity(SearchDeviceActivity.class).setup().get();
        later(100);
        assertTrue(search.isFinishing());
        Intent failed = started(search, WebViewActivity.class);
        assertEquals(BASE + "/h5/failed?model=air_purifier_1", failed.getStringExtra("key_web_url"));
    }

    @Test
    public void aLongPressOnTheTitleBindsAVirtualDevice() {
        HomeActivity home = emptyHome();
        // A long press on the home title bar opens the virtual-device form.
        home.findViewById(R.id.titlebar).performLongClick();
        TempBindDeviceActivity temp = Robolectric.buildActivity(TempBindDeviceActivity.class,
                started(home, TempBindDeviceActivity.class)).setup().get();
        // The form is built without ids: its first child is the device-id field and its second the
        // button that binds.
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) temp.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("VIRTUAL000000000000042");
        form.getChildAt(1).performClick();
        Backend.until(() -> shadowOf(temp).peekNextStartedActivity() != null);
        started(temp, HomeActivity.class);
        String jmDid = BindStore.getLastDevice(app);
        // The device the server bound keeps the id typed into the form.
        assertEquals("VIRTUAL000000000000042", server.device(jmDid).deviceId());
    }
}
