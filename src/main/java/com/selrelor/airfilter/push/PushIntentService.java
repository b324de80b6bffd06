/*
 * Handles a tap on a notification built by PushUtils.showNotification, running on the
 * IntentService worker thread. It unpacks the extras stored there under the same keys. For push
 * type 102 it opens the stored URL through PushUtils.openPushUrl. For push type 104 with a
 * CPushMessage parcel it reports the click to the cloud push service.
 */
package com.selrelor.airfilter.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.notification.CPushMessage;

public class PushIntentService extends IntentService {

    public static final String tag = PushIntentService.class.getSimpleName();

    public PushIntentService() {
        // IntentService uses this name for its worker thread, so the tag doubles as the thread
        // name.
        super(tag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The URL travels under jumeipushkey and is passed on as pushUrl.
            String pushKey = intent.getStringExtra("jumeipushkey");
            Log.i(tag, "onHandleIntent()...pushKey:" + pushKey);

            Parcelable parcel = intent.getParcelableExtra("_other_parcel");
            int pushType = intent.getIntExtra("_push_type", -1);
            String uniqid = intent.getStringExtra("uniqid");
            String description = intent.getStringExtra("description");
            String attachment = intent.getStringExtra("attachment");
            handleNotificationOpen(parcel, pushKey, uniqid, description, pushType, attachment);
        }
    }

    private void handleNotificationOpen(Parcelable parcel, String pushUrl, String uniqid,
                                        String description, int pushType, String attachment) {
        Log.i("lll", tag + "---透传--通知点击--statisticsNotificationOpen-------" + pushUrl + "-------" + pushType);
        // Types 102 and 104 are checked independently; any other type does nothing but log.
        if (pushType == 102) {
            PushUtils.openPushUrl(this, pushUrl);
        }

        //处理阿里推送通知点击事件
        if (pushType == 104 && parcel != null) {
            // The instanceof check guards the cast, so a parcel of another Parcelable class is
            // ignored.
            if (parcel instanceof CPushMessage) {
                CPushMessage msg = (CPushMessage) parcel;
                Log.e("lll", tag + "-----47-------" + msg.toString());
                PushServiceFactory.getCloudPushService().clickMessage(msg);
            }
        }
    }
}
