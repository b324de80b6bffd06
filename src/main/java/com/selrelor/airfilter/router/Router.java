/*
 * A Router is built for one URL and may take extras. navigate then picks one of three targets, in
 * order: login, an in-app route, or a web page. The route rules are registered with the routing
 * library once, when this class loads, before canHandle or navigate can run.
 */
package com.selrelor.airfilter.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lzh.nonview.router.route.ActivityRouteBundleExtras;
import com.selrelor.airfilter.RouterRuleCreator;
import com.selrelor.airfilter.account.AccountUtils;
import com.selrelor.airfilter.account.LoginActivity;
import com.selrelor.airfilter.home.WebViewActivity;

/**
 * The app's router: reemake://page/... URIs open the screens RouterRuleCreator maps, web URLs open
 * WebViewActivity, and a URL that asks for login (need_login=) while logged out opens the login
 * screen, which opens the target after login.
 */
public class Router {

    static {
        com.lzh.nonview.router.Router.addRouteCreator(new RouterRuleCreator());
    }

    private final String url;
    /**
     * Starts empty, and withExtras ignores null, so every target gets a non-null Bundle.
     */
    private Bundle extras = new Bundle();

    private Router(String url) {
        this.url = url;
    }

    public static Router build(String url) {
        return new Router(url);
    }

    /**
     * True when the URL names one of the app's screens.
     */
    public static boolean canHandle(String url) {
        return !TextUtils.isEmpty(url) && com.lzh.nonview.router.Router.hasRoute(Uri.parse(url));
    }

    public Router withExtras(Bundle extras) {
        if (extras != null) {
            this.extras = extras;
        }
        return this;
    }

    public void navigate(Context context) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        Intent intent = null;
        // Checked first, so even a routable URL goes to the login screen while logged out. The URI
        // and extras go with it for use after login.
        if (AccountUtils.hasNeedLoginParam(url) && !AccountUtils.isLoggedIn(context)) {
            intent = new Intent(context, LoginActivity.class);
            intent.putExtra("uri", uri);
            intent.putExtra("extra", new ActivityRouteBundleExtras(extras));
        } else if (canHandle(url)) {
            // The library opens this route itself, so intent stays null and nothing below runs.
            com.lzh.nonview.router.Router.create(uri).getActivityRoute()
                    .replaceBundleExtras(new ActivityRouteBundleExtras(extras))
                    .open(context);
        } else if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            intent = new Intent(context, WebViewActivity.class);
            intent.putExtras(extras);
            intent.putExtra("key_web_url", url);
        }
        // A URL that is neither routable nor http or https opens nothing.
        if (intent != null) {
            // Starting an activity from a context that is not an Activity needs a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
