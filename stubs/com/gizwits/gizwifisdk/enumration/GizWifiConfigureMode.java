package com.gizwits.gizwifisdk.enumration;

/**
 * Stand-in for the Gizwits device SDK: how a device is told the Wi-Fi it should join.
 */
public enum GizWifiConfigureMode {
    GizWifiSoftAP,
    GizWifiAirLink
}
