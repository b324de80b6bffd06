package com.gizwits.gizwifisdk.enumration;

/**
 * Stand-in for the Gizwits device SDK: the Wi-Fi module a device carries.
 */
public enum GizWifiGAgentType {
    /**
     * Only the HF module here; the Gizwits SDK lists more.
     */
    GizGAgentHF
}
