/*
 * Tests AirFilterManager's SDK-facing paths with the main looper's clock driven by hand. It covers
 * onboarding and binding, the bind timeout, network status changes, commands to unknown devices,
 * and show-parameter polls for two devices. Setup logs in, stores a product key, registers the SDK
 * listener and installs callbacks that only record what they receive in fields. The tests then
 * assert on those fields. Teardown clears the gizwits system properties and releases the manager.
 */
package com.selrelor.airfilter.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.selrelor.airfilter.Backend;
import com.selrelor.airfilter.airapi.bean.device.GetDeviceShowParametersByDidRsp;
import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.storage.SettingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceSdkTest {

    private AirFilterManager manager;
    /**
     * Each field holds what a callback last delivered; JUnit builds a new instance per test, so
     * each test starts from null, empty or zero.
     */
    private String failure;
    private String[] bound;
    private String commandResult;
    private int commandErrors;
    private final List<String> polled = new ArrayList<>();
    private String missing;
    private Boolean lanOnline;

    private static void later(long millis) {
        // Advances the main looper by the given milliseconds, running everything due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void logInAndListen() {
        Backend.logIn();
        new SettingManager(RuntimeEnvironment.getApplication()).putString("SearchDeviceActivity_EXTRA_PRODUCT_KEY", "pk_purifier_1");
        manager = AirFilterManager.getInstance();
        manager.registerSdkListener();
        manager.setBindCallback(new AirFilterManager.BindCallback() {
            @Override
            public void onBindFailed(String reason) {
                failure = reason;
            }

            @Override
            public void onBindSuccess(String mac, String did, String productName, String isOnline) {
                bound = new String[]{mac, did, isOnline};
            }
        });
        manager.setDeviceCallback(new AirFilterManager.DeviceCallback() {
            @Override
            public void onDeviceMissing(String jmDid) {
                missing = jmDid;
            }

            @Override
            public void onShowParamsResult(String jmDid, GetDeviceShowParametersByDidRsp rsp) {
                polled.add(jmDid);
            }

            @Override
            public void onNetStatusChanged(String jmDid, boolean isLan, boolean isOnline) {
                lanOnline = isOnline;
            }

            @Override
            public void onCommandResult(String jmDid, Map map) {
            }

            @Override
            public void onParamsChanged(String jmDid) {
            }
        });
    }

    @After
    public void release() {
        System.clearProperty("gizwits.lan");
        System.clearProperty("gizwits.cloud");
        manager.release();
        AirHttpManager.getInstance().clearTokens();
    }

    private AirFilterManager.CommandCallback command() {
        return new AirFilterManager.CommandCallback() {
            @Override
            public void onCommandSuccess() {
                commandResult = "success";
            }

            @Override
            public void onCommandError(String reason) {
                commandResult = reason;
                commandErrors++;
            }
        };
    }

    @Test
    public void aBoundListWithoutTheOnboardedMacFailsTheBind() {
        manager.startOnboarding("home-wifi", "secret");
        later(1000);
        // The bound list lacks the onboarded device's MAC, so the bind fails with a mac-mismatch
        // reason, and six seconds later no success has been reported.
        manager.bindDevice("VIRTUAL0000000000000001", "123456", "virtual");
        later(100);
        assertTrue(failure.contains("mac not match"));
        later(6000);
        assertNull(bound);
    }

    @Test
    public void noAnswerFromTheCloudTimesTheBindOutAfterNinetySeconds() {
        System.setProperty("gizwits.cloud", "unreachable");
        manager.startOnboarding("home-wifi", "secret");
        later(6000);
        // 6000 + 89000 = 95000 ms pass with no failure; one more second, 96000 ms in all, must
        // deliver the timeout message.
        later(89000);
        assertNull(failure);
        later(1000);
        assertEquals("bindRemoteDevice()...time out", failure);
    }

    private void bindLanDevice(String did) {
        System.setProperty("gizwits.lan", "true");
        manager.bindDevice(did, "123456", "virtual");
        later(100);
        // Maps the app-side id, "jm-" plus the did, onto the SDK did, then makes that device
        // current.
        manager.updateDidMap(Collections.singletonMap("jm-" + did, did));
        manager.setCurrentDevice("jm-" + did);
        later(100);
    }

    @Test
    public void aNetChangeReachesTheDeviceCallback() {
        bindLanDevice("LAN0000000000000000002");
        // Taking the LAN device offline must reach onNetStatusChanged with isOnline false.
        GizWifiSDK.sharedInstance().boundDevice("LAN0000000000000000002").setOnline(false);
        later(100);
        assertEquals(Boolean.FALSE, lanOnline);
    }

    @Test
    public void aDeviceMissingFromTheMapRefusesCommands() {
        // No map entry for this id: the device callback hears it is missing, and the command
        // callback gets exactly one error naming the id.
        manager.sendCommand("jm-unknown", "Switch", true, 9, command());
        assertEquals("jm-unknown", missing);
        assertTrue(commandResult.contains("jm-unknown"));
        assertEquals(1, commandErrors);
    }

    @Test
    public void aPollForTheNewDeviceSurvivesTheOldDevicesLateAnswer() {
        String first = Backend.bindDevice("air_purifier_1", "客厅");
        String second = Backend.bindDevice("air_purifier_2", "卧室");
        manager.startShowParamsRetry(first, 1);
        // Holds the server object's monitor while the clock moves and the second poll starts; both
        // polls must still reach onShowParamsResult afterwards.
        synchronized (Backend.server()) {
            later(1000);
            manager.startShowParamsRetry(second, 1);
        }
        Backend.until(() -> polled.contains(first));
        later(1000);
        Backend.until(() -> polled.contains(second));
    }
}
