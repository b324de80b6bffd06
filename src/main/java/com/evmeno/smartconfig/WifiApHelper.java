/*
 * Reads the hotspot state and configuration by calling WifiManager methods looked up by name
 * through reflection. Any lookup or call failure is printed and becomes WIFI_AP_STATE_FAILED or a
 * null configuration, so callers never see an exception.
 */
package com.evmeno.smartconfig;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

class WifiApHelper
{
	static boolean isApEnabled(WifiManager wifiManager)
	{
		// Only ENABLED counts; FAILED from an error reads as not enabled.
		return getApState(wifiManager) == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
	}
	
	private static WIFI_AP_STATE getApState(WifiManager wifiManager)
	{
		WIFI_AP_STATE apState;

		try
		{
			Method method = wifiManager.getClass().getMethod("getWifiApState");

			int apStateInt = (Integer) method.invoke(wifiManager);

			// The result indexes WIFI_AP_STATE.values() by declaration order; 13 becomes 3, and an
			// index outside the array throws and yields FAILED.
			if (apStateInt > 10)
			{
				// Map values above 10 back into the enum's range
				apStateInt -= 10;
			}

			WIFI_AP_STATE[] valueInfo = WIFI_AP_STATE.values();
			apState = valueInfo[apStateInt];
		}
		catch (Exception e)
		{
			e.printStackTrace();
			apState = WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
		}

		return apState;
	}

	static WifiConfiguration getApConfiguration(WifiManager wifiManager)
	{
		WifiConfiguration apConfig = null;

		try
		{
			Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
			// Stays null if the method is missing or its call throws.
			apConfig = (WifiConfiguration) method.invoke(wifiManager);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return apConfig;
	}
}
