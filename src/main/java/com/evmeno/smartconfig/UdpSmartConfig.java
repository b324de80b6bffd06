/*
 * Sends a password, and for type 1 also an SSID, to listening devices by hiding the bytes in
 * multicast destination addresses: each UDP datagram has a one-byte body, and its address carries
 * a sequence number and two data bytes. start2 stores the settings, creates a WifiConfigurator
 * whose SmartConfigState both classes share, and starts a thread that repeats sendSsid rounds
 * until cancel or a failed round. Each round builds packets with PacketEncoder, sends a length
 * header five times, then the bytes in pairs through queueByte, and finally any odd byte through
 * flushPending. Every datagram waits while state.finished marks a scan started by the
 * configurator, and aborts with OneShotException on an error code in state.current or on timeout.
 */
package com.evmeno.smartconfig;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UdpSmartConfig implements SmartConfigListener
{
	/**
	 * First octet of the destination: the 239.x.y.z multicast groups, or with the setting
	 * smartconfig.loopback=true the same x.y.z under 127, on this machine.
	 */
	private static final byte GROUP_OCTET = (byte) (Boolean.getBoolean("smartconfig.loopback") ? 127 : 0xEF);
	/**
	 * Opened once per run in sendPayload while needsSocket is set, and closed by reset.
	 */
	private MulticastSocket socket = null;
	private boolean needsSocket = true;
	private WifiConfigurator configurator = null;
	private SmartConfigState state = null;
	private Context context = null;
	/**
	 * Set by every sendPayload and cleared by reset; once it is false, sendPacket returns false
	 * and the round ends.
	 */
	private volatile boolean running = false;
	/**
	 * Loop condition of StartTask; only cancel clears it.
	 */
	private volatile boolean started = false;
	/**
	 * Sum of packet string lengths, sent in the header's last octet; the byte cast keeps only the
	 * low 8 bits, so 300 goes out as 44.
	 */
	private int payloadLength = 0;
	/**
	 * Second address octet: 0 for the header, then 1, 2, … per data datagram, wrapping after 255
	 * through the byte cast.
	 */
	private int sequence = 0;
	private long now;
	private long startTime;
	/**
	 * Holds the first byte of a pair until its partner arrives; pendingIndex is only ever 0 or 1.
	 */
	private byte[] pairBuffer = new byte[2];
	private int pendingIndex = 0;
	/**
	 * Zero or negative disables the timeout checks in sendPacket.
	 */
	private int timeoutSeconds = -1;
	private String ssid = null;
	/**
	 * Stored on the first round with a connection and compared on later ones; reset clears it for
	 * the next run.
	 */
	private String bssid = null;
	
	UdpSmartConfig()
	{
	}

	/**
	 * The target SSID comes from start2 or the connection.
	 */
	public boolean sendSsid(String payload) throws OneShotException
	{
		return sendPayload(payload, (byte) 0x01);
	}

	/**
	 * Needs start2 to have run first, since configurator is only created there.
	 */
	public void reset()
	{
		bssid = null;
		running = false;
		needsSocket = true;

		if (socket != null)
		{
			socket.close();
		}

		configurator.stop();
	}

	private void sendBytes(byte[] content) throws Exception
	{
		for (byte b : content)
		{
			// A false means running was cleared; the exception ends sendPayload's try, which then
			// returns false and stops the StartTask loop.
			if (! queueByte(b))
			{
				throw new Exception("user stopped!");
			}
		}
	}

	private boolean queueByte(byte b) throws Exception
	{
		boolean queued = false;

		// The first byte of a pair is only buffered, so nothing is sent and the call reports
		// success.
		if (pendingIndex == 0)
		{
			pairBuffer[pendingIndex] = b;
			pendingIndex++;
		}
		else
		{
			pairBuffer[pendingIndex] = b;
			pendingIndex = 0;
			byte[] content = "1".getBytes();
			byte[] address = new byte[4];
			address[0] = GROUP_OCTET;
			address[1] = (byte) sequence++;
			address[2] = pairBuffer[0];
			address[3] = pairBuffer[1];

			if (! sendPacket(content, InetAddress.getByAddress(address)))
			{
				return queued;
			}
		}

		queued = true;

		return queued;
	}

	private boolean flushPending() throws Exception
	{
		boolean flushed = false;

		// With an odd byte count the last byte goes out alone with a zero fourth octet; for 5
		// bytes that is sequence 3, after pairs on 1 and 2.
		if (pendingIndex == 1)
		{
			byte[] content = "1".getBytes();
			byte[] address = new byte[4];
			address[0] = GROUP_OCTET;
			address[1] = (byte) sequence++;
			address[2] = pairBuffer[0];

			if (! sendPacket(content, InetAddress.getByAddress(address)))
			{
				return flushed;
			}
		}

		// Cleared in both cases, so the next round starts with an empty pair.
		pendingIndex = 0;
		flushed = true;

		return flushed;
	}

	private boolean sendHeader(int count) throws Exception
	{
		boolean sent = false;
		byte[] content = "1".getBytes();

		// Each round restarts numbering, so devices see sequence 0 on the header every time.
		sequence = 0;
		byte[] address = new byte[4];
		address[0] = GROUP_OCTET;
		address[1] = (byte) sequence;
		address[2] = (byte)0x64;
		address[3] = (byte) payloadLength;

		InetAddress inetAddress = InetAddress.getByAddress(address);

		for (int i = 0; i < count; i++)
		{
			if (! sendPacket(content, inetAddress))
			{
				return sent;
			}
		}
				
		// Data datagrams therefore start at sequence 1.
		sequence++;
		sent = true;

		return sent;
	}

	/**
	 * Sends a single datagram packet.
	 * @param content
	 * @param address
	 * @return False if sending was stopped.
	 * @throws Exception
	 */
	private boolean sendPacket(byte[] content, InetAddress address) throws Exception
	{
		boolean sent = false;

		// Wait while a scan is in progress
		while (state.finished)
		{
			// Stop, error code and timeout are checked every 10 ms while waiting, so a scan that
			// never ends still lets the round quit.
			if (! running)
			{
				return sent;
			}

			if (state.current > 0) {
				throw new OneShotException(state.current);
			}
			
			if (timeoutSeconds > 0) {
				now = Calendar.getInstance().getTimeInMillis();

				// Measured from startTime, set once per start2, so the limit covers the whole run;
				// 30 seconds means 30000 ms.
				if (now - startTime > timeoutSeconds * 1000) {
					throw new OneShotException(104);
				}
			}

			Thread.sleep(10);
		}
		
		if (timeoutSeconds > 0) {
			now = Calendar.getInstance().getTimeInMillis();

			if (now - startTime > timeoutSeconds * 1000) {
				throw new OneShotException(104);
			}
		}

		// After a stop the packet is dropped and false is returned, which queueByte and sendHeader
		// pass up.
		if (running)
		{
			if (state.current > 0)
			{
				throw new OneShotException(state.current);
			}

			try
			{
				// Body and port are fixed; only the address carries data.
				DatagramPacket packet = new DatagramPacket(content, content.length, address, 9876);
				socket.send(packet);
			}
			catch (SocketException ex) {
				// Ignored; sending goes on with the next packet
			}

			// No more than 1 datagram packet per millisecond
			Thread.sleep(1);

			sent = true;
		}

		return sent;
	}

	/**
	 * Returns Build.VERSION.SDK_INT, or 0 if reading it throws NumberFormatException.
	 */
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

	@SuppressWarnings("deprecation")
	private boolean sendPayload(String payload, byte type)
	{
		boolean result = false;
		// Re-armed each round, so stopping a run also needs started cleared, which cancel does.
		running = true;

		state.current = 0;

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null)
		{
			// Make sure that Wi-Fi or the access point is enabled.
			if (wifiManager.isWifiEnabled() == false && ! WifiApHelper.isApEnabled(wifiManager))
			{
				state.current = 101;
				// Thrown outside the try below, so it reaches StartTask.run, which prints it and
				// cancels.
				throw new OneShotException(state.current);
			}

			if (wifiManager.isWifiEnabled())
			{
				// startSending ignores the call while its worker thread is alive, so repeating it
				// each round starts no extra threads.
				configurator.startSending(wifiManager, this.ssid, payload, type);
			}

			String currentSsid = null;

			// If the SSID wasn't provided set it from the current connection
			if (this.ssid == null)
			{
				// Obtaining the SSID depends on whether or not that it is in AP mode.
				if (wifiManager.isWifiEnabled())
				{
					WifiInfo connectionInfo = wifiManager.getConnectionInfo();

					if (connectionInfo == null)
					{
						state.current = 102;
						throw new OneShotException(state.current);
					}

					String bssid = connectionInfo.getBSSID();

					if (bssid == null || "".equals(bssid))
					{
						state.current = 102;
						throw new OneShotException(state.current);
					}
					else
					{
						// Compared without case; a switch to another access point mid-run fails
						// with 102.
						if (this.bssid == null)
						{
							// First run.
							this.bssid = bssid;
						}
						else if (! this.bssid.equalsIgnoreCase(bssid))
						{
							// BSSID changed
							state.current = 102;
							throw new OneShotException(state.current);
						}
					}

					currentSsid = connectionInfo.getSSID();
					
					// Above API level 16 the SSID comes wrapped in double quotes; stripping them
					// turns "\"home\"" into home.
					if (getSdkVersion() > 16 && currentSsid.startsWith("\"") && currentSsid.endsWith("\"")) {
						currentSsid = currentSsid.substring(1, currentSsid.length() - 1);
					}
				}
				else if (WifiApHelper.isApEnabled(wifiManager))
				{
					// In hotspot mode the SSID comes from the hotspot configuration; if that is
					// null, currentSsid stays null.
					WifiConfiguration configuration = WifiApHelper.getApConfiguration(wifiManager);

					if (configuration != null)
					{
						currentSsid = configuration.SSID;
					}
				}
			}
			else
			{
				currentSsid = this.ssid;
			}

			PacketEncoder encoder = new PacketEncoder(state);
			List<String> dataPackets = new ArrayList<String>();
			List<byte[]> data = new ArrayList<byte[]>();
			
			// Type 1 sends payload, marker 1, SSID, marker 4; other types send payload followed by
			// the type byte.
			if (type == 0x01) {
				data.add(encoder.toBytes(payload));
				data.add(new byte[] { 1 });
				data.add(encoder.toBytes(currentSsid));
				data.add(new byte[] { 4 });
			} else {
				data.add(encoder.toBytes(payload));
				data.add(new byte[] { type });
			}

			dataPackets.addAll(encoder.buildPackets(data));

			// Total length of all packets
			payloadLength = 0;

			for (String dataPacket : dataPackets)
			{
				payloadLength += dataPacket.length();
			}

			try
			{
				// In hotspot mode the socket may broadcast and is bound to wlan0 when that
				// interface exists.
				if (needsSocket)
				{
					needsSocket = false;
					socket = new MulticastSocket();

					if (WifiApHelper.isApEnabled(wifiManager))
					{
						socket.setBroadcast(true);
						NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");

						if (networkInterface != null)
						{
							socket.setNetworkInterface(networkInterface);
						}
					}
				}

				// Send the header packet 5 times in succession.
				if (! sendHeader(5))
				{
					// Caught by the generic handler below, so the round returns false.
					throw new Exception("user stopped!");
				}

				for (String dataPacket : dataPackets)
				{
					sendBytes(dataPacket.getBytes());
				}

				// Send left over bytes
				flushPending();

				result = true;
			}
			catch (OneShotException ex)
			{
				ex.printStackTrace();

				// Treat user aborts as a thrown Exception.
				throw ex;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return result;
	}

	@Override
	public void start2(String ssid, String password, int timeoutSeconds, Context context) {
		// All fields are set before the thread starts, so the thread sees them.
		this.context = context;
		started = true;
		this.ssid = ssid;
		this.timeoutSeconds = timeoutSeconds;
		
		configurator = new WifiConfigurator(this.context);

		// Same object the configurator's receiver and worker update, so its scan flag and error
		// code reach sendPacket.
		state = configurator.getState();
		
		StartTask startTask = new StartTask(password);
		new Thread(startTask).start();
	}

	class StartTask implements Runnable
	{
		private String password;
		
		/**
		 * The password is sent as the payload.
		 */
		public StartTask(String password)
		{
			this.password = password;
		}

		@Override
		public void run()
		{
			Calendar now = Calendar.getInstance();
			// Set once per run, not per round.
			startTime = now.getTimeInMillis();
			
			try
			{
				// Stops after cancel clears started or when a round returns false, for example
				// after a stop.
				while (started == true)
				{
					if (sendSsid(password) == false) {
						break;
					}

					Thread.sleep(10);
				}
			}
			catch (OneShotException ex)
			{
				ex.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs after normal exit and after errors, closing the socket and stopping the
				// configurator.
				cancel();
			}
		}
	}

	@Override
	public void cancel()
	{
		// Cleared before reset so the loop cannot begin another round once running drops.
		started = false;
		reset();
	}
}
