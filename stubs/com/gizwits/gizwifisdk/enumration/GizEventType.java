package com.gizwits.gizwifisdk.enumration;

/**
 * Stand-in for the Gizwits device SDK: the kinds of event didNotifyEvent reports.
 */
public enum GizEventType {
    GizEventSDK,
    GizEventDevice
}
