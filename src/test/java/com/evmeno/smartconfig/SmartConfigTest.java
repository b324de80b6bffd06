/*
 * Tests the UDP smart-config protocol under Robolectric by starting a send with start2 and
 * counting the packets that reach a local socket on port 9876. While it counts, it broadcasts
 * scan-result intents and idles the main looper so that the protocol's main-thread work runs.
 * Setup fakes a connection that has an SSID and a BSSID and turns Wi-Fi on. Teardown cancels the
 * protocol and closes the socket. The tests check that sending stops on cancel or timeout, that
 * the user's networks come back when Wi-Fi starts disabling, and that nothing is sent without
 * Wi-Fi or a BSSID.
 */
package com.evmeno.smartconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;

/**
 * The packets go to 127.x.y.z (the smartconfig.loopback setting in the pom) instead of the
 * 239.x.y.z groups; the host's part, Wi-Fi scan results arriving, is played by sending the
 * broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests shape this manager through shadowOf(wifi): its connection info, configured
     * networks and Wi-Fi state.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private DatagramSocket receiver;
    private SmartConfigListener protocol;

    @Before
    public void connected() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home-wifi");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        // The socket is created unbound because reuse-address has to be set before bind.
        receiver = new DatagramSocket(null);
        receiver.setReuseAddress(true);
        receiver.bind(new InetSocketAddress(9876));
        // The 20 ms timeout keeps each receive short, so the loop in received() goes on sending
        // scan broadcasts between packets.
        receiver.setSoTimeout(20);
        protocol = new SmartConfig().createProtocol(ConfigType.UDP);
    }

    @After
    public void close() {
        protocol.cancel();
        receiver.close();
    }

    /** Packets received in that many milliseconds, while scan results keep arriving. */
    private int received(long millis) throws Exception {
        // Each round sends one scan broadcast, idles the looper and then waits up to 20 ms for one
        // packet. A round that times out adds nothing to the count.
        int count = 0;
        long end = System.currentTimeMillis() + millis;
        DatagramPacket packet = new DatagramPacket(new byte[16], 16);
        while (System.currentTimeMillis() < end) {
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            try {
                receiver.receive(packet);
                // Every packet must carry the single character "1".
                assertEquals("1", new String(packet.getData(), 0, packet.getLength()));
                count++;
            } catch (SocketTimeoutException e) {
                // none this round
            }
        }
        return count;
    }

    @Test
    public void packetsGoOutUntilCancelled() throws Exception {
        protocol.start2("home-wifi", "secret", 0, app);
        assertTrue(received(1000) > 20);
        protocol.cancel();
        // Packets that were already sent before the cancel are drained for 300 ms, so only the
        // following 500 ms has to be silent.
        received(300);
        assertEquals(0, received(500));
    }

    @Test
    public void sendingStopsAtTheTimeout() throws Exception {
        // With 1 as the timeout, sending ends without a cancel: packets arrive in the first 800
        // ms, 700 ms more are drained, and the next 500 ms must be silent.
        protocol.start2("home-wifi", "secret", 1, app);
        assertTrue(received(800) > 0);
        received(700);
        assertEquals(0, received(500));
    }

    @Test
    public void theUsersNetworksAreEnabledAgainWhenWifiTurnsOffDuringASend() throws Exception {
        // The enabled office network plus an empty configuration give two configured networks, the
        // count the end of the test expects again.
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"office\"";
        int officeId = wifi.addNetwork(office);
        wifi.enableNetwork(officeId, false);
        wifi.addNetwork(new WifiConfiguration());
        shadowOf(wifi).setScanResults(Collections.emptyList());
        protocol.start2("home-wifi", "secret", 0, app);
        assertTrue(received(500) > 0);
        // During the send the office network is disabled and more than two networks are
        // configured.
        assertFalse(shadowOf(wifi).isNetworkEnabled(officeId));
        assertTrue(wifi.getConfiguredNetworks().size() > 2);

        // The shadow's state and the broadcast extra both say DISABLING, so a reader of either one
        // sees the same thing.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLING);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(wifi).isNetworkEnabled(officeId));
        assertEquals(2, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void nothingGoesOutWithoutWifiOrWithoutABssid() throws Exception {
        // With Wi-Fi off, nothing may arrive.
        wifi.setWifiEnabled(false);
        protocol.start2("home-wifi", "secret", 0, app);
        assertEquals(0, received(500));

        wifi.setWifiEnabled(true);
        WifiInfo unassociated = ShadowWifiInfo.newInstance();
        shadowOf(unassociated).setSSID("home-wifi");
        // A null BSSID stands for a connection that is not associated.
        shadowOf(unassociated).setBSSID(null);
        shadowOf(wifi).setConnectionInfo(unassociated);
        SmartConfigListener second = new SmartConfig().createProtocol(ConfigType.UDP);
        // The second protocol is given a null SSID on top of the null BSSID.
        second.start2(null, "secret", 0, app);
        assertEquals(0, received(500));
        // The second protocol is cancelled here because @After cancels only the field protocol.
        second.cancel();
    }
}
