/*
 * Logs at error level under tag "lll", appending "======" after the tag and each extra, e.g. ("a",
 * null, "b") gives "a======b======".
 */
package com.jm.android.jmpush.util;

import android.util.Log;

public class LogUtil {

    static boolean debug = false;

    public static void log(String tag, Exception e, String... exs) {
        StringBuilder sb = new StringBuilder();
        sb.append(tag + "======");
        for (String s : exs) {
            sb.append(s + "======");
        }
        if (e != null) {
            Log.e("lll", sb.toString(), e);
        } else {
            Log.e("lll", sb.toString());
        }
    }
}
