package com.gizwits.gizwifisdk.api;

/**
 * Stand-in for the Gizwits device SDK: a Wi-Fi a device can see.
 */
public class GizWifiSSID {
}
