/*
 * Receives push broadcasts and dispatches on the intent action, compared case-insensitively
 * against four action strings. Each branch reads its extras by key, with _push_type falling back
 * to -1 when absent, and logs them. Further work happens only when that type is 102. A
 * pass-through message becomes a local notification through PushUtils.showNotification, and a
 * notification click opens the URL through PushUtils.openPushUrl. A registration id change is
 * reported to the server with AirApi.pushLogin. Any other action falls through every branch and is
 * ignored.
 */
package com.selrelor.airfilter.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.device.PushRsp;
import com.selrelor.airfilter.http.callback.ApiCallback;

import okhttp3.Call;

public class JMPushReceiver extends BroadcastReceiver {
    public String tag = JMPushReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is skipped, so no extra is read and nothing is logged.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jm.android.push.action.msgarrived".equalsIgnoreCase(action)) {//收到信息
                // In this branch the extras are only logged, whatever the push type; no further
                // call follows.
                int push_type = intent.getIntExtra("_push_type", -1);
                String uniqid = intent.getStringExtra("uniqid");
                String description = intent.getStringExtra("description");
                String pushUrl = intent.getStringExtra("jumeipushkey");
                String attachment = intent.getStringExtra("attachment");
                String pushType = intent.getStringExtra("push_msgtype");
                Log.i(tag, "onMsgArrived()..." + push_type + " pushUrl:" + pushUrl);
            } else if ("com.jm.android.push.action.cusmsgarrived".equalsIgnoreCase(action)) { //收到透传消息
                int push_type = intent.getIntExtra("_push_type", -1);
                String title = intent.getStringExtra("title");
                String ticker = intent.getStringExtra("ticker");
                String uniqid = intent.getStringExtra("uniqid");
                String description = intent.getStringExtra("description");
                String pushUrl = intent.getStringExtra("jumeipushkey");
                String attachment = intent.getStringExtra("attachment");
                // _other_string goes into showNotification's pushType parameter, which stores it
                // back under the same key on the tap intent.
                String pushMsg = intent.getStringExtra("_other_string");
                Log.i(tag, "onCustomerMsgArrived()..." + push_type + " title:" + title);
                // The null last argument means the tap intent carries no parcel, so
                // PushIntentService can only act on it through its 102 branch.
                if (push_type == 102) {
                    PushUtils.showNotification(context, push_type, uniqid, title, description,
                            ticker, pushUrl, attachment, pushMsg, null);
                }
            } else if ("com.jm.android.push.action.notifyclick".equalsIgnoreCase(action)) {//点击通知消息
                int push_type = intent.getIntExtra("_push_type", -1);
                String uniqid = intent.getStringExtra("uniqid");
                String description = intent.getStringExtra("description");
                String pushUrl = intent.getStringExtra("jumeipushkey");
                String attachment = intent.getStringExtra("attachment");
                String pushType = intent.getStringExtra("push_msgtype");
                Log.i(tag, "onNotifyClick()..." + push_type + " pushUrl:" + pushUrl);
                // Clicks of any other type end after the log line.
                if (push_type == 102) {
                    PushUtils.openPushUrl(context, pushUrl);
                }
            } else if ("com.jm.android.push.action.regidchanged".equalsIgnoreCase(action)) {
                // Here _push_type is read as the platform number; 102 matches the value
                // PushUtils.startPush registers with and PushUtils.getRegId queries.
                int platform = intent.getIntExtra("_push_type", -1);
                String regid = intent.getStringExtra("_reg_id");
                Log.i(tag, "onRegIdChanged()..." + platform + " regid:" + regid);
                if (platform == 102) {
                    // The new registration id is sent to the server; both callbacks only log,
                    // whatever the outcome.
                    AirApi.pushLogin(regid, new ApiCallback<PushRsp>() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            Log.e("lll", "onFailure()..." + e);
                        }

                        @Override
                        public void onSuccess(Call call, PushRsp response) {
                            // A null response is logged as code null instead of being
                            // dereferenced.
                            Log.i("lll", "onResponse()..." + (response != null ? response.code : null));
                            if (response != null) {
                                // A switch on a String compares with equals, so a null
                                // response.code would throw NullPointerException here.
                                switch (response.code) {
                                    case "0":
                                        break;
                                    case "90001":
                                        break;
                                    case "10003":
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                Log.e("lll", "onResponse()...no response");
                            }
                        }
                    });
                }
            }
        }
    }
}
