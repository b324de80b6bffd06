package com.lzh.nonview.router.module;

import android.app.Activity;

/**
 * Replacement for the lzh router library: a route rule that opens an activity.
 */
public class ActivityRouteRule {

    private final Class<? extends Activity> target;

    public ActivityRouteRule(Class<? extends Activity> target) {
        this.target = target;
    }

    public Class<? extends Activity> getTarget() {
        return target;
    }
}
