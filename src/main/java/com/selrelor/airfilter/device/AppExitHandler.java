package com.selrelor.airfilter.device;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks the open screens, so that they can all be finished at once: on exit, or when the session
 * expires.
 */
public class AppExitHandler {

    private static final AppExitHandler INSTANCE = new AppExitHandler();

    /**
     * A screen stays referenced here until it is removed or cleared.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static AppExitHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized void finishAllActivities() {
        // Loops over a copy, so a removeActivity call made while finishing can't break the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Every entry is dropped, including screens that were already finishing.
        activities.clear();
    }

    /**
     * Leaves the app: every open screen is finished.
     */
    public void exit() {
        finishAllActivities();
    }

    /**
     * Forgets the tracked screens that are finishing, without finishing any; the screens still open
     * stay tracked.
     */
    public synchronized void clear() {
        // Only the iterator's remove can drop entries during the loop without throwing.
        for (Iterator<Activity> it = activities.iterator(); it.hasNext(); ) {
            if (it.next().isFinishing()) {
                it.remove();
            }
        }
    }
}
