/*
 * Bridges callbacks from the Alibaba push SDK's MessageReceiver into the app's own broadcasts, and
 * tags each one with _push_type 104. Notification callbacks forward the title and summary as
 * jumeipushkey and description on the msgarrived action. Pass-through messages carry a JSON body
 * that is checked against a shared PushKeyCache, first by id and then by content. A message that
 * passes both checks is sent twice, as msgarrived and as cusmsgarrived. Every broadcast is limited
 * to this app's own package through setPackage.
 */
package com.jm.android.jmpush.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.jm.android.jmpush.cache.PushKeyCache;

import java.util.Map;

import org.json.JSONObject;

/**
 * Each callback builds fresh Intents and a fresh cache handle, so no state is kept in this object
 * between calls.
 */
public class JMAliReceiver extends MessageReceiver {

    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        Log.e("TAG", "JMAliReceiver.onNotification,title:" + title + ",summary:" + summary);
        // Notifications carry no id here, so uniqid and attachment are sent as empty strings and
        // the title goes into the jumeipushkey extra.
        Intent msgrcv = new Intent("com.jm.android.push.action.msgarrived");
        msgrcv.putExtra("_push_type", 104);
        msgrcv.putExtra("push_msgtype", "notification");
        msgrcv.putExtra("uniqid", "");
        msgrcv.putExtra("jumeipushkey", title);
        msgrcv.putExtra("description", summary);
        msgrcv.putExtra("attachment", "");
        // setPackage restricts delivery to receivers inside this app's package.
        msgrcv.setPackage(context.getPackageName());
        context.sendBroadcast(msgrcv);
    }

    @Override
    protected void onMessage(Context context, CPushMessage cPushMessage) {
        Log.i("TAG", "JMAliReceiver.onNotification,title:" + cPushMessage.getTitle() + ",summary:" + cPushMessage.getMessageId());
        try {
            String content = cPushMessage.getContent();
            // The content must parse as a JSON object; a parse failure throws and is handled by
            // the catch below, so nothing is broadcast. optString gives an empty string for any
            // absent field.
            JSONObject json = new JSONObject(content);
            String title = json.optString("title");
            String uniqid = json.optString("uniqid");
            String pushKey = json.optString("jumeipushkey");
            String desc = json.optString("description");
            String attachment = json.optString("attachment");

            // 按消息id和内容去重
            PushKeyCache dedupCache = new PushKeyCache(context);
            // A repeated uniqid ends handling at once. A new uniqid is saved before the content
            // check, so it counts as seen even when the content check then drops the message.
            if (dedupCache.containsKey(uniqid)) {
                Log.e("MPS:MessageReceiver", "onMessage()...message id same:" + uniqid);
                return;
            } else {
                dedupCache.saveKey(uniqid);
            }
            // The second key is the plain concatenation of title, push key and description: title
            // "Sale", key "k1" and description "off" give "Salek1off". A repeat of that key is
            // only logged and is not broadcast.
            String contentKey = title + pushKey + desc;
            if (dedupCache.containsKey(contentKey)) {
                Log.e("MPS:MessageReceiver", "onMessage()...message content same:" + contentKey);
            } else {
                dedupCache.saveKey(contentKey);
                Log.i("MPS:MessageReceiver", "onMessage()...size:" + dedupCache.getCount() + " content:" + contentKey);

                Intent msgrcv = new Intent("com.jm.android.push.action.msgarrived");
                msgrcv.putExtra("_push_type", 104);
                msgrcv.putExtra("push_msgtype", "transmission");
                msgrcv.putExtra("uniqid", uniqid);
                msgrcv.putExtra("jumeipushkey", pushKey);
                msgrcv.putExtra("description", desc);
                msgrcv.putExtra("attachment", attachment);
                msgrcv.setPackage(context.getPackageName());
                context.sendBroadcast(msgrcv);
                //下面,给出关于透传消息的接口
                Intent cusmsgrcv = new Intent(msgrcv);
                cusmsgrcv.setAction("com.jm.android.push.action.cusmsgarrived");
                cusmsgrcv.putExtra("title", title);
                cusmsgrcv.putExtra("ticker", "");
                //作为最后值,拿出原第三方消息
                cusmsgrcv.putExtra("_other_parcel", cPushMessage);
                cusmsgrcv.setPackage(context.getPackageName());
                context.sendBroadcast(cusmsgrcv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notification opens are ignored: neither super nor any broadcast is called.
     */
    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        super.onNotificationClickedWithNoAction(context, title, summary, extraMap);
    }

    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        super.onNotificationRemoved(context, messageId);
    }

    /**
     * Sends the same broadcast as onNotification, except that attachment is read from extraMap.
     * When that value is missing or empty, the extra is left out entirely rather than set to an
     * empty string.
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Log.e("TAG", "JMAliReceiver.onNotificationReceivedInApp,title:" + title + ",summary:" + summary);
        Intent msgrcv = new Intent("com.jm.android.push.action.msgarrived");
        msgrcv.putExtra("_push_type", 104);
        msgrcv.putExtra("push_msgtype", "notification");
        msgrcv.putExtra("uniqid", "");
        msgrcv.putExtra("jumeipushkey", title);
        msgrcv.putExtra("description", summary);
        if (extraMap != null && !TextUtils.isEmpty(extraMap.get("attachment"))) {
            msgrcv.putExtra("attachment", extraMap.get("attachment"));
        }
        msgrcv.setPackage(context.getPackageName());
        context.sendBroadcast(msgrcv);
    }
}
