package com.evmeno.smartconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A helper class to remove, or restore already persisted,
 * WiFi networks and send SmartConfig data
 */
class WifiConfigurator
{
	/** Added SSIDs; the receiver, on the main thread, changes them too. */
	private List<String> addedSsids = new CopyOnWriteArrayList<String>();
	/** Added network IDs */
	private List<Integer> addedNetworkIds = new ArrayList<Integer>();
	/** Disabled SSIDs */
	private List<String> disabledSsids = new CopyOnWriteArrayList<String>();

	/** Holds state info obtained by sniffing the WIFI broadcasts. */
	private SmartConfigState state = null;
	/** Used to register our broadcast receiver. */
	private Context context = null;
	/** Accepts Wifi Broadcasts */
	private IntentFilter intentFilter = null;
	/** Used to execute post-connect clean-up. */
	private Handler handler = new Handler();
	/** Whether or not we are in the process of sending a SmartConfig packet. */
	private volatile boolean running = false;
	/** The thread sending the packets; a new one starts only once it has ended. */
	private Thread worker = null;
	/** The SSID we are attempting to connect to. */
	private String targetSsid = null;
	/** SSID supplied by the caller, used instead of the connected one. */
	private String targetSsidOverride = null;
	/** Used to differentiate the first send loop. */
	private boolean firstScan = true;

	/**
	 * package constructor
	 *
	 * @param context calling context
	 */
	WifiConfigurator(Context context)
	{
		this.context = context;
		intentFilter = new IntentFilter();
		state = new SmartConfigState();

		// Each of these three broadcasts can reset the wait flag or raise an error code, so the
		// receiver must hear all of them while sending.
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	}

    /**
	 * Handles:
	 *   SCAN_RESULTS_AVAILABLE_ACTION
	 *   NETWORK_STATE_CHANGED_ACTION
	 *   WIFI_STATE_CHANGED_ACTION
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Scan results arrived, so the next network may be scanned.
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				// Clearing finished releases the loops in scanNetworks and sendPacket that spin
				// while a scan is pending.
				state.finished = false;
			}
			else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{
				try {
					NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					
					// Losing the network sets error 102 and releases any waiting loop, so the next
					// check throws instead of spinning.
					if (networkInfo != null && ! networkInfo.isAvailable()) {
						state.current = 102;
						state.finished = false;
						restoreNetworks();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
			{
				try {
					int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

					switch (wifiState)
					{
						// While Wi-Fi is disabling, the added networks are removed and the
						// disabled ones re-enabled while the manager still accepts changes.
						case WifiManager.WIFI_STATE_DISABLING:
							restoreNetworks();
							break;
						case WifiManager.WIFI_STATE_DISABLED:
							state.current = 101;
							state.finished = false;
							break;
						// Once Wi-Fi is back on, leftover packet networks are swept out and the
						// tracked list is cleared. The sticky state given at registration is
						// not a change, and the send is under way.
						case WifiManager.WIFI_STATE_ENABLED:
							if (!isInitialStickyBroadcast())
							{
								removeAddedNetworks(true);
							}
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Removes our network from the list of configured networks, and
	 * re-enables any that were disabled.
	 */
	private void restoreNetworks()
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// Find the key for the created network, then loop through
		// removing it
		for (String ssid : addedSsids)
		{
			// Configured SSIDs are stored in double quotes, so the plain packet string must be
			// wrapped to match.
			String key = String.format("\"%s\"", ssid);
			int networkId = -1;

			if (wifiManager.getConfiguredNetworks() != null)
			{
				for (WifiConfiguration network : wifiManager.getConfiguredNetworks())
				{
					if (key.equals(network.SSID))
					{
						networkId = network.networkId;
						break;
					}
				}
			}

			if (networkId >= 0)
			{
				wifiManager.removeNetwork(networkId);
			}
		}

		// The list is cleared even when a network was not found, so each network is only tried
		// once.
		addedSsids.clear();

		// Again, look for the key representing the network to restore, then enable
		List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();

		if (networks != null)
		{
			for (String ssid : disabledSsids)
			{
				int networkId = -1;

				for (WifiConfiguration network : networks)
				{
					// disabledSsids holds the SSIDs in their raw quoted form, so no wrapping is
					// needed. The last match wins.
					if (ssid.equals(network.SSID))
					{
						networkId = network.networkId;
					}
				}

				if (networkId >= 0)
				{
					// Still accepted while Wi-Fi is disabling.
					if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
					{
						wifiManager.enableNetwork(networkId, false);
					}
				}
			}
		}

		disabledSsids.clear();

		// Also remove any leftover SmartConfig networks.
		removeAddedNetworks(true);
	}

	/**
	 * Basic calculation of WiFi frequency to channel.
	 */
	private int channelFromFrequency(int freq)
	{
		// Special case for channel 14
		if (freq == 2484)
		{
			// Channel 14 sits 12 MHz above channel 13 rather than 5, so it does not fit the
			// formula.
			return 14;
		}
		else if (freq < 2484)
		{
			// All channels less than 14
			return (freq - 2407) / 5;
		}
		else
		{
			// All channels greater than 14
			return (freq / 5) - 1000;
		}
	}

	/**
	 * Prepares the WifiManager to send SmartConfig data to the network.
	 * @param payload The data to encode.
	 * @param type The payload type.
	 * @return True if successful, false if not.
	 * @throws OneShotException Rethrown if User aborts send.
	 */
	private boolean sendSmartConfig(String payload, byte type) throws OneShotException
	{
		boolean result = false;
		WifiInfo connectionInfo = null;

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager == null)
		{
			return result;
		}

		// Make sure that Wi-Fi is enabled
		if (!wifiManager.isWifiEnabled())
		{
			state.current = 101;
			throw new OneShotException(state.current);
		}

		// Remove only SmartConfig networks
		removeAddedNetworks(false);

		// Need to discover if the current connection is 2.4Ghz or not
		connectionInfo = wifiManager.getConnectionInfo();

		if (connectionInfo == null)
		{
			state.current = 102;
			throw new OneShotException(state.current);
		}

		String bssid = connectionInfo.getBSSID();

		// An empty or null BSSID means there is no association yet. This returns false without an
		// error code, which ends the ConnectTask loop.
		if (bssid == null || "".equals(bssid))
		{
			return result;
		}

		if (targetSsidOverride == null)
		{
			targetSsid = connectionInfo.getSSID();
			
			// From API 17 on, getSSID wraps UTF-8 names in quotes. The quotes are stripped so the
			// SSID compares with scan results.
			if (getSdkVersion() > 16 && targetSsid.startsWith("\"") && targetSsid.endsWith("\"")) {
				targetSsid = targetSsid.substring(1, targetSsid.length() - 1);
			}
		}
		else
		{
			targetSsid = targetSsidOverride;
		}

		List<ScanResult> scanResults = wifiManager.getScanResults();

		// Reset the channel
		state.total = 0;

		// Loop through scan results until there's a match
		boolean is5Ghz = false;

		for (ScanResult scanResult : scanResults)
		{
			// If the BSSID is absent from the scan results, total stays 0 and the send goes on as
			// 2.4 GHz.
			if (scanResult.BSSID.equalsIgnoreCase(connectionInfo.getBSSID()))
			{
				state.total = channelFromFrequency(scanResult.frequency);

				// 5 Ghz connection attempt.
				if (state.total > 14)
				{
					is5Ghz = true;
				}

				break;
			}
		}

		// On 5 GHz, a 2.4 GHz BSSID of the same SSID is used instead. If none exists, total stays
		// above 14 and error 103 follows.
		if (is5Ghz == true)
		{
			// Look for a 2.4Ghz access point with the same SSID and use its BSSID
			for (ScanResult scanResult : scanResults)
			{
				if (scanResult.SSID.equalsIgnoreCase(targetSsid))
				{
					state.total = channelFromFrequency(scanResult.frequency);

					// Both BSSID *AND* the correct channel
					if (state.total <= 14)
					{
						bssid = scanResult.BSSID;
						break;
					}
				}
			}
		}

		if (state.total > 14)
		{
			state.current = 103;
			throw new OneShotException(state.current);
		}

		PacketEncoder encoder = new PacketEncoder(state);
		List<String> packets = new ArrayList<String>();
		List<byte[]> data = new ArrayList<byte[]>();
		
		if (type == 1) {
			data.add(encoder.toBytes(payload));
			// The single bytes after each field appear to mark its kind (1, 2, 4) in the encoded
			// payload.
			data.add(new byte[] { 1 });
			
			// The BSSID is only sent when the target SSID is not single-byte, so the receiver can
			// match the network by BSSID instead.
			if (! encoder.isSingleByte(targetSsid)) {
				data.add(encoder.toHexBytes(bssid.replaceAll(":", "")));
				data.add(new byte[] { 2 });
			}
			
			data.add(encoder.toBytes(targetSsid));
			data.add(new byte[] { 4 });
		} else {
			data.add(encoder.toBytes(payload));
			data.add(new byte[] { type });
		}

		packets.addAll(encoder.buildPackets(data));

		try
		{
			prepareNetworks(wifiManager, packets);

			result = true;
		}
		catch (OneShotException ex)
		{
			// Treat user aborts as a thrown Exception.
			throw ex;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Removes configured networks whose SSID is a SmartConfig packet.
	 * Does nothing while added networks are tracked, unless prefilter is set.
	 * @param prefilter Also run while added networks are tracked, and clear them afterwards
	 */
	private void removeAddedNetworks(boolean prefilter)
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// While packet networks are tracked, a plain call leaves them alone so the current send is
		// not torn down.
		if (addedSsids.size() > 0 && ! prefilter)
		{
			return;
		}

		// getConfiguredNetworks may return null, with Wi-Fi off.
		List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration wifiConfiguration : networks == null ? new ArrayList<WifiConfiguration>() : networks)
		{
			String ssid = wifiConfiguration.SSID;
			if (ssid == null) {
				continue;
			}

			if (ssid.startsWith("\"") && ssid.endsWith("\""))
			{
				ssid = ssid.substring(1, ssid.length() - 1);
			}

			byte[] content = ssid.getBytes();

			if (isValidPacket(content))
			{
				wifiManager.removeNetwork(wifiConfiguration.networkId);
			}
		}

		if (prefilter)
		{
			addedSsids.clear();
		}
	}
	
	/**
	 * Checks whether the given SSID bytes form a SmartConfig packet.
	 */
	private boolean isValidPacket(byte[] content)
	{
		// The smallest accepted packet is 4 header bytes plus at least one length byte and
		// payload, then 2 checksum bytes.
		if (content.length < 7)
		{
			return false;
		}
		
		for (int i = 0; i < 4; i++) {
			// Each of the first four bytes must carry 01 in its top two bits.
			if ((content[i] & 0xC0) != 0x40) {
				return false;
			}
		}
		
		int mask = 0x01;
		int count = 0;

		for (int i = 0; i < 6; i++) {
			// The low six bits of byte 3 are a bitmap. Each set bit adds one length byte after the
			// header.
			if ((content[3] & 0x3F & mask) == mask) {
				count++;
			}

			mask <<= 1;
		}
		
		int length = 0;
		
		for (int i = 0; i < count; i++) {
			if (i + 4 >= content.length) {
				return false;
			}
			
			length += content[i + 4] & 0x3F;
		}
		
		// count becomes the number of header and length bytes plus 2 checksum bytes. For example,
		// 4 + 1 + 2 = 7, plus the length, must equal the total size.
		if (0 < length && length <= 26) {
			count += 6;

			if (count + length != content.length) {
				return false;
			}
		} else {
			return false;
		}

		PacketEncoder encoder = new PacketEncoder(state);
		// The second-to-last byte holds the checksum of everything before it, shifted into the
		// range 0x3F to 0x7E.
		byte crc = encoder.checksum(content, content.length - 2);
		byte checksum = (byte) (((crc & 0x3F) + 0x3F));
		
		if (checksum != content[content.length - 2]) {
			return false;
		}
		
		// This changes the caller's array. The final checksum is computed over the raw crc value,
		// not the printable byte.
		content[content.length - 2] = crc;
		crc = encoder.checksum(content, content.length - 1);
		checksum = (byte) (((crc & 0x3F) + 0x3F));
		
		return checksum == content[content.length - 1]; 
	}

	/**
	 * Disables all other networks, adds an open hidden network for each
	 * packet and scans them.
	 * @param packets SSIDs to add
	 * @return The network IDs of the added networks
	 * @throws Exception
	 */
	List<Integer> prepareNetworks(WifiManager wifiManager, List<String> packets) throws Exception
	{
		// Disable anything that is currently enabled (except our network, and
		// packets for this particular sending)
		for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks())
		{
			String ssid = wifiConfiguration.SSID;
			if (ssid == null) {
				continue;
			}

			if (ssid.startsWith("\"") && ssid.endsWith("\""))
			{
				ssid = ssid.substring(1, ssid.length() - 1);
			}

			// Only networks other than the target and this run's packets are disabled. The quoted
			// SSID is kept so restoreNetworks can match it directly.
			if (targetSsid != null && !targetSsid.equals(ssid) && !addedSsids.contains(ssid))
			{
				// Remember the network so it can be re-enabled on exit.
				if (!disabledSsids.contains(wifiConfiguration.SSID))
				{
					disabledSsids.add(wifiConfiguration.SSID);
				}

				if (wifiManager.isWifiEnabled()) {
					wifiManager.disableNetwork(wifiConfiguration.networkId);
				}
			}
		}

		// Create this particular set of addedSsids
		for (String newSsid : packets)
		{
			if (!addedSsids.contains(newSsid))
			{
				addedSsids.add(newSsid);

				WifiConfiguration wifiConfiguration = new WifiConfiguration();
				// Each packet becomes an open, hidden network. The hidden flag makes the device
				// probe for that SSID by name during a scan, and the probe carries the packet.
				wifiConfiguration.SSID = String.format("\"%s\"", newSsid);
				wifiConfiguration.BSSID = null;
				wifiConfiguration.preSharedKey = null;
				wifiConfiguration.wepKeys = new String[4];
				wifiConfiguration.wepTxKeyIndex = 0;
				wifiConfiguration.priority = 50;
				wifiConfiguration.hiddenSSID = true;
				wifiConfiguration.allowedKeyManagement.set(KeyMgmt.NONE);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.TKIP);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.CCMP);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.WEP104);
				wifiConfiguration.allowedGroupCiphers.set(GroupCipher.WEP40);
				wifiConfiguration.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
				wifiConfiguration.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
				wifiConfiguration.allowedProtocols.set(Protocol.RSN);
				wifiConfiguration.allowedProtocols.set(Protocol.WPA);

				wifiManager.addNetwork(wifiConfiguration);
			}
		}

		// Determine the ordered set of networkIds
		addedNetworkIds.clear();

		for (String ssid : addedSsids)
		{
			String key = String.format("\"%s\"", ssid);
			int networkId = -1;

			// addNetwork's return value is not used, so the IDs are looked up again by quoted
			// SSID, in insertion order.
			for (WifiConfiguration network : wifiManager.getConfiguredNetworks())
			{
				if (key.equals(network.SSID))
				{
					networkId = network.networkId;
					break;
				}
			}

			if (networkId >= 0)
			{
				addedNetworkIds.add(networkId);
			}
		}

		scanNetworks(wifiManager, addedNetworkIds, true);

		return addedNetworkIds;
	}

	/**
	 * Toggles each network in the provided list and starts a scan, waiting
	 * for the previous scan results before moving to the next network.
	 * @param networkIds List objects containing the networkId
	 * @param turbo False stops after the first network.
	 * @throws Exception
	 */
	void scanNetworks(WifiManager wifiManager, List<Integer> networkIds, boolean turbo)
		throws Exception
	{
		for (int networkId : networkIds)
		{
			// Wait until the results of the previous scan arrive.
			while (state.finished)
			{
				Thread.sleep(10);

				if (!running)
				{
					return;
				}

				if (state.current > 0)
				{
					throw new OneShotException(state.current);
				}
			}

			// Pause between networks after the first one
			if (!firstScan)
			{
				Thread.sleep(1000);
			}

			if (firstScan)
			{
				firstScan = false;
			}

			if (!running)
			{
				return;
			}

			if (state.current > 0)
			{
				throw new OneShotException(state.current);
			}

			// Disabling and then re-enabling the network, each followed by a 100 ms pause, makes
			// the next scan include its hidden SSID probe.
			if (wifiManager.isWifiEnabled())
			{
				wifiManager.disableNetwork(networkId);
			}

			Thread.sleep(100);

			if (wifiManager.isWifiEnabled())
			{
				wifiManager.enableNetwork(networkId, false);
			}

			Thread.sleep(100);

			System.out.println("SCAN start");
			state.finished = true;
			wifiManager.startScan();

			// Only one network when turbo is off.
			if (!turbo)
			{
				break;
			}
		}
	}

	private boolean attemptSend(String payload, byte type)
	{
		boolean result = false;

		running = true;
		state.current = 0;

		try
		{
			result = sendSmartConfig(payload, type);
		}
		catch (OneShotException ex)
		{
			stop();

			throw ex;
		}
		catch (Exception e)
		{
			stop();

			return false;
		}

		if (! result)
		{
			stop();
		}

		return result;
	}

	public void stop()
	{
		running = false;
	}

	public SmartConfigState getState()
	{
		return state;
	}

	void startSending(WifiManager manager, String targetSsidOverride, String payload, byte type)
	{
		if (running == false && (worker == null || !worker.isAlive()))
		{
			// Initialize the fields for this round of attempts
			this.targetSsidOverride = targetSsidOverride;
			running = true;
			firstScan = true;

			ConnectTask connectTask = new ConnectTask();
			connectTask.setPayload(payload);
			connectTask.setType(type);
			connectTask.setManager(manager);

			worker = new Thread(connectTask);
			worker.start();
		}
	}

	class ConnectTask implements Runnable
	{
		WifiManager manager = null;
		String payload = null;
		byte type = 0x01;

		public void setManager(WifiManager manager)
		{
			this.manager = manager;
		}

		public void setPayload(String payload)
		{
			this.payload = payload;
		}

		public void setType(byte type) {
			this.type = type;
		}

		@Override
		public void run()
		{
			try
			{
				context.registerReceiver(wifiReceiver, intentFilter);

				// The task keeps cycling the packet networks until a send fails, an error is
				// thrown, or stop() clears running.
				while (running && attemptSend(payload, type) == true)
				{
					// Do nothing
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Cleanup is posted to the Handler of the constructing thread. The receiver is
				// unregistered afterwards, so a late broadcast cannot restore the networks twice.
				handler.post(new CleanupTask());

				try
				{
					context.unregisterReceiver(wifiReceiver);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Resetting the state keeps the UDP sender from waiting or throwing on a stale
				// code.
				state.current = 0;
				state.finished = false;
			}
		}
	}


	class CleanupTask implements Runnable
	{
		/*
		 * Restores WiFi networks if they were previously removed or disabled,
		 * unless a new run has started and tracks them now.
		 */
		@Override
		public void run()
		{
			try
			{
				if (!running)
				{
					restoreNetworks();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private int getSdkVersion()
	{
		int version = 0;

		try
		{
			version = Build.VERSION.SDK_INT;
		}
		catch (NumberFormatException e)
		{
			Log.e(e.toString(), e.getMessage());
		}

		return version;
	}

}
