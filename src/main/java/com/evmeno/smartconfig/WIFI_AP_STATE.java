package com.evmeno.smartconfig;

/**
 * The hotspot states in the platform's order, so that an ordinal is WifiManager's value less 10.
 */
public enum WIFI_AP_STATE
{
	/**
	 * Keep this order: ordinal plus 10 is WifiManager's value, so DISABLING is 0, giving 10.
	 */
	WIFI_AP_STATE_DISABLING,
	WIFI_AP_STATE_DISABLED,
	WIFI_AP_STATE_ENABLING,
	WIFI_AP_STATE_ENABLED,
	WIFI_AP_STATE_FAILED
}
