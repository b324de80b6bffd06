package com.selrelor.airfilter.sdkconfig;

import android.util.Log;

/**
 * Log settings handed to the device SDK when it starts.
 */
public class SdkLogConfig {

    /** The SDK's log level, as an android.util.Log level: warnings and errors only. */
    public static int logLevel = Log.WARN;
}
