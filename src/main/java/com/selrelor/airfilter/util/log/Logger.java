package com.selrelor.airfilter.util.log;

import android.util.Log;

/**
 * The app's log front: every class logs through these static calls under its own tag.
 */
public class Logger {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null", since Log throws on a null message.
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    public static void debug(String tag, String msg, Throwable t) {
        d(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    /**
     * log() writes at info level, the same as i() and info().
     */
    public static void log(String tag, String msg) {
        i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    /**
     * Errors go through error() only; there is no short e() form.
     */
    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    /**
     * Nothing is buffered: each call goes straight to the system log, so there is nothing to flush.
     */
    public static void close() {
    }
}
