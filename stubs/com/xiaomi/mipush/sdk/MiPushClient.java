package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for the Xiaomi push SDK (not served here; no push server): registering with an app id
 * and key gives this installation a registration id until it unregisters.
 */
public class MiPushClient {

    private static String regId;

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey) && regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public static synchronized void unregisterPush(Context context) {
        regId = null;
    }

    public static synchronized String getRegId(Context context) {
        return regId;
    }
}
