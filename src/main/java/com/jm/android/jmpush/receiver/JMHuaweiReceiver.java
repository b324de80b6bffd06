/*
 * Receives callbacks from the Huawei push receiver and relays them as app broadcasts tagged
 * _push_type 103. A non-empty token is stored on JMPushManager and broadcast as regidchanged. A
 * notification open or button click cancels the shown notification and broadcasts notifyclick,
 * with the pushMsg text as the push key. Pass-through data is only recorded in PushKeyCache and is
 * not broadcast.
 */
package com.jm.android.jmpush.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.jm.android.jmpush.JMPushManager;
import com.jm.android.jmpush.cache.PushKeyCache;

@Deprecated
public class JMHuaweiReceiver extends PushReceiver {

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        Log.e("JMHuaweiReceiver", "onToken:" + token);
        if (!TextUtils.isEmpty(token)) {
            JMPushManager.getInstance().setHuaweiRegId(token);
            Intent intent = new Intent("com.jm.android.push.action.regidchanged");
            // tell service, am from which push type
            intent.putExtra("_push_type", 103);
            intent.putExtra("_reg_id", token);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        Log.e("JMHuaweiReceiver", "onPushMsg:" + bundle.toString());

        // A null body is ignored. Otherwise the whole decoded text is the cache key and is saved
        // once. The method returns true in every case.
        if (msg != null) {
            String message = new String(msg);
            Log.e("JMHuaweiReceiver", "onPushMsg2:" + message);
            PushKeyCache dedupCache = new PushKeyCache(context);
            if (!dedupCache.containsKey(message)) {
                dedupCache.saveKey(message);
            }

        }
        return true;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        // 消息点击
        Log.e("JMHuaweiReceiver", "onEvent:" + extras.toString());
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // 0 is both the default and the skipped value, so a missing pushNotifyId cancels
            // nothing.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notifyId);
            }
            // Only the push key is forwarded; description, uniqid and attachment are sent as empty
            // strings.
            String message = extras.getString("pushMsg");

            Log.e("JMHuaweiReceiver", "notifyKey:" + message);
            Intent intent = new Intent("com.jm.android.push.action.notifyclick");
            intent.putExtra("_push_type", 103);
            intent.putExtra("push_msgtype", "notification");
            intent.putExtra("attachment", "");
            intent.putExtra("description", "");
            intent.putExtra("uniqid", "");
            intent.putExtra("jumeipushkey", message);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
        // super runs for every event, and for click events it runs after the broadcast.
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {

    }
}
