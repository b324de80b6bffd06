package com.selrelor.airfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.device.BindDeviceRsp;
import com.selrelor.airfilter.airapi.bean.user.GetSMSIdentifyCodeRsp;
import com.selrelor.airfilter.airapi.bean.user.LoginRsp;
import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.http.callback.ApiCallback;
import com.selrelor.airfilter.manager.AirFilterManager;

import java.io.IOException;
import java.util.concurrent.Callable;

import backend.BackendServer;
import okhttp3.Call;

/**
 * Test helpers: the backend replacement on the port the airfilter.baseUrl setting names, started
 * once per run, and a way to wait for the app's replies on the main looper.
 */
public final class Backend {

    /**
     * One server for the whole run, shared by every test class.
     */
    private static BackendServer server;

    /**
     * Synchronized so two callers cannot start two servers on one address.
     */
    public static synchronized BackendServer server() {
        if (server == null) {
            try {
                server = new BackendServer();
                server.start(System.getProperty("airfilter.baseUrl"));
            } catch (IOException e) {
                // A failed start throws; server stays null, so the next call tries again.
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds (ten seconds at most). */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                // Replies are delivered on the main looper, so it runs between checks.
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is not an Exception, so the catch below
                    // lets it through as it is.
                    fail("timed out");
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception from the condition, or an interrupt, becomes a test failure.
            throw new AssertionError(e);
        }
    }

    // ---- screens ----

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String title(Activity activity) {
        return text(activity, R.id.tvTitleText);
    }

    public static void clickRow(Dialog dialog, int position) {
        row((RecyclerView) dialog.findViewById(R.id.recycleview), position).performClick();
    }

    public static View row(RecyclerView list, int position) {
        // An unlaid-out list has no view holders. Laying it out at 480x800 creates them, so the
        // position must fall in that area.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Drags the wheel up from y 100 to toY, lets it go, and lets it settle. */
    public static void drag(View wheel, float toY) {
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, toY, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, toY, 0));
        idle(500);
    }

    /** Runs the main looper for a while, for replies already on their way. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // until still times out after ten seconds, so millis above 10000 fails.
        until(() -> System.currentTimeMillis() > end);
    }

    /** Keeps the reply or the error of one API call. */
    public static class Reply<T> extends ApiCallback<T> {
        public T result;
        public Exception error;
        boolean done;

        @Override
        public void onSuccess(Call call, T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onFailure(Call call, Exception error) {
            this.error = error;
            done = true;
        }

        public Reply<T> await() {
            until(() -> done);
            return this;
        }
    }

    private static int phones;
    private static int dids;

    /**
     * Binds a new purifier to the logged-in user as pairing does: in the device SDK, then in the
     * backend under the SDK's did; returns its jm_did.
     */
    public static String bindDevice(String model, String name) {
        // DID plus the counter padded to 19 digits, e.g. DID0000000000000000001. The MAC below
        // takes the last 9 digits: MAC000000001.
        String did = String.format("DID%019d", ++dids);
        AirFilterManager.getInstance().bindDevice(did, "123456", name);
        // The {} makes an anonymous subclass, whose superclass keeps the type argument.
        Reply<BindDeviceRsp> reply = new Reply<BindDeviceRsp>() {};
        AirApi.bindDevice(model, "MAC" + did.substring(13), did, name, "1", reply);
        return reply.await().result.data.jm_did;
    }

    /** Logs a new phone in through the app's own SMS and login calls; returns the phone. */
    public static String logIn() {
        // 137 and eight digits, e.g. 13700000001; the counter keeps phones unique within a run.
        String phone = String.format("137%08d", ++phones);
        logIn(phone);
        return phone;
    }

    /** Logs a phone in through the app's own SMS and login calls. */
    public static void logIn(String phone) {
        server();
        Reply<GetSMSIdentifyCodeRsp> sms = new Reply<GetSMSIdentifyCodeRsp>() {};
        AirApi.sendSmsIdentifyCode(phone, "", sms);
        assertEquals("0", sms.await().result.code);
        Reply<LoginRsp> login = new Reply<LoginRsp>() {};
        // The server replacement keeps the last SMS code it sent to each phone.
        AirApi.loginByDynamicCode(server.lastSmsCode(phone), phone, login);
        LoginRsp rsp = login.await().result;
        assertEquals("0", rsp.code);
        // Saved the way the login screen would, so later calls carry the session.
        AirHttpManager.getInstance().saveTokens(rsp.data.access_token, rsp.data.refresh_token);
    }
}
