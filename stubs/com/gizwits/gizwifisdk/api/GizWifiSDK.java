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
 * Onboarding stands for a purifier in pairing mode joining the given Wi-Fi: it gets a MAC and a did,
 * and binding adds it to the user's bound list. Devices are cloud devices unless the system property
 * "gizwits.lan" is "true", so both of the app's paths can run. Callbacks come on the main thread.
 */
public class GizWifiSDK {

    /** How long a device in pairing mode takes to join the Wi-Fi. */
    static final long JOIN_MILLIS = 1000;

    private static final GizWifiSDK INSTANCE = new GizWifiSDK();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Random random = new Random();
    private GizWifiSDKListener listener;
    private boolean onboarding;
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

    public synchronized void setDeviceOnboarding(String ssid, String key, GizWifiConfigureMode mode, String softAPSSIDPrefix,
                                                 int timeout, List<GizWifiGAgentType> types) {
        if (onboarding) {
            report(new Runnable() {
                @Override
                public void run() {
                    listener.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING, null, null, null);
                }
            });
            return;
        }
        if (TextUtils.isEmpty(ssid)) {
            report(new Runnable() {
                @Override
                public void run() {
                    listener.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_PARAM_INVALID, null, null, null);
                }
            });
            return;
        }
        onboarding = true;
        final String mac = hex(12);
        final String did = hex(22);
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (GizWifiSDK.this) {
                    onboarding = false;
                    joined.put(mac, did);
                }
                if (listener != null) {
                    listener.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_SUCCESS, mac, did, null);
                }
            }
        }, JOIN_MILLIS);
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

    private List<GizWifiDevice> devicesOf(String uid) {
        List<GizWifiDevice> devices = bound.get(uid);
        if (devices == null) {
            devices = new ArrayList<>();
            bound.put(uid, devices);
        }
        return devices;
    }

    private void report(final Runnable callback) {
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
