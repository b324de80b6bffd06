/*
 * Handles Getui push callbacks as a GTIntentService and turns them into app broadcasts tagged
 * _push_type 102. A client id, whether it comes from onReceiveClientId or from a 10006 feedback
 * result, is rebroadcast as regidchanged. Each pass-through payload is first acknowledged with
 * sendFeedbackMessage and then decoded as text. Payloads containing "{jumeipushkey=" go to
 * handleNotifyClick, which picks fields out with extractValue. All other payloads are parsed as
 * JSON by handleCustomMsg, deduplicated through PushKeyCache, and sent as msgarrived and
 * cusmsgarrived.
 */
package com.jm.android.jmpush.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.jm.android.jmpush.cache.PushKeyCache;

import org.json.JSONException;
import org.json.JSONObject;

public class JMGetuiReceiver extends GTIntentService {

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.e("GTIntentService", "onReceiveServicePid()...pid=" + pid);
    }

    @Override
    public void onReceiveClientId(Context context, String cid) {
        Log.i("GTIntentService", "onReceiveClientId()...cid=" + cid);
        Intent intent = new Intent("com.jm.android.push.action.regidchanged");
        intent.putExtra("_push_type", 102);
        intent.putExtra("_reg_id", cid);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String msgid = msg.getMessageId();
        String taskid = msg.getTaskId();
        byte[] payload = msg.getPayload();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();
        // The receipt is sent before the payload is inspected, so it also goes out for payloads
        // that are later dropped as duplicates. A false return is only logged.
        boolean ret = PushManager.getInstance().sendFeedbackMessage(context, taskid, msgid, 90001);
        if (!ret) {
            Log.e("GTIntentService", "sendFeedbackMessage is failure!");
        }
        // The bytes are decoded with the platform default charset.
        String data = new String(payload);
        Log.i("GTIntentService", "JMGetuiReceiver-------48-----" + data);
        if (isPushKeyMessage(data)) {
            handleNotifyClick(context, data);
        } else {
            handleCustomMsg(context, data);
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.i("GTIntentService", "online = " + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        int action = cmdMessage.getAction();
        Log.e("GTIntentService", "onReceiveCommandResult()...action:" + action);

        // 10006: 回执结果
        if (action == 10006) {
            FeedbackCmdMessage feedback = (FeedbackCmdMessage) cmdMessage;
            handleFeedbackCmd(context, feedback);
        }
    }

    private void handleFeedbackCmd(Context context, FeedbackCmdMessage feedback) {
        String appid = feedback.getAppid();
        String taskid = feedback.getTaskId();
        String actionid = feedback.getActionId();
        String result = feedback.getResult();
        long timestamp = feedback.getTimeStamp();
        String cid = feedback.getClientId();

        Log.i(
                "GTIntentService",
                "onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nactionid = " + actionid + "\nresult = " + result + "\ncid = " + cid + "\ntimestamp = " + timestamp);

        // An empty cid sends nothing. Otherwise the same regidchanged broadcast as in
        // onReceiveClientId is sent, so listeners may receive the id more than once.
        if (!TextUtils.isEmpty(cid)) {
            Intent intent = new Intent("com.jm.android.push.action.regidchanged");
            // tell service, am from which push type
            intent.putExtra("_push_type", 102);
            intent.putExtra("_reg_id", cid);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Although this payload arrives as data, it is announced with the notifyclick action rather
     * than msgarrived, and its attachment is always empty.
     */
    private void handleNotifyClick(Context context, String data) {

        if (TextUtils.isEmpty(data)) {
            Log.e("GTIntentService", "doNotifyClick()...data is null");
            return;
        }
        // Each field comes from a separate split of the raw text. If a field's key is missing or
        // repeated, the whole data string is returned in place of its value.
        String desc = getDescription(data);
        String uniqid = getUniqid(data);
        String pushKey = getPushKey(data);

        Intent intent = new Intent("com.jm.android.push.action.notifyclick");
        intent.putExtra("_push_type", 102);
        intent.putExtra("push_msgtype", "notification");
        intent.putExtra("attachment", "");
        intent.putExtra("description", desc);
        intent.putExtra("uniqid", uniqid);
        intent.putExtra("jumeipushkey", pushKey);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void handleCustomMsg(Context context, String data) {
        if (TextUtils.isEmpty(data)) {
            Log.e("GTIntentService", "doCustomMsg()...data is null");
            return;
        }
        try {
            // A JSON error is caught below and drops the message; absent fields become empty
            // strings through optString.
            JSONObject json = new JSONObject(data);
            String uniqid = json.optString("uniqid");
            String pushKey = json.optString("jumeipushkey");
            String title = json.optString("title");
            String desc = json.optString("description");
            String attachment = json.optString("attachment");
            // Content key for the second check: title "A", key "k" and description "d" give "Akd".
            String msg = title + pushKey + desc;

            PushKeyCache dedupCache = new PushKeyCache(context);
            // A seen uniqid stops handling; a new uniqid is stored even if the content check below
            // then rejects the message.
            if (dedupCache.containsKey(uniqid)) {
                Log.e("GTIntentService", "doCustomMsg()...message id same:" + uniqid);
                return;
            } else {
                dedupCache.saveKey(uniqid);
            }

            if (dedupCache.containsKey(msg)) {
                Log.e("GTIntentService", "doCustomMsg()...message content same:" + msg);
            } else {
                dedupCache.saveKey(msg);
                Log.i("GTIntentService", "doCustomMsg()...size:" + dedupCache.getCount() + " content:" + msg);
                Intent msgrcv = new Intent("com.jm.android.push.action.msgarrived");
                msgrcv.putExtra("_push_type", 102);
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

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public routing test. Null or empty input returns false; otherwise it only looks for the
     * literal marker and does not check that the rest can be parsed.
     */
    public boolean isPushKeyMessage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        } else {
            return (msg.contains("{jumeipushkey="));
        }
    }

    /**
     * If the key does not split the data into exactly two parts, the whole data string is returned
     * unchanged. Example: "{jumeipushkey=k1&uniqid=u1}" split on "&uniqid=" gives "u1}", and
     * dropping the last character leaves "u1"; split on the push key it gives "k1&uniqid=u1}",
     * which ends at the next field, leaving "k1".
     */
    private String extractValue(String data, String key) {
        String value = data;
        try {
            // The key is used as a regex.
            String[] arr = data.split(key);
            // Exactly one occurrence of the key is required. Because split drops trailing empty
            // strings, a key at the very end of data also yields a single part, and the whole data
            // is returned.
            if (arr.length == 2) {
                String tmp = arr[1];
                // 去掉末尾的一个字符, or end where a later field starts
                int end = tmp.length() - 1;
                // Cuts at whichever later field marker comes first. For
                // "{jumeipushkey=k1&uniqid=u1&description=d}", the uniqid split leaves
                // "u1&description=d}" and stops at index 2, giving "u1". The description split
                // leaves "d}" and just drops the brace, giving "d".
                for (String next : new String[]{"&uniqid=", "&description="}) {
                    int at = tmp.indexOf(next);
                    if (at >= 0 && at < end) {
                        end = at;
                    }
                }
                // A one-character remainder gives an empty value.
                tmp = tmp.substring(0, end);
                value = tmp;
                Log.i("GTIntentService", "value:" + value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private String getPushKey(String data) {
        // The brace is escaped because split treats the key as a regex; '&' and '=' in the other
        // two keys need no escaping.
        String key = "\\{jumeipushkey=";
        return extractValue(data, key);
    }

    private String getUniqid(String data) {
        String key = "&uniqid=";
        return extractValue(data, key);
    }

    private String getDescription(String data) {
        String key = "&description=";
        return extractValue(data, key);
    }
}
