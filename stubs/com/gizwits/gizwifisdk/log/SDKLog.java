package com.gizwits.gizwifisdk.log;

import android.util.Log;

/**
 * Stand-in for the Gizwits device SDK's log: debug lines go to the system log when the SDK's log
 * level (an android.util.Log level) lets them through.
 */
public class SDKLog {

    private static int level = Log.DEBUG;

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    public static void d(String msg) {
        if (level <= Log.DEBUG) {
            Log.d("GizWifiSDK", msg);
        }
    }
}
