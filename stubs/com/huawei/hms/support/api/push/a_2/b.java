package com.huawei.hms.support.api.push.a_2;

import com.huawei.hms.api.c;

/**
 * Stand-in for the Huawei push API (not served here), under the single-letter names the code
 * calls: a(client, enable) switches pass-through messages on or off; with no Huawei services here
 * there is nothing to switch.
 */
public class b {

    public static void a(c client, boolean enable) {
    }
}
