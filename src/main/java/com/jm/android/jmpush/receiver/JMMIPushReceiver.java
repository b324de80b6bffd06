/*
 * Relays Xiaomi push callbacks to the app as broadcasts tagged _push_type 101. Pass-through
 * messages and register results are handled only while JMPushManager reports Xiaomi as the active
 * push service. Notification arrivals and clicks are forwarded without that check and without
 * deduplication. Pass-through extras are turned into JSON, deduplicated through PushKeyCache by
 * uniqid and then by content, and sent as msgarrived and cusmsgarrived. A register result whose
 * first argument is non-empty is broadcast as regidchanged.
 */
package com.jm.android.jmpush.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.jm.android.jmpush.JMPushManager;
import com.jm.android.jmpush.cache.PushKeyCache;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JMMIPushReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // super is called before the gate, so the base class sees every message even when this
        // method drops it.
        super.onReceivePassThroughMessage(context, message);
        // 当前推送服务不是小米推送时不处理
        JMPushManager manager = JMPushManager.getInstance();
        if (!manager.isXiaomiPush()) {
            Log.e("JMMIPushReceiver", "JMMIPushReceiver receive message,but current service service is not mipush");
            return;
        }
        Log.i("JMMIPushReceiver", "onReceivePassThroughMessage()..." + message.getTitle());
        try {
            // The extra map is wrapped as a JSONObject so that optString gives empty strings for
            // absent keys. Any exception here drops the message.
            JSONObject json = new JSONObject(message.getExtra());
            String title = json.optString("title");
            String uniqid = json.optString("uniqid");
            String pushKey = json.optString("jumeipushkey");
            String desc = json.optString("description");
            String attachment = json.optString("attachment");
            String content = title + pushKey + desc;
            // 防止重复推送
            PushKeyCache dedupCache = new PushKeyCache(context);
            // A seen uniqid ends handling. A new uniqid is saved before the content check, so it
            // stays recorded even if the content check then rejects the message.
            if (dedupCache.containsKey(uniqid)) {
                Log.e("JMMIPushReceiver", "onReceivePassThroughMessage()...message id same:" + uniqid);
                return;
            } else {
                dedupCache.saveKey(uniqid);
            }
            // The content key joins title, push key and description: "A" + "k" + "d" gives "Akd".
            // A match is only logged, and nothing is sent.
            if (dedupCache.containsKey(content)) {
                Log.e("JMMIPushReceiver", "onReceivePassThroughMessage()...message content same:" + content);
            } else {
                dedupCache.saveKey(content);
                Log.i("JMMIPushReceiver", "onReceivePassThroughMessage()...size:" + dedupCache.getCount() + " content:" + content);
                Intent msgrcv = new Intent("com.jm.android.push.action.msgarrived");
                msgrcv.putExtra("_push_type", 101);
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
                cusmsgrcv.setPackage(context.getPackageName());
                context.sendBroadcast(cusmsgrcv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.i("JMMIPushReceiver", "onNotificationMessageClicked()..."
                + "title:" + message.getTitle()
                + ", alias:" + message.getAlias()
                + ", category:" + message.getCategory()
                + ", description:" + message.getDescription()
                + ", topic:" + message.getTopic()
                + ", extra:" + message.getExtra()
        );
        // Unlike the pass-through path, values are read straight from the map, so absent keys give
        // null extras rather than empty strings.
        Map<String, String> extra = message.getExtra();
        String pushKey = extra.get("jumeipushkey");
        String uniqid = extra.get("uniqid");
        String description = extra.get("description");
        Intent intent = new Intent("com.jm.android.push.action.notifyclick");
        intent.putExtra("_push_type", 101);
        intent.putExtra("push_msgtype", "notification");
        intent.putExtra("attachment", "");
        intent.putExtra("description", description);
        intent.putExtra("uniqid", uniqid);
        intent.putExtra("jumeipushkey", pushKey);
        // The whole extra map is also passed as a JSON string, so listeners can read fields that
        // are not copied one by one.
        intent.putExtra("_other_string", new JSONObject(extra).toString());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.i("JMMIPushReceiver", "onNotificationMessageArrived()..." + message.getMessageId());
        Map<String, String> extra = message.getExtra();
        String pushKey = extra.get("jumeipushkey");
        String uniqid = extra.get("uniqid");
        String description = extra.get("description");
        String attachment = extra.get("attachment");
        // Each arrival is broadcast as msgarrived with push_msgtype notification; no cache check
        // is made here.
        Intent msgrcv = new Intent("com.jm.android.push.action.msgarrived");
        msgrcv.putExtra("_push_type", 101);
        msgrcv.putExtra("push_msgtype", "notification");
        msgrcv.putExtra("uniqid", uniqid);
        msgrcv.putExtra("jumeipushkey", pushKey);
        msgrcv.putExtra("description", description);
        msgrcv.putExtra("attachment", attachment);
        msgrcv.setPackage(context.getPackageName());
        context.sendBroadcast(msgrcv);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);
        Log.i("JMMIPushReceiver", "onCommandResult()..." + message.getCommand());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        super.onReceiveRegisterResult(context, message);
        // 当前推送服务不是小米推送时不处理
        JMPushManager manager = JMPushManager.getInstance();
        if (!manager.isXiaomiPush()) {
            Log.e("JMMIPushReceiver", "JMMIPushReceiver receive message,but current service service is not mipush");
            return;
        }
        Log.i("JMMIPushReceiver", "onReceiveRegisterResult()..." + message.getCommand());
        String command = message.getCommand();
        // The first command argument is taken as the registration id and the second as the user
        // account. A missing list or too few entries leaves them null.
        List<String> arguments = message.getCommandArguments();
        String regId = null;
        if (arguments != null && arguments.size() > 0) {
            regId = arguments.get(0);
        }
        String userAccount = null;
        if (arguments != null && arguments.size() > 1) {
            userAccount = arguments.get(1);
        }
        // Only the register command is handled; any other command is just logged above.
        if (command.equals("register")) {
            // 将小米的注册结果码转换为内部结果码
            int result = 11001;
            if (message.getResultCode() == 0L) {
                result = 0;
            } else if (message.getResultCode() == 70000001L) {
                result = 10011;
            } else if (message.getResultCode() == 70000004L) {
                result = 10007;
            } else if (message.getResultCode() == 70000002L) {
                result = 100013;
            } else if (message.getResultCode() == 70000003L) {
                result = 100014;
            }

            Log.i("JMMIPushReceiver", "onReceiveRegisterResult()..." + result + "--regId===" + regId);
            // A registration result without an id sends nothing, whatever its result code.
            if (!TextUtils.isEmpty(regId)) {
                Intent intent = new Intent("com.jm.android.push.action.regidchanged");
                // tell service, am from which push type
                intent.putExtra("_push_type", 101);
                intent.putExtra("_reg_id", regId);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    }

}
