/*
 * Robolectric tests of LoginActivity against the shared backend replacement: SMS login storing the
 * session, a picture code on a repeated SMS request, toasts for empty or wrong input, the five-tap
 * developer screen, and Router links that can ask for login first. later() moves the main looper's
 * clock on for timed UI such as the countdown, while Backend.until runs the looper in real time
 * until the server's reply lands. logInOnScreen is package-visible so that other tests can reuse
 * it. @After clears the tokens.
 */
package com.selrelor.airfilter.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selrelor.airfilter.Backend;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.develop.DevelopActivity;
import com.selrelor.airfilter.dialog.PhotoIdentifyDialog;
import com.selrelor.airfilter.home.HomeActivity;
import com.selrelor.airfilter.home.WebViewActivity;
import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.manager.AirFilterManager;
import com.selrelor.airfilter.match.AddDeviceActivity;
import com.selrelor.airfilter.router.Router;
import com.selrelor.airfilter.storage.SettingManager;
import com.selrelor.airfilter.widget.ClearEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Backend.server() starts the server once per run. Later calls return the same instance, so
     * the state it records is shared across tests.
     */
    private final BackendServer server = Backend.server();

    @After
    public void logOut() {
        AirHttpManager.getInstance().clearTokens();
    }

    /**
     * Moving the looper's clock on costs no real time, so a 62-second countdown passes at once.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static EditText field(LoginActivity login, int id) {
        // ClearEditText wraps an EditText, and the text is typed into that inner field.
        return ((ClearEditText) login.findViewById(id)).getEditText();
    }

    private static Button button(LoginActivity login, int id) {
        return (Button) login.findViewById(id);
    }

    /** Types the phone, asks for the SMS code, types the code the server sent and logs in. */
    static void logInOnScreen(LoginActivity login, BackendServer server, String phone) {
        field(login, R.id.clear_account).setText(phone);
        // An eleven-digit number enables the code button. The ten digits in the first test leave
        // it disabled.
        assertTrue(button(login, R.id.btnIdentify).isEnabled());
        later(1000);
        button(login, R.id.btnIdentify).performClick();
        // The countdown label appears once the SMS request has gone through. The code is then read
        // from the server.
        Backend.until(() -> "60秒".contentEquals(button(login, R.id.btnIdentify).getText()));
        field(login, R.id.clear_identify_code).setText(server.lastSmsCode(phone));
        later(1000);
        button(login, R.id.btnSubmit).performClick();
        // The login screen finishes on success.
        Backend.until(login::isFinishing);
    }

    @Test
    public void smsLoginStoresTheSessionAndOpensHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        field(login, R.id.clear_account).setText("1390000000");
        assertFalse(button(login, R.id.btnIdentify).isEnabled());

        logInOnScreen(login, server, "13900000001");
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNotEquals("", AirHttpManager.getInstance().getAccessToken());
        assertNotEquals("", AirHttpManager.getInstance().getGizUid());
        assertEquals("13900000001", new SettingManager(login).getString("KEY_LAST_PHONE_NUMBER", ""));
        // The later(1000) after the countdown started moved it from 60秒 to 59秒.
        assertEquals("59秒", button(login, R.id.btnIdentify).getText().toString());
    }

    /**
     * Returns a PhotoIdentifyDialog that is still showing, or null if there is none.
     */
    private static Dialog captcha() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof PhotoIdentifyDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void aRepeatedSmsRequestGoesThroughThePictureCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        field(login, R.id.clear_account).setText("13900000002");
        later(1000);
        button(login, R.id.btnIdentify).performClick();
        Backend.until(() -> server.lastSmsCode("13900000002") != null);
        String first = server.lastSmsCode("13900000002");
        // After 62 seconds the 60-second countdown is over and the button shows its idle label
        // again.
        later(62000);
        assertEquals("获取验证码", button(login, R.id.btnIdentify).getText().toString());

        // A second SMS request for the same phone brings up the picture-code dialog.
        button(login, R.id.btnIdentify).performClick();
        Backend.until(() -> captcha() != null);
        Dialog captcha = captcha();
        // Confirming with an empty picture code gives the empty-code toast.
        captcha.findViewById(R.id.btnSure).performClick();
        assertEquals(login.getString(R.string.identiy_code_null), ShadowToast.getTextOfLatestToast());

        // Tapping the image fetches a new captcha. The test waits for the server's latest captcha
        // to change, then idles 300 ms for the reply before it types that code.
        String shown = server.lastCaptcha();
        captcha.findViewById(R.id.ivIdentifyPhoto).performClick();
        Backend.until(() -> !shown.equals(server.lastCaptcha()));
        Backend.idle(300);
        ((EditText) captcha.findViewById(R.id.etPhotoIdentifyCode)).setText(server.lastCaptcha());
        captcha.findViewById(R.id.btnSure).performClick();
        Backend.until(() -> !captcha.isShowing());
        // A new SMS code was sent and the countdown started again from 60秒.
        assertNotEquals(first, server.lastSmsCode("13900000002"));
        assertEquals("60秒", button(login, R.id.btnIdentify).getText().toString());
    }

    @Test
    public void emptyFieldsAndAWrongCodeToast() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A phone made only of spaces counts as empty.
        field(login, R.id.clear_account).setText("           ");
        later(1000);
        button(login, R.id.btnIdentify).performClick();
        assertEquals(login.getString(R.string.login_phone_number_null), ShadowToast.getTextOfLatestToast());

        field(login, R.id.clear_account).setText("13900000003");
        // A code made only of spaces counts as empty.
        field(login, R.id.clear_identify_code).setText("  ");
        later(1000);
        button(login, R.id.btnSubmit).performClick();
        assertEquals(login.getString(R.string.identiy_code_null), ShadowToast.getTextOfLatestToast());

        field(login, R.id.clear_identify_code).setText("000000");
        later(1000);
        button(login, R.id.btnSubmit).performClick();
        // Backend.until returns once submit is enabled after the server's reply. The wrong code
        // gives the failure toast and stores no token.
        Backend.until(() -> button(login, R.id.btnSubmit).isEnabled());
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", AirHttpManager.getInstance().getAccessToken());
    }

    @Test
    public void fiveQuickTapsOpenTheDeveloperScreenWhoseSettingsTheCodeReads() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Four taps 100 ms apart open nothing, and the fifth opens DevelopActivity.
        later(2000);
        for (int i = 0; i < 4; i++) {
            login.findViewById(R.id.develop).performClick();
            later(100);
        }
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.develop).performClick();
        Intent develop = shadowOf(login).getNextStartedActivity();
        assertEquals(DevelopActivity.class.getName(), develop.getComponent().getClassName());

        DevelopActivity screen = Robolectric.buildActivity(DevelopActivity.class, develop).setup().get();
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        // The checkbox is found by position: the second child of the first LinearLayout in the
        // content view.
        CheckBox forceApi = (CheckBox) ((LinearLayout) content.getChildAt(0)).getChildAt(1);
        assertFalse(AirFilterManager.getInstance().isForceApi());
        // A click turns force-API on in the shared AirFilterManager, and a second click turns it
        // off again, so other tests keep the default.
        forceApi.performClick();
        assertTrue(AirFilterManager.getInstance().isForceApi());
        forceApi.performClick();
    }

    @Test
    public void routesOpenAppPagesWebPagesAndLoginFirstWhenAsked() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A link with the app's own scheme opens Home.
        Router.build("reemake://page/home").navigate(login);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // An https link opens WebViewActivity, with the URL in key_web_url.
        Router.build("https://m.example.com/faq").navigate(login);
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.example.com/faq", web.getStringExtra("key_web_url"));

        Bundle extras = new Bundle();
        extras.putString("from", "push");
        // need_login=1 sends a logged-out user to LoginActivity, which carries the route in its
        // uri extra.
        Router.build("reemake://page/add_device?need_login=1").withExtras(extras).navigate(RuntimeEnvironment.getApplication());
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), asked.getComponent().getClassName());
        assertNotNull(asked.getParcelableExtra("uri"));

        // After login on that screen, AddDeviceActivity opens with the caller's extras and with
        // need_login passed on as a string extra.
        LoginActivity routed = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
        logInOnScreen(routed, server, "13900000004");
        Intent target = shadowOf(routed).getNextStartedActivity();
        assertEquals(AddDeviceActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("push", target.getStringExtra("from"));
        assertEquals("1", target.getStringExtra("need_login"));
    }
}
