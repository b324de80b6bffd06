/*
 * Static helpers around JMPushManager: initialising it, registering for platform 102 and reading
 * its id, turning a pass-through message into a system notification, and routing a push URL to an
 * in-app screen. A notification built here hands its extras to PushIntentService on tap, which
 * calls openPushUrl in turn. The only shared state is notificationId, used as both the
 * notification id and the PendingIntent request code.
 */
package com.selrelor.airfilter.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.jm.android.jmpush.JMPushManager;
import com.selrelor.airfilter.MainApplication;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.account.LoginActivity;
import com.selrelor.airfilter.router.Router;

public class PushUtils {
    /**
     * Incremented before each use, so the first notification gets 11, the next 12, and earlier
     * notifications stay on screen instead of being replaced.
     */
    public static int notificationId = 10;

    public static void init(Application application) {
        // Initialisation errors are printed and swallowed, so startup continues without push.
        try {
            JMPushManager.getInstance().init(application);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showNotification(Context context, int pushManagerType, String uniqid, String title, String description,
                                        String ticker, String pushUrl, String attachment, String pushType, Parcelable parcel) {
        notificationId++;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, PushIntentService.class);
        intent.putExtra("_push_type", pushManagerType);
        intent.putExtra("jumeipushkey", pushUrl);
        intent.putExtra("uniqid", uniqid);
        intent.putExtra("attachment", attachment);
        intent.putExtra("description", description);
        intent.putExtra("_other_parcel", parcel);
        intent.putExtra("_other_string", pushType);
        // The fresh request code keeps each PendingIntent distinct; with a reused code,
        // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier matching intent.
        PendingIntent pIntent = PendingIntent.getService(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(description)
                .setAutoCancel(true)
                .setContentIntent(pIntent);
        Notification notification = null;
        // build() exists from Jelly Bean (API 16); older releases fall back to getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        // OR-ing keeps any defaults already set and adds the default sound.
        notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
        // Shown with or without an attachment; a tap hands the attachment on
        manager.notify(notificationId, notification);
    }

    public static void openPushUrl(Context context, String pushUrl) {
        // A null or empty URL does nothing.
        if (!TextUtils.isEmpty(pushUrl) ) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(LoginActivity.FROM_SPLASH_EXTRA, true);
            // Everything from the first & on is dropped, so page?a=1&b=2 routes as page?a=1.
            if (pushUrl.contains("&")) {
                int index = pushUrl.indexOf("&");
                pushUrl = pushUrl.substring(0, index);
                Log.i("lll", "pushUrl:" + pushUrl);
            }
            // Navigation starts from MainApplication.instance rather than the given context, with
            // the splash flag set to true in the extras.
            Router.build(pushUrl).withExtras(bundle).navigate(MainApplication.instance);
        }
    }

    public static void startPush(Context context) {
        try {
            // Registration errors are logged and swallowed, so the caller never sees them.
            JMPushManager.getInstance().register2(context.getApplicationContext(), false, 102, false);
        } catch (Exception e) {
            Log.e("lll", "-----startPush ---error------", e);
        }
    }

    public static String getRegId(){
        // Queries the id for the same platform number 102 used at registration.
        return JMPushManager.getInstance().getRegId(102);
    }
}
