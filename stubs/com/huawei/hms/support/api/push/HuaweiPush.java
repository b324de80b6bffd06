package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;

/**
 * Stand-in for the Huawei push API (not served here): HuaweiPushApi.enableReceiveNormalMsg
 * switches pass-through messages on or off; with no Huawei services here there is nothing to
 * switch.
 */
public class HuaweiPush {

    public static final HuaweiPushApi HuaweiPushApi = new HuaweiPushApi();

    public static class HuaweiPushApi {
        public void enableReceiveNormalMsg(HuaweiApiClient client, boolean enable) {
        }
    }
}
