/*
 * Tunables: key queue capacity and key lifetime in seconds (one day).
 */
package com.jm.android.jmpush;

public class PushConfig {
    public static int MAX_COUNT = 10;
    public static long EXPIRE_SECONDS = 3600 * 24;
}
