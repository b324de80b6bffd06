package com.lzh.nonview.router;

import android.app.Activity;
import android.net.Uri;

import com.lzh.nonview.router.module.ActivityRouteRule;
import com.lzh.nonview.router.module.RouteCreator;
import com.lzh.nonview.router.route.ActivityRoute;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the lzh router library (not served here): route creators register their rules,
 * and a URI is matched on scheme://host/path.
 */
public class Router {

    private static final Map<String, ActivityRouteRule> RULES = new HashMap<>();

    private final Uri uri;

    private Router(Uri uri) {
        this.uri = uri;
    }

    public static synchronized void addRouteCreator(RouteCreator creator) {
        RULES.putAll(creator.createActivityRouteRules());
    }

    public static Router create(Uri uri) {
        return new Router(uri);
    }

    public static synchronized boolean hasRoute(Uri uri) {
        return RULES.containsKey(key(uri));
    }

    public ActivityRoute getActivityRoute() {
        ActivityRouteRule rule;
        synchronized (Router.class) {
            rule = RULES.get(key(uri));
        }
        Class<? extends Activity> target = rule == null ? null : rule.getTarget();
        return new ActivityRoute(uri, target);
    }

    private static String key(Uri uri) {
        return uri.getScheme() + "://" + uri.getAuthority() + (uri.getPath() == null ? "" : uri.getPath());
    }
}
