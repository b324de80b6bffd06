package com.selrelor.airfilter.pm25;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.selrelor.airfilter.airapi.bean.device.DeviceNodeRsp.DataBean.NodeBean;

import java.util.Locale;

/**
 * Counts a timer node down once a second, showing the time left (HH:MM:SS) as the node's name and
 * calling onTick after each change; at zero the node gets its own name back.
 */
public abstract class CountdownHandler {

    private static final long SECOND = 1000;

    /**
     * Bound to the main looper, so ticks and node changes happen on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NodeBean node;
    private String nodeName;
    private long endTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                stopCountdown();
            } else {
                node.name = format(left);
                // Waits a second, or less when under a second is left, so the end isn't overshot.
                handler.postDelayed(this, Math.min(SECOND, left));
            }
            // Also runs on the final tick, after the node's name is restored.
            onTick();
        }
    };

    public abstract void onTick();

    /**
     * Starts counting millis down on the node. isInner says the value is the one already counting
     * (no newer change came in), so a countdown running on that node goes on undisturbed.
     */
    public void startCountdown(int millis, NodeBean timerNode, boolean isInner) {
        // A null node is ignored, as is an isInner call for the node already counting; anything
        // else restarts.
        if (timerNode == null || (isInner && node == timerNode)) {
            return;
        }
        stopCountdown();
        node = timerNode;
        nodeName = timerNode.name;
        endTime = SystemClock.elapsedRealtime() + millis;
        tick.run();
    }

    public void stopCountdown() {
        handler.removeCallbacks(tick);
        if (node != null) {
            node.name = nodeName;
            node = null;
        }
    }

    private static String format(long millis) {
        // Rounds up to whole seconds: 1,500 ms shows 00:00:02 and 3,661,000 ms shows 01:01:01.
        // Hours don't wrap at 24.
        long seconds = (millis + SECOND - 1) / SECOND;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
