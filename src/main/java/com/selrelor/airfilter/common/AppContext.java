package com.selrelor.airfilter.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Component initializer built in MainApplication.attachBaseContext: once initialized it hands the
 * application context and the main thread to code that has neither.
 */
public class AppContext {

    /**
     * Set only by initialize(). Until then it is null, getContext returns null and isDebug returns
     * false.
     */
    private static Context context;
    private static Handler mainHandler;

    private final Application application;

    public AppContext(Application application) {
        this.application = application;
    }

    public void initialize() {
        context = application.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static Context getContext() {
        return context;
    }

    /**
     * True for a debuggable build.
     */
    public static boolean isDebug() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void post(Runnable task) {
        // Throws before initialize(), since mainHandler is still null then.
        mainHandler.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }

    public static void removeCallbacks(Runnable task) {
        mainHandler.removeCallbacks(task);
    }

    /**
     * Runs the task at once when called on the main thread, else posts it there.
     */
    public static void runOnMainThread(Runnable task) {
        // On the main thread the task has run before this returns. From any other thread it runs
        // later, in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            post(task);
        }
    }
}
