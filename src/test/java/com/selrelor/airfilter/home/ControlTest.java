/*
 * Drives the home screen's five-item control grid against the fake backend. Taps, the wind-speed
 * list and the timer wheel must change both the grid labels and the values the server stores. Each
 * test binds one device, opens home through showHome and waits with Backend.until for labels to
 * settle before asserting. Teardown undoes the singleton, token, clock and system-property state
 * the next test would otherwise inherit. The LAN tests set gizwits.lan before the screen is built.
 */
package com.selrelor.airfilter.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.selrelor.airfilter.Backend;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.dialog.TimerPanelDialog;
import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.manager.AirFilterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    /**
     * Grid positions of the controls; showHome waits for five items, so positions 1 to 4 all
     * exist.
     */
    private static final int SLEEP = 1;
    private static final int LOCK = 2;
    private static final int SPEED = 3;
    private static final int TIMER = 4;

    private final BackendServer server = Backend.server();
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private String jmDid;

    @Before
    public void logIn() {
        Backend.logIn();
    }

    @After
    public void logOut() {
        // Every test opens home, so the controller is set by the time this runs.
        controller.pause().stop().destroy();
        System.clearProperty("gizwits.lan");
        AirFilterManager.getInstance().release();
        AirHttpManager.getInstance().clearTokens();
        server.resetClock();
    }

    private void openHome(boolean lan) {
        if (lan) {
            // Set before binding and building the activity, so both steps already see it; logOut
            // clears it again.
            System.setProperty("gizwits.lan", "true");
        }
        jmDid = Backend.bindDevice("air_purifier_1", "客厅");
        showHome();
    }

    private void showHome() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Waits for the device name in the title and all five controls before any tap, then idles
        // a further 600 ms.
        Backend.until(() -> "客厅".equals(Backend.title(home)) && grid().getAdapter().getItemCount() == 5);
        Backend.idle(600);
    }

    private RecyclerView grid() {
        return (RecyclerView) home.findViewById(R.id.recycleview);
    }

    private String label(int position) {
        return ((TextView) Backend.row(grid(), position).findViewById(R.id.text)).getText().toString();
    }

    private void tap(int position) {
        Backend.row(grid(), position).performClick();
    }

    @Test
    public void aCloudToggleReachesTheDeviceAndTheGrid() {
        openHome(false);
        assertEquals("童锁", label(LOCK));
        tap(LOCK);
        Backend.until(() -> "已锁定".equals(label(LOCK)));
        // Besides the label, the server's stored Child_Lock value must now be 1.
        assertEquals("1", server.value(jmDid, "Child_Lock"));
    }

    @Test
    public void sleepModeSetsTheSpeedItExcludes() {
        openHome(false);
        tap(SLEEP);
        Backend.until(() -> "睡眠中".equals(label(SLEEP)));
        // Turning sleep on also moves the speed control to its low label and the stored Wind_Speed
        // to 1.
        assertEquals("低速", label(SPEED));
        assertEquals("1", server.value(jmDid, "Wind_Speed"));
    }

    @Test
    public void theWindSpeedListChecksTheCurrentSpeedAndSetsTheChosenOne() {
        openHome(false);
        tap(SPEED);
        Dialog speeds = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.wind_speed_settings), ((TextView) speeds.findViewById(R.id.title)).getText().toString());
        // Row 1 must show the checked icon, matching the current speed; the drawable may be set
        // late, hence the wait.
        ImageView middle = (ImageView) Backend.row((RecyclerView) speeds.findViewById(R.id.recycleview), 1).findViewById(R.id.pic);
        Backend.until(() -> middle.getDrawable() != null);
        assertEquals(R.mipmap.icon_check_on, shadowOf(middle.getDrawable()).getCreatedFromResId());

        // Picking row 2 stores Wind_Speed 3 and shows the high label on the grid.
        Backend.clickRow(speeds, 2);
        Backend.until(() -> "高速".equals(label(SPEED)));
        assertEquals("3", server.value(jmDid, "Wind_Speed"));
    }

    @Test
    public void aTimerSetOnTheWheelCountsDownOnTheGrid() {
        openHome(false);
        tap(TIMER);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TimerPanelDialog);
        // A drag of 80 moves the wheel to the entry that confirms as one hour: 3600 s times 1000
        // gives the 3600000 ms checked below.
        Backend.drag(dialog.findViewById(R.id.wheelview), 80);
        dialog.findViewById(R.id.right).performClick();

        Backend.until(() -> "01:00:00".equals(label(TIMER)));
        assertEquals("3600000", server.value(jmDid, "Timer"));
        // One second on the main looper ticks the countdown from 01:00:00 to 00:59:59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:59:59", label(TIMER));

        // After ten server minutes, a freshly built screen must read about 60 − 10 = 50 minutes
        // left; the range allows for seconds already counted down.
        server.advanceClock(10 * 60);
        controller.pause().stop().destroy();
        showHome();
        String left = label(TIMER);
        assertTrue(left, left.compareTo("00:49:00") >= 0 && left.compareTo("00:50:00") <= 0);
    }

    @Test
    public void aCommandToAnOfflineDeviceToastsAndFreesTheNode() {
        openHome(false);
        // With the device offline on the cloud side, the lock command fails with the toast below
        // and the label stays unchanged.
        server.setOnline(jmDid, false);
        tap(LOCK);
        Backend.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Api 返回中查询到指令执行失败", ShadowToast.getTextOfLatestToast());
        assertEquals("童锁", label(LOCK));

        server.setOnline(jmDid, true);
        // Back online, a second tap must succeed, so the first failure left the control usable.
        Backend.idle(600);
        tap(LOCK);
        Backend.until(() -> "已锁定".equals(label(LOCK)));
    }

    @Test
    public void aLanCommandIsAnsweredBySn() {
        openHome(true);
        server.setOnline(jmDid, false); // the cloud would fail the command; the LAN carries it
        tap(LOCK);
        Backend.until(() -> "已锁定".equals(label(LOCK)));
    }

    @Test
    public void lanDataUpdatesTheScreenAndOnlyTheFirstReachesTheServer() {
        openHome(true);
        assertEquals("35", Backend.text(home, R.id.tv_pmvalue));
        // A write from the device side over LAN: the new PM value must reach both the screen and
        // the server.
        GizWifiSDK.sharedInstance().boundDevice(server.device(jmDid).deviceId())
                .write(Collections.<String, Object>singletonMap("AirQuality_PM2_5", 80), 0);
        Backend.until(() -> "80".equals(Backend.text(home, R.id.tv_pmvalue)));
        Backend.until(() -> "80".equals(server.value(jmDid, "AirQuality_PM2_5")));

        GizWifiSDK.sharedInstance().boundDevice(server.device(jmDid).deviceId())
                .write(Collections.<String, Object>singletonMap("Wind_Speed", 3), 0);
        Backend.until(() -> "高速".equals(label(SPEED)));
        // The LAN wind speed shows on the grid, yet after 300 ms the server still holds 2, the
        // value it had before.
        Backend.idle(300);
        assertEquals("2", server.value(jmDid, "Wind_Speed"));
    }
}
