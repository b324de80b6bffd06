package com.alibaba.sdk.android.push;

import android.content.Context;

import com.alibaba.sdk.android.push.notification.CPushMessage;

/**
 * Stand-in for the Aliyun push SDK's cloud service (no push server here): registration gives this
 * installation a device id, and switching the channel on or off succeeds. Callbacks run at once.
 */
public class CloudPushService {

    private String deviceId;

    /**
     * Answers at once; the Aliyun SDK asks its server.
     */
    public void register(Context context, CommonCallback callback) {
        if (deviceId == null) {
            deviceId = java.util.UUID.randomUUID().toString().replace("-", "");
        }
        callback.onSuccess(deviceId);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void turnOnPushChannel(CommonCallback callback) {
        callback.onSuccess("on");
    }

    public void turnOffPushChannel(CommonCallback callback) {
        callback.onSuccess("off");
    }

    /**
     * Reports a notification tap; with no server, nothing more happens.
     */
    public void clickMessage(CPushMessage message) {
    }
}
