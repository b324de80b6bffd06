/*
 * Exercises the home screen end to end against the fake backend. It covers which bound device
 * opens, the device picker, readings for online and offline devices, and polling that notices
 * changes made elsewhere. It also covers the device menu for rename and unbind and the account
 * menu for logging out. Tests bind devices through Backend, open the screen with openHome and act
 * through view clicks and dialogs found with ShadowDialog. Some change the backend directly
 * through AirApi or the server, then idle the main looper ten seconds so the screen's poll picks
 * the change up.
 */
package com.selrelor.airfilter.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrelor.airfilter.Backend;
import com.selrelor.airfilter.Backend.Reply;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.account.LoginActivity;
import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.device.DeleteBindDeviceRsp;
import com.selrelor.airfilter.airapi.bean.device.DeviceNodeRsp;
import com.selrelor.airfilter.airapi.bean.device.SendCommandRsp;
import com.selrelor.airfilter.device.BindStore;
import com.selrelor.airfilter.dialog.ListDialog;
import com.selrelor.airfilter.dialog.TimerPanelDialog;
import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.manager.AirFilterManager;
import com.selrelor.airfilter.push.PushUtils;
import com.selrelor.airfilter.widget.SettingEmptyPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final BackendServer server = Backend.server();
    private ActivityController<HomeActivity> controller;

    @Before
    public void logIn() {
        Backend.logIn();
    }

    @After
    public void logOut() {
        // Null when a test never opened home, as in the timer panel test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AirFilterManager.getInstance().release();
        AirHttpManager.getInstance().clearTokens();
    }

    /** Opens Home and waits until it shows the device with that name. */
    private HomeActivity openHome(String name) {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // A non-empty VOC text shows readings were applied, not only the title; an offline device
        // still qualifies because its VOC text is a placeholder, not empty.
        Backend.until(() -> name.equals(Backend.title(home)) && !"".equals(Backend.text(home, R.id.textview_voc)));
        Backend.idle(200);
        return home;
    }

    static ListDialog listDialog() {
        // The latest dialog shown; callers use it right after tapping a menu that opens a
        // ListDialog.
        return (ListDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean showsEmptyPanel(HomeActivity home) {
        FrameLayout container = (FrameLayout) home.findViewById(R.id.container);
        // True only when the container holds exactly one child and that child is the empty panel.
        return container.getChildCount() == 1 && container.getChildAt(0) instanceof SettingEmptyPanel;
    }

    @Test
    public void theStoredDeviceIsChosenElseTheFirst() {
        Backend.bindDevice("air_purifier_1", "客厅");
        String bedroom = Backend.bindDevice("air_purifier_2", "卧室");
        // Stores the bedroom device as last used, so home must open on it rather than on the first
        // bound device.
        BindStore.saveLastDevice(RuntimeEnvironment.getApplication(), bedroom);
        openHome("卧室");
        controller.pause().stop().destroy();

        // No bound device has this id, so home falls back to the first bound device and the stored
        // id no longer names the bedroom.
        BindStore.saveLastDevice(RuntimeEnvironment.getApplication(), "jm-gone");
        openHome("客厅");
        assertTrue(!bedroom.equals(BindStore.getLastDevice(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void thePickerMarksTheCurrentDeviceAndSwitchesToAnother() {
        String livingRoom = Backend.bindDevice("air_purifier_1", "客厅");
        Backend.bindDevice("air_purifier_2", "卧室");
        BindStore.saveLastDevice(RuntimeEnvironment.getApplication(), livingRoom);
        HomeActivity home = openHome("客厅");
        home.findViewById(R.id.tvTitleText).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.device_list);
        // Two devices are bound yet the list reaches three items; the checks below look only at
        // rows 0 and 1.
        Backend.until(() -> list.getAdapter().getItemCount() == 3);
        // Row 0 is the current device, so its status mark is enabled while row 1's is not.
        assertTrue(Backend.row(list, 0).findViewById(R.id.selected_status).isEnabled());
        assertEquals("卧室", ((TextView) Backend.row(list, 1).findViewById(R.id.device_name)).getText().toString());
        assertTrue(!Backend.row(list, 1).findViewById(R.id.selected_status).isEnabled());

        // Choosing another device switches the title, closes the picker and changes the stored
        // last device.
        Backend.row(list, 1).performClick();
        Backend.until(() -> "卧室".equals(Backend.title(home)));
        assertTrue(!picker.isShowing());
        assertTrue(!livingRoom.equals(BindStore.getLastDevice(home)));
    }

    @Test
    public void theTimerPanelReportsTheIndexItShowsAndAnEmptyWheelSettles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element array so the anonymous listener can write back the reported position.
        int[] picked = {-1};
        TimerPanelDialog panel = new TimerPanelDialog(activity);
        panel.setData(Arrays.asList("关闭", "1小时", "2小时"));
        panel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                picked[0] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        panel.show();
        // Selecting index 2 and confirming must report position 2 to the listener.
        panel.setSelectedIndex(2);
        panel.findViewById(R.id.right).performClick();
        assertEquals(2, picked[0]);

        TimerPanelDialog empty = new TimerPanelDialog(activity);
        empty.setData(Collections.<String>emptyList());
        empty.show();
        // Dragging a wheel with no entries must neither throw nor close the panel.
        Backend.drag(empty.findViewById(R.id.wheelview), 95);
        assertTrue(empty.isShowing());
    }

    @Test
    public void readingsShowForAPoweredOnlineDeviceAndBlankOffline() {
        String jmDid = Backend.bindDevice("air_purifier_1", "客厅");
        Reply<DeviceNodeRsp> params = new Reply<DeviceNodeRsp>() {};
        AirApi.getDeviceParameterListByDid(jmDid, params);
        boolean pmStatus = false;
        // The API must list the PM2.5 status parameter with five entries before the screen itself
        // is checked.
        for (DeviceNodeRsp.DataBean.ShowBean shown : params.await().result.data.convertedShowParamters) {
            pmStatus |= "Status_AirQuality_PM2_5".equals(shown.param_type) && shown.listBean.size() == 5;
        }
        assertTrue(pmStatus);
        HomeActivity home = openHome("客厅");
        // Online and powered, the screen shows the fake backend's readings: PM 35, 2000 hours of
        // filter life and VOC 0.12, with the offline tip hidden.
        assertEquals("35", Backend.text(home, R.id.tv_pmvalue));
        assertEquals(home.getString(R.string.filter_life_remaining_hours, "2000"), Backend.text(home, R.id.tv_lefthour));
        assertEquals("VOC数值:0.12", Backend.text(home, R.id.textview_voc));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.tvDeviceOfflineTips).getVisibility());
        controller.pause().stop().destroy();

        // The same device offline: hours blank, VOC placeholder, PM hidden and the offline tip
        // shown.
        server.setOnline(jmDid, false);
        home = openHome("客厅");
        assertEquals("", Backend.text(home, R.id.tv_lefthour));
        assertEquals("VOC数值:-.--", Backend.text(home, R.id.textview_voc));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.tv_pmvalue).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvDeviceOfflineTips).getVisibility());
    }

    @Test
    public void aPollAppliesAChangeMadeElsewhere() {
        String jmDid = Backend.bindDevice("air_purifier_1", "客厅");
        HomeActivity home = openHome("客厅");
        Reply<SendCommandRsp> off = new Reply<SendCommandRsp>() {};
        // Turns the device off through the API, outside the screen; the screen keeps showing PM 35
        // until it next polls.
        AirApi.sendCommand(jmDid, "{\"Switch\":\"0\"}", off);
        off.await();
        assertEquals("35", Backend.text(home, R.id.tv_pmvalue));

        // Ten seconds on the main looper lets the poll run; the switched-off device then shows no
        // hours and hides PM.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Backend.until(() -> "".equals(Backend.text(home, R.id.tv_lefthour)));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.tv_pmvalue).getVisibility());
    }

    @Test
    public void aDeviceUnboundElsewhereIsRemovedAtTheNextPoll() {
        String jmDid = Backend.bindDevice("air_purifier_1", "客厅");
        HomeActivity home = openHome("客厅");
        Reply<DeleteBindDeviceRsp> unbind = new Reply<DeleteBindDeviceRsp>() {};
        // Unbinds through the API behind the screen; the next poll must drop the device and show
        // the empty panel with the no-device title.
        AirApi.deleteBindDevice(jmDid, unbind);
        unbind.await();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Backend.until(() -> showsEmptyPanel(home));
        assertEquals(home.getString(R.string.no_device_connected), Backend.title(home));
    }

    @Test
    public void theDeviceMenuRenamesTheDevice() {
        String jmDid = Backend.bindDevice("air_purifier_1", "客厅");
        HomeActivity home = openHome("客厅");
        home.findViewById(R.id.tvRightText).performClick();
        // Menu row 0 opens the rename screen, passing the current name as the _name extra.
        Backend.clickRow(listDialog(), 0);
        Intent rename = shadowOf(home).getNextStartedActivity();
        assertEquals("客厅", rename.getStringExtra("_name"));

        RenameDeviceActivity screen = Robolectric.buildActivity(RenameDeviceActivity.class, rename).setup().get();
        EditText name = (EditText) screen.findViewById(R.id.edit_device_name);
        // Whitespace-only input is refused with a toast, and the screen stays open.
        name.setText("  ");
        screen.findViewById(R.id.tvRightText).performClick();
        assertEquals(screen.getString(R.string.enter_device_name), ShadowToast.getTextOfLatestToast());

        name.setText("主卧");
        screen.findViewById(R.id.tvRightText).performClick();
        // A valid name is saved on the server before the screen finishes.
        Backend.until(screen::isFinishing);
        assertEquals("主卧", server.device(jmDid).name());
        // Passes the rename screen's result back to home by hand; home then shows the new name
        // from it.
        shadowOf(home).receiveResult(rename, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("主卧", Backend.title(home));
    }

    @Test
    public void theDeviceMenuUnbindsTheDevice() {
        String jmDid = Backend.bindDevice("air_purifier_1", "客厅");
        HomeActivity home = openHome("客厅");
        home.findViewById(R.id.tvRightText).performClick();
        // Menu row 1 unbinds: home shows the empty panel and the server no longer knows the
        // device.
        Backend.clickRow(listDialog(), 1);
        Backend.until(() -> showsEmptyPanel(home));
        assertNull(server.device(jmDid));
    }

    @Test
    public void theAccountMenuLogsOut() {
        Backend.bindDevice("air_purifier_1", "客厅");
        PushUtils.startPush(RuntimeEnvironment.getApplication());
        HomeActivity home = openHome("客厅");
        // Five seconds lets push start up; the wait below confirms the server holds a registration
        // for this user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String uid = AirHttpManager.getInstance().getUid();
        Backend.until(() -> server.pushRegistration(uid) != null);

        home.findViewById(R.id.tvLeftText).performClick();
        // Account menu row 0 logs out: the push registration goes, tokens are cleared, home
        // finishes and login opens.
        Backend.clickRow(listDialog(), 0);
        Backend.until(() -> server.pushRegistration(uid) == null);
        assertTrue(home.isFinishing());
        assertEquals("", AirHttpManager.getInstance().getAccessToken());
        assertEquals("", AirHttpManager.getInstance().getGizUid());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutBeforePushHasAClientIdClearsTheTokensAndOpensLogin() {
        Backend.bindDevice("air_purifier_1", "客厅");
        // Getui hasn't handed over a client id yet.
        com.igexin.sdk.PushManager.getInstance().stopService(RuntimeEnvironment.getApplication());
        HomeActivity home = openHome("客厅");
        home.findViewById(R.id.tvLeftText).performClick();
        // Logging out without a push client id still clears the tokens and opens login.
        Backend.clickRow(listDialog(), 0);
        assertTrue(home.isFinishing());
        assertEquals("", AirHttpManager.getInstance().getAccessToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
