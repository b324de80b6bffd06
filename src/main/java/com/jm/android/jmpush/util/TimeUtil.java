/*
 * Epoch-second clock and expiry test: an entry stamped at 1000 expires once now exceeds 87400
 * (1000 + 86400); null never expires.
 */
package com.jm.android.jmpush.util;

import com.jm.android.jmpush.PushConfig;
import com.jm.android.jmpush.cache.KeyEntry;

import java.util.Date;

public class TimeUtil {
    public static long nowSeconds() {
        return new Date().getTime() / 1000;
    }

    public static boolean isExpired(KeyEntry e) {
        if (e == null)
            return false;

        long now = nowSeconds();
        if ((e.timestamp + PushConfig.EXPIRE_SECONDS) < now) {
            return true;
        }

        return false;
    }
}
