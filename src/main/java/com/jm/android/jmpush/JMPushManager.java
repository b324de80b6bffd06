/*
 * Picks one of four vendor push channels by numeric type, shuts down the others, and starts the
 * chosen one on the main thread after a delay. register2 stores the application context and type,
 * calls stopPushExcept, then posts startPush. startPush registers with that vendor's SDK and then
 * initializes PushKeyStore with the solid flag. appContext must be set by init or register2 before
 * getRegId returns anything but "". init separately sets up and registers the Aliyun cloud push
 * service, whatever type is chosen.
 */
package com.jm.android.jmpush;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.igexin.sdk.PushManager;
import com.jm.android.jmpush.cache.PushKeyStore;
import com.jm.android.jmpush.util.AliPushUtil;
import com.jm.android.jmpush.util.LogUtil;
import com.jm.android.jmpush.util.MainHandler;
import com.jm.android.jmpush.util.ManifestUtil;
import com.jm.android.jmpush.receiver.JMGetuiReceiver;
import com.jm.android.jmpush.service.JMGetuiService;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

/**
 * Implements the Huawei client callback interfaces so it can be passed to the client builder
 * below.
 */
public class JMPushManager implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener {
    private static final String TAG = JMPushManager.class.getSimpleName();

    private boolean debugMode = false;
    private Context appContext = null;

    // 101 = Xiaomi, 102 = Getui, 103 = Huawei, 104 = Aliyun
    private int pushType = -1;

    private HuaweiApiClient huaweiApiClient = null;

    /**
     * Stays "" until setHuaweiRegId is called, so getRegId(103) returns "" before the first token
     * arrives.
     */
    private String huaweiRegId = "";

    /**
     * Passed to enableReceiveNormalMsg on each Huawei start; nothing in this class changes it from
     * true.
     */
    private boolean enabled = true;

    /**
     * The instance is created when SingletonHolder is first loaded on the first call, and JVM
     * class initialization runs that creation once.
     */
    public static JMPushManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static JMPushManager INSTANCE = new JMPushManager();
    }

    public boolean isXiaomiPush() {
        return pushType == 101;
    }

    /**
     * True only when a running process has both this pid and a name equal to the package name, so
     * a secondary process such as "<package>:push" gets false. startPush uses this to register
     * Xiaomi and Huawei only from the main process.
     */
    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) this.appContext.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = this.appContext.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null context is ignored. Keeping the application context means the long-lived singleton
     * holds no Activity; the register outcome is only logged.
     */
    public void init(Context context) {
        if (context == null)
            return;

        try {
            appContext = context.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PushServiceFactory.init(context);
        PushServiceFactory.getCloudPushService().register(appContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.e("TAG", "onSuccess:s:" + response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.e("TAG", "onFailed:s:" + errorCode + ",s1:" + errorMessage);
            }
        });
    }

    /**
     * The stop runs at once, but the start is posted 4000 ms later on the main looper. startPush
     * reads the pushType field when it runs, so two calls within the delay, e.g. with 101 then
     * 102, both start 102; solid is captured per call.
     */
    public void register2(Context context,
                          boolean debugMode,
                          int pushType, final Boolean solid)
            throws JMPushException {
        if (context == null)
            return;

        try {
            // If getApplicationContext throws, appContext keeps its previous value, and
            // stopPushExcept returns early when that is null.
            appContext = context.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 先停止前一个push,防止多push类型push同时存在
        stopPushExcept(pushType);
        this.pushType = pushType;
        this.debugMode = debugMode;
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                startPush(solid);
            }
        }, 4000);
    }

    /**
     * Expects solid to be non-null, since it is unboxed for PushKeyStore.init. A type outside 101
     * to 104 starts no channel but still initializes the key store.
     */
    private void startPush(Boolean solid) {
        if (pushType == 102) {
            // 启动个推service
            Log.i("lll", "init getui service");
            // Getui is started with JMGetuiService, then JMGetuiReceiver is registered as its
            // intent service.
            PushManager.getInstance().initialize(appContext, JMGetuiService.class);
            // 注册service
            PushManager.getInstance().registerPushIntentService(appContext, JMGetuiReceiver.class);
        } else if (pushType == 101) {

            if (isMainProcess()) {
                // Both values come from manifest meta-data and are "" when absent.
                String miPushAppId = ManifestUtil.getMiAppId(appContext);
                String miPushAppKey = ManifestUtil.getMiAppKey(appContext);
                MiPushClient.registerPush(appContext, miPushAppId, miPushAppKey);
            }
        } else if (pushType == 103) {
            if (isMainProcess()) {
                // The client is built once and reused; later starts only reconnect it when
                // isConnected() reports false.
                if (huaweiApiClient == null) {
                    huaweiApiClient = new HuaweiApiClient.Builder(appContext)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                }

                // stopPushExcept disconnects a connected Huawei client even when the new type is
                // 103, so this reconnect runs on every Huawei start.
                if (!huaweiApiClient.isConnected()) {
                    huaweiApiClient.connect();
                }

                HuaweiPush.HuaweiPushApi.enableReceiveNormalMsg(huaweiApiClient, enabled);
            }
        } else if (pushType == 104) {
            Log.i("lll", "ali start service");
            AliPushUtil.turnOnPush(appContext);
        }
        // Runs for every type after the channel starts, storing the solid flag and reloading
        // persisted message keys.
        PushKeyStore.getInstance().init(appContext, solid);
    }

    /**
     * Connection results are not acted on; the client is only connected and disconnected elsewhere
     * in this class.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Stops every channel except the given type, with each vendor in its own try so one failing
     * SDK call does not skip the rest. Nothing is stopped while appContext is null.
     */
    private void stopPushExcept(int pushType) {
        if (appContext == null) {
            return;
        }

        try {
            if (pushType != 102) {
                PushManager.getInstance().stopService(appContext);
                Log.i(TAG, "stopAllPush()...getui success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log("stop g push------", e, "stop exception");
        }

        try {
            if (pushType != 101) {
                MiPushClient.unregisterPush(appContext);
                Log.i(TAG, "stopAllPush()...mipush success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log("stop mi push------", e, "stop exception");
        }

        try {
            if (huaweiApiClient != null && huaweiApiClient.isConnected()) {
                huaweiApiClient.disconnect();
                Log.i(TAG, "stopAllPush()...huawei success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log("stop huawei push------", e, "stop exception");
        }

        try {
            if (pushType != 104) {
                AliPushUtil.turnOffPush(appContext);
                Log.i(TAG, "stopAllPush()...alipush success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log("stop ali push------", e, "stop exception");
        }
    }

    /** The Huawei token, as JMHuaweiReceiver receives it. */
    public void setHuaweiRegId(String huaweiRegId) {
        this.huaweiRegId = huaweiRegId;
    }

    /**
     * Returns "" for unknown types or before a context is set. The 103 value is the last token
     * that JMHuaweiReceiver received.
     */
    public String getRegId(int pushType) {
        String regId = "";
        if (appContext == null)
            return regId;

        // Each case asks that vendor's SDK at call time, except 103, which reads the cached field.
        switch (pushType) {
            case 101: {
                regId = MiPushClient.getRegId(appContext);
                break;
            }

            case 102: {
                regId = PushManager.getInstance().getClientid(appContext);
                break;
            }

            case 103: {
                regId = this.huaweiRegId;
                break;
            }

            case 104: {
                regId = PushServiceFactory.getCloudPushService().getDeviceId();
                break;
            }

            default:
                break;
        }
        return regId;
    }
}
