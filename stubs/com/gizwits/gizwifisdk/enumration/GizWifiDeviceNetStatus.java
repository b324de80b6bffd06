package com.gizwits.gizwifisdk.enumration;

/**
 * Stand-in for the Gizwits device SDK: a device is offline, online, or controlled once subscribed.
 */
public enum GizWifiDeviceNetStatus {
    GizDeviceOffline,
    GizDeviceOnline,
    GizDeviceControlled
}
