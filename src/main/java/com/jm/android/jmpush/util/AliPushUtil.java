/*
 * Opens and closes the Aliyun cloud push channel. On success, turnOnPush's callback reads the
 * device id. When that id is non-empty, it broadcasts the id inside this app as a reg-id change
 * with push type 104; failures are only logged. turnOffPush only logs the outcome.
 */
package com.jm.android.jmpush.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class AliPushUtil {
    public static void turnOnPush(final Context context) {
        PushServiceFactory.getCloudPushService().turnOnPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                String regId = PushServiceFactory.getCloudPushService().getDeviceId();
                if (TextUtils.isEmpty(regId)) {
                    return;
                }

                // Nothing is logged or sent when the device id is empty, since the check above
                // returns first.
                LogUtil.log("JMAliPushUtil----startService--onSuccess---", null, response);
                if (!TextUtils.isEmpty(regId)) {
                    Intent regIdIntent = new Intent("com.jm.android.push.action.regidchanged");
                    regIdIntent.putExtra("_push_type", 104);
                    regIdIntent.putExtra("_reg_id", regId);
                    // setPackage limits delivery to receivers in this app's own package.
                    regIdIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(regIdIntent);
                }
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                LogUtil.log("JMAliPushUtil----startService--onFailed---", null, errorCode, errorMessage);
            }
        });
    }

    public static void turnOffPush(Context context) {
        PushServiceFactory.getCloudPushService().turnOffPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                LogUtil.log("JMAliPushUtil----stop--onSuccess---", null, response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                LogUtil.log("JMAliPushUtil----stop--onFailed---", null, errorCode, errorMessage);
            }
        });
    }
}
