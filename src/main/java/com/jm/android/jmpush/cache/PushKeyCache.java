/*
 * Thin front for the PushKeyStore singleton: each instance may carry a context that it pushes into
 * the store before saving or checking keys, so all instances share one key set.
 */
package com.jm.android.jmpush.cache;

import android.content.Context;

public class PushKeyCache {
    private String key;
    private Context context = null;

    private PushKeyCache() {
    }

    public PushKeyCache(Context aContext) {
        if (aContext != null) {
            context = aContext;
        }
    }

    /**
     * key must be non-null, because it is copied with new String before the store's checks.
     */
    public synchronized void saveKey(String key) {
        this.key = new String(key);
        if (context != null)
            PushKeyStore.getInstance().setContext(context);
        PushKeyStore.getInstance().addKey(key);
    }

    public boolean containsKey(String key) {
        if (context != null)
            PushKeyStore.getInstance().setContext(context);
        return PushKeyStore.getInstance().containsKey(key);
    }

    public int getCount() {
        return PushKeyStore.getInstance().size();
    }
}
