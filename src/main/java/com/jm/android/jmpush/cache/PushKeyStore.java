/*
 * Singleton that owns the shared KeyQueue and persists it in the "JMPushKey" shared preferences.
 * init records whether persistence is on (the "queueSolid" flag) and then reloads the saved queue
 * text; addKey appends a new key and rewrites the whole serialized queue. When the flag is false
 * nothing is written or read, so keys live only in memory. A context from init or setContext is
 * needed before addKey stores anything, while containsKey works without one.
 */
package com.jm.android.jmpush.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PushKeyStore {
    private KeyQueue queue = new KeyQueue();
    private Context context = null;

    public static PushKeyStore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static PushKeyStore INSTANCE = new PushKeyStore();
    }

    /**
     * The flag is written before loadQueue, so the read honours the value just given; a null
     * context leaves the store untouched.
     */
    public synchronized void init(Context aContext, boolean solid) {
        if (aContext == null) {
            return;
        }

        context = aContext;
        saveQueueSolid(context, solid);
        String data = loadQueue(context);
        if (!TextUtils.isEmpty(data)) {
            queue.load(data);
        }
    }

    /**
     * Only sets the context and, unlike init, does not reload saved keys; aContext must be
     * non-null.
     */
    public void setContext(Context aContext) {
        this.context = aContext.getApplicationContext();
    }

    /**
     * Empty keys and a missing context are ignored, and the full queue string is saved after every
     * accepted key.
     */
    public synchronized void addKey(String key) {
        if (TextUtils.isEmpty(key) || context == null) {
            return;
        }

        if (queue.contains(key)) {
            return;
        }

        queue.add(key);
        saveQueue(context, queue.toString());
    }

    public synchronized boolean containsKey(String key) {
        return queue.contains(key);
    }

    private void saveQueueSolid(Context context, boolean solid) {
        try {
            SharedPreferences sp = context.getSharedPreferences("JMPushKey",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("queueSolid", solid);
            // commit writes synchronously; any failure here is swallowed.
            editor.commit();
        } catch (Exception e) {

        }
    }

    private boolean loadQueueSolid(Context context) {
        boolean solid = true;
        try {
            SharedPreferences sp = context.getSharedPreferences("JMPushKey",
                    Context.MODE_PRIVATE);
            // A missing flag defaults to true, which allows saving.
            solid = sp.getBoolean("queueSolid", true);
        } catch (Exception e) {

        }
        return solid;
    }

    private void saveQueue(Context context, String data) {
        try {
            // Only a solid queue is persisted, and loadQueue below only reads it back then.
            if (!loadQueueSolid(context)) {
                return;
            }
            SharedPreferences sp = context.getSharedPreferences("JMPushKey",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("PushMessageKey", data);
            editor.commit();
        } catch (Exception e) {

        }
    }

    private String loadQueue(Context context) {
        String data = "";
        try {
            if (!loadQueueSolid(context)) {
                return data;
            }
            SharedPreferences sp = context.getSharedPreferences("JMPushKey",
                    Context.MODE_PRIVATE);
            data = sp.getString("PushMessageKey", "");
        } catch (Exception e) {

        }
        return data;
    }

    @Override
    public String toString() {
        if (queue != null) {
            return queue.toString();
        }
        return "";
    }

    public int size() {
        return queue.size();
    }
}
