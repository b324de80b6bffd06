package com.lzh.nonview.router.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Replacement for the lzh router library: a route to an activity, opened with the URI's query
 * parameters and the route's extras.
 */
public class ActivityRoute {

    private final Uri uri;
    private final Class<? extends Activity> target;
    private ActivityRouteBundleExtras extras = new ActivityRouteBundleExtras(null);

    public ActivityRoute(Uri uri, Class<? extends Activity> target) {
        this.uri = uri;
        this.target = target;
    }

    public ActivityRoute replaceBundleExtras(ActivityRouteBundleExtras extras) {
        if (extras != null) {
            this.extras = extras;
        }
        return this;
    }

    /**
     * Starts the target activity; a URI with no rule opens nothing.
     */
    public void open(Context context) {
        if (target == null) {
            return;
        }
        Intent intent = new Intent(context, target);
        for (String name : uri.getQueryParameterNames()) {
            intent.putExtra(name, uri.getQueryParameter(name));
        }
        intent.putExtras(extras.getExtras());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
