/*
 * Exercises the push layer under Robolectric by calling each receiver directly and checking what
 * follows: the notifications posted, the broadcasts sent with their action and push type, and the
 * activity started. Payloads reach the Getui receiver as UTF-8 bytes through getui(), which also
 * runs 10 ms of looper time so posting happens before the asserts. Two tests cover the key cache:
 * KeyQueue's age and size limits, and PushKeyStore's choice between persisting keys or keeping
 * them in memory. Time is stepped with later() rather than real waiting.
 */
package com.selrelor.airfilter.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.huawei.hms.support.api.push.PushReceiver;
import com.igexin.sdk.message.GTTransmitMessage;
import com.jm.android.jmpush.JMPushManager;
import com.jm.android.jmpush.cache.KeyQueue;
import com.jm.android.jmpush.cache.PushKeyStore;
import com.jm.android.jmpush.receiver.JMAliReceiver;
import com.jm.android.jmpush.receiver.JMGetuiReceiver;
import com.jm.android.jmpush.receiver.JMHuaweiReceiver;
import com.jm.android.jmpush.receiver.JMMIPushReceiver;
import com.selrelor.airfilter.Backend;
import com.selrelor.airfilter.home.HomeActivity;
import com.selrelor.airfilter.http.AirHttpManager;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void getui(String payload) {
        // The payload bytes are the message body, and the app's package name is passed with them.
        new JMGetuiReceiver().onReceiveMessageData(app, new GTTransmitMessage("task", "msg",
                payload.getBytes(StandardCharsets.UTF_8), app.getPackageName(), "cid"));
        later(10);
    }

    /**
     * Fields are pasted into the JSON as they are, so arguments must hold no quote or backslash.
     */
    private static String message(String uniqid, String title, String attachment) {
        return "{\"uniqid\":\"" + uniqid + "\",\"title\":\"" + title + "\",\"description\":\"滤网快用完了\","
                + "\"jumeipushkey\":\"reemake://page/home&from=push\",\"attachment\":\"" + attachment + "\"}";
    }

    @Test
    public void afterLoginTheGetuiClientIdIsRegisteredWithTheServer() {
        Backend.logIn();
        PushUtils.startPush(app);
        // Registration lands between 3.9 and 4.1 s after startPush: the id is null after 3900 ms
        // and set after 200 ms more.
        later(3900);
        assertEquals(null, PushUtils.getRegId());
        later(200);
        assertNotNull(PushUtils.getRegId());
        String uid = AirHttpManager.getInstance().getUid();
        // The server must end up holding this client id under the logged-in uid.
        Backend.until(() -> PushUtils.getRegId().equals(Backend.server().pushRegistration(uid)));
        AirHttpManager.getInstance().clearTokens();
    }

    @Test
    public void aMessageIsNotifiedOnceAndItsNotificationOpensThePage() {
        getui(message("u-100", "滤网提醒", ""));
        assertEquals(1, shadowOf(notifications).size());
        // A repeated uniqid is dropped. A new uniqid with the same title still leaves a single
        // notification, and only the message with a new title and an attachment adds a second.
        getui(message("u-100", "滤网提醒", ""));
        getui(message("u-101", "滤网提醒", ""));
        assertEquals(1, shadowOf(notifications).size());
        getui(message("u-102", "新消息", "https://img.example.com/a.png"));
        assertEquals(2, shadowOf(notifications).size());

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The tap's saved intent is replayed through PushIntentService, which opens the page named
        // by the message's jump key.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildIntentService(PushIntentService.class, tap).create().startCommand(0, 1);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void aKeyValuePayloadIsAClickThatOpensItsUrl() {
        // Parsed as key=value pairs: the jump key keeps its tab query, uniqid and description
        // become their own extras, and the payload counts as a click. That click opens the page at
        // once and posts no notification.
        getui("{jumeipushkey=reemake://page/home?tab=1&uniqid=u-200&description=点击}");
        Intent click = lastBroadcast("com.jm.android.push.action.notifyclick");
        assertEquals("reemake://page/home?tab=1", click.getStringExtra("jumeipushkey"));
        assertEquals("u-200", click.getStringExtra("uniqid"));
        assertEquals("点击", click.getStringExtra("description"));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), page.getComponent().getClassName());
        // The jump URL's query parameter reaches the opened screen as a string extra.
        assertEquals("1", page.getStringExtra("tab"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theKeyQueueDropsDayOldKeysAndKeepsTheNewestTen() {
        KeyQueue queue = new KeyQueue();
        // An entry stamped long ago is dropped on load, leaving the queue empty.
        queue.load("old,,2000-01-01 00:00:00||");
        assertEquals(0, queue.size());
        // Eleven adds to a queue that keeps ten push out the oldest, k0.
        for (int i = 0; i < 11; i++) {
            queue.add("k" + i);
        }
        assertEquals(10, queue.size());
        assertFalse(queue.contains("k0"));
        assertTrue(queue.contains("k10"));

        KeyQueue reloaded = new KeyQueue();
        // toString produces the form load reads, so the kept keys survive a save and reload.
        reloaded.load(queue.toString());
        assertTrue(reloaded.contains("k1"));
    }

    @Test
    public void onlyTheKeysOfASolidQueueSurviveARestart() {
        SharedPreferences prefs = app.getSharedPreferences("JMPushKey", Context.MODE_PRIVATE);
        // With false, keys stay in memory and nothing is written to the JMPushKey preferences.
        PushKeyStore.getInstance().init(app, false);
        PushKeyStore.getInstance().addKey("loose-key");
        assertFalse(prefs.getString("PushMessageKey", "").contains("loose-key"));

        PushKeyStore.getInstance().init(app, true);
        PushKeyStore.getInstance().addKey("solid-key");
        // A fresh store initialised with true reads back what the previous store saved.
        PushKeyStore restarted = new PushKeyStore();
        restarted.init(app, true);
        assertTrue(restarted.containsKey("solid-key"));
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans newest first, so the most recent broadcast with the action wins; returns null when
        // none matches.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void theXiaomiHuaweiAndAliyunReceiversBroadcastTheSameActions() throws Exception {
        // After registering with type 101, its reg id appears once 4 s of looper time pass.
        JMPushManager.getInstance().register2(app, false, 101, false);
        later(4000);
        assertNotNull(JMPushManager.getInstance().getRegId(101));
        new JMMIPushReceiver().onReceivePassThroughMessage(app, new MiPushMessage("m1", "t", "d",
                Collections.singletonMap("uniqid", "mi-1")));
        // Each receiver tags its broadcast with a push type in _push_type: 101 here, 103 for the
        // Huawei events and 104 for the Aliyun message.
        assertEquals(101, lastBroadcast("com.jm.android.push.action.cusmsgarrived").getIntExtra("_push_type", 0));

        // A Huawei token is broadcast as _reg_id and also stored as the reg id for type 103.
        new JMHuaweiReceiver().onToken(app, "hw-token", new Bundle());
        assertEquals("hw-token", lastBroadcast("com.jm.android.push.action.regidchanged").getStringExtra("_reg_id"));
        assertEquals("hw-token", JMPushManager.getInstance().getRegId(103));
        Bundle opened = new Bundle();
        opened.putString("pushMsg", "reemake://page/home");
        new JMHuaweiReceiver().onEvent(app, PushReceiver.Event.NOTIFICATION_OPENED, opened);
        assertEquals(103, lastBroadcast("com.jm.android.push.action.notifyclick").getIntExtra("_push_type", 0));

        JMAliReceiver ali = new JMAliReceiver();
        ali.onReceive(app, new Intent().putExtra("message", new CPushMessage("a1", "t", message("ali-1", "阿里", ""))));
        assertEquals(104, lastBroadcast("com.jm.android.push.action.msgarrived").getIntExtra("_push_type", 0));

        // Registering type 104 clears the type 101 reg id at once, before any looper time passes.
        // 4 s later the reg-id broadcast is addressed to the app's own package.
        JMPushManager.getInstance().register2(app, false, 104, false);
        assertNull(JMPushManager.getInstance().getRegId(101));
        later(4000);
        assertEquals(app.getPackageName(), lastBroadcast("com.jm.android.push.action.regidchanged").getPackage());
    }
}
