package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

/**
 * Stand-in for the Aliyun push SDK's receiver: a broadcast carrying a CPushMessage under "message"
 * is a pass-through message, one with a "title" is a notification.
 */
public abstract class MessageReceiver extends BroadcastReceiver {

    /**
     * Unlike the Aliyun SDK's receiver, which sorts push broadcasts by their action and also calls
     * the opened, removed and in-app callbacks, this stub ignores the intent's action and reaches
     * only onMessage or onNotification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        CPushMessage message = intent.getParcelableExtra("message");
        if (message != null) {
            onMessage(context, message);
        } else if (intent.hasExtra("title")) {
            onNotification(context, intent.getStringExtra("title"), intent.getStringExtra("summary"), null);
        }
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
    }

    protected void onNotificationRemoved(Context context, String messageId) {
    }

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl);
}
