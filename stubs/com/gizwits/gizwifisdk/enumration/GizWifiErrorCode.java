package com.gizwits.gizwifisdk.enumration;

/**
 * Stand-in for the Gizwits device SDK (not served here): the results its callbacks report.
 */
public enum GizWifiErrorCode {
    /**
     * Only six codes here; the Gizwits SDK defines many more.
     */
    GIZ_SDK_SUCCESS,
    GIZ_SDK_PARAM_INVALID,
    GIZ_SDK_DEVICE_CONFIG_IS_RUNNING,
    GIZ_SDK_DEVICE_DID_INVALID,
    GIZ_SDK_TOKEN_INVALID,
    GIZ_SDK_DEVICE_NOT_SUBSCRIBED
}
