/*
 * Lazily created, process-wide Handler bound to the main looper, so anything posted through it
 * runs on the UI thread.
 */
package com.jm.android.jmpush.util;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {
    private MainHandler(Looper mainLooper) {
        super(mainLooper);
    }

    private static MainHandler instance = null;

    public static synchronized MainHandler getInstance() {
        if (instance == null) {
            instance = new MainHandler(Looper.getMainLooper());
        }
        return instance;
    }
}
