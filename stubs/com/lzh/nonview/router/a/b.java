package com.lzh.nonview.router.a;

import android.app.Activity;

/**
 * Replacement for the lzh router library: a route rule that opens an activity.
 */
public class b {

    private final Class<? extends Activity> target;

    public b(Class<? extends Activity> target) {
        this.target = target;
    }

    public Class<? extends Activity> getTarget() {
        return target;
    }
}
