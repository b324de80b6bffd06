package com.gizwits.gizwifisdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.gizwits.gizwifisdk.log.SDKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Gizwits device SDK and its cloud (not served here; no devices on this host).
 * Onboarding stands for a purifier in pairing mode joining the given Wi-Fi: it reports its MAC (its
 * did comes from the cloud, so onboarding reports none), and binding adds it to the user's bound
 * list under its did. Settings (system properties): "gizwits.lan" = "true" makes new devices LAN
 * devices (else cloud devices), so both of the app's paths can run; "gizwits.cloud" = "unreachable"
 * stands for a network without a route to the cloud: cloud calls then get no answer. Callbacks
 * come on the main thread.
 */
public class GizWifiSDK {

    /** How long a device in pairing mode takes to join the Wi-Fi. */
    static final long JOIN_MILLIS = 1000;

    private static final GizWifiSDK INSTANCE = new GizWifiSDK();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Random random = new Random();
    private GizWifiSDKListener listener;
    /** The join of the device being onboarded, while it is pending. */
    private Runnable joining;
    /** Devices that joined the Wi-Fi: MAC to did. */
    private final Map<String, String> joined = new HashMap<>();
    /** Each user's bound devices. */
    private final Map<String, List<GizWifiDevice>> bound = new HashMap<>();

    public static GizWifiSDK sharedInstance() {
        return INSTANCE;
    }

    static void onMain(Runnable task) {
        MAIN.post(task);
    }

    /**
     * In this stub start only logs and no didNotifyEvent follows, unlike the Gizwits SDK, which
     * reports its start through that callback.
     */
    public void startWithAppID(Context context, String appId, String appSecret, List<String> specialProductKeys,
                               ConcurrentHashMap<String, String> cloudServiceInfo, boolean autoSetDeviceDomain) {
        SDKLog.d("start " + appId);
    }

    public void setLogLevel(int logLevel) {
        SDKLog.setLevel(logLevel);
    }

    public void setListener(GizWifiSDKListener listener) {
        this.listener = listener;
    }

    /**
     * In this stub timeout, mode and types are ignored and the join never times out; the Gizwits
     * SDK fails onboarding once timeout seconds pass.
     */
    public synchronized void setDeviceOnboarding(String ssid, String key, GizWifiConfigureMode mode, String softAPSSIDPrefix,
                                                 int timeout, List<GizWifiGAgentType> types) {
        if (joining != null && MAIN.hasCallbacks(joining)) {
            answer(new Runnable() {
                @Override
                public void run() {
                    listener.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING, null, null, null);
                }
            });
            return;
        }
        if (TextUtils.isEmpty(ssid)) {
            answer(new Runnable() {
                @Override
                public void run() {
                    listener.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_PARAM_INVALID, null, null, null);
                }
            });
            return;
        }
        final String mac = hex(12);
        final String did = hex(22);
        joining = new Runnable() {
            @Override
            public void run() {
                synchronized (GizWifiSDK.this) {
                    joined.put(mac, did);
                }
                if (listener != null) {
                    listener.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_SUCCESS, mac, null, null);
                }
            }
        };
        MAIN.postDelayed(joining, JOIN_MILLIS);
    }

    /**
     * Binds a device that joined the Wi-Fi, found by its MAC.
     */
    public void bindRemoteDevice(String uid, String token, String mac, String productKey, String productSecret) {
        String did;
        synchronized (this) {
            did = joined.get(mac);
        }
        bind(uid, token, did, mac, productKey);
    }

    /**
     * Binds a device by its did (a virtual device when nothing joined under it).
     */
    public void bindDevice(String uid, String token, String did, String passCode, String remark) {
        String mac = null;
        synchronized (this) {
            for (Map.Entry<String, String> entry : joined.entrySet()) {
                if (entry.getValue().equals(did)) {
                    mac = entry.getKey();
                }
            }
        }
        bind(uid, token, did, mac == null ? hex(12) : mac, null);
    }

    private synchronized void bind(String uid, String token, final String did, String mac, String productKey) {
        final GizWifiErrorCode result;
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            result = GizWifiErrorCode.GIZ_SDK_TOKEN_INVALID;
        } else if (TextUtils.isEmpty(did)) {
            result = GizWifiErrorCode.GIZ_SDK_DEVICE_DID_INVALID;
        } else {
            result = GizWifiErrorCode.GIZ_SDK_SUCCESS;
            List<GizWifiDevice> devices = devicesOf(uid);
            boolean known = false;
            for (GizWifiDevice device : devices) {
                known |= device.getDid().equals(did);
            }
            if (!known) {
                devices.add(new GizWifiDevice(did, mac, productKey, "AirFilter-" + mac.substring(mac.length() - 4),
                        "true".equals(System.getProperty("gizwits.lan"))));
            }
        }
        report(new Runnable() {
            @Override
            public void run() {
                listener.didBindDevice(result, did);
            }
        });
    }

    public synchronized void getBoundDevices(String uid, String token, List<String> productKeys) {
        final List<GizWifiDevice> found = new ArrayList<>();
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token)) {
            for (GizWifiDevice device : devicesOf(uid)) {
                if (productKeys == null || productKeys.isEmpty() || productKeys.contains(device.getProductKey())) {
                    found.add(device);
                }
            }
        }
        final GizWifiErrorCode result = TextUtils.isEmpty(token) ? GizWifiErrorCode.GIZ_SDK_TOKEN_INVALID : GizWifiErrorCode.GIZ_SDK_SUCCESS;
        report(new Runnable() {
            @Override
            public void run() {
                listener.didDiscovered(result, found);
            }
        });
    }

    /** The bound device with this did, as the purifier itself (its plug, its Wi-Fi). */
    public synchronized GizWifiDevice boundDevice(String did) {
        for (List<GizWifiDevice> devices : bound.values()) {
            for (GizWifiDevice device : devices) {
                if (device.getDid().equals(did)) {
                    return device;
                }
            }
        }
        return null;
    }

    private List<GizWifiDevice> devicesOf(String uid) {
        List<GizWifiDevice> devices = bound.get(uid);
        if (devices == null) {
            devices = new ArrayList<>();
            bound.put(uid, devices);
        }
        return devices;
    }

    /** A cloud call's answer; none comes when the cloud can't be reached. */
    private void report(final Runnable callback) {
        if (!"unreachable".equals(System.getProperty("gizwits.cloud"))) {
            answer(callback);
        }
    }

    private void answer(final Runnable callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    callback.run();
                }
            }
        });
    }

    private String hex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }
}
