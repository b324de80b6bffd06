package com.gizwits.thirdconfig.hf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the HF smart-link library (not served here; no HF module on this host): a run
 * sends nothing, so no module links, and it ends in onTimeOut after TIMEOUT_MILLIS unless stopped.
 */
public class SnifferSmartLinker {

    private static final long TIMEOUT_MILLIS = 60000;

    private static final SnifferSmartLinker INSTANCE = new SnifferSmartLinker();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnSmartLinkListener listener;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTimeOut();
            }
        }
    };

    public static SnifferSmartLinker getInstence() {
        return INSTANCE;
    }

    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        this.listener = listener;
    }

    public void start(Context context, String password, String ssid) {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(timeout);
    }
}
