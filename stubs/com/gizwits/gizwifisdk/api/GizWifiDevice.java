package com.gizwits.gizwifisdk.api;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Gizwits device SDK's device (no purifier here): it keeps its attribute values
 * in memory and reports them with its "offline" flag. Subscribing makes an online device controlled; a LAN device applies what is written
 * and answers with the same sn and its data, as the device would. Callbacks come on the main
 * thread.
 */
public class GizWifiDevice {

    private final String did;
    private final String macAddress;
    private final String productKey;
    private final String productName;
    private final boolean lan;
    private boolean online = true;
    private boolean subscribed;
    private GizWifiDeviceListener listener;
    private final Map<String, Object> data = new ConcurrentHashMap<>();

    GizWifiDevice(String did, String macAddress, String productKey, String productName, boolean lan) {
        this.did = did;
        this.macAddress = macAddress;
        this.productKey = productKey;
        this.productName = productName;
        this.lan = lan;
    }

    public String getDid() {
        return did;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getProductName() {
        return productName;
    }

    public boolean isLAN() {
        return lan;
    }

    public boolean isOnline() {
        return online;
    }

    public GizWifiDeviceNetStatus getNetStatus() {
        if (!online) {
            return GizWifiDeviceNetStatus.GizDeviceOffline;
        }
        return subscribed ? GizWifiDeviceNetStatus.GizDeviceControlled : GizWifiDeviceNetStatus.GizDeviceOnline;
    }

    public void setListener(GizWifiDeviceListener listener) {
        this.listener = listener;
    }

    public void setSubscribe(String productSecret, final boolean subscribe) {
        subscribed = subscribe;
        GizWifiSDK.onMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didSetSubscribe(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiDevice.this, subscribe);
                    listener.didUpdateNetStatus(GizWifiDevice.this, getNetStatus());
                }
            }
        });
    }

    /**
     * The device goes on or off line (its power cable, its Wi-Fi), and says so to its listener.
     */
    public void setOnline(boolean online) {
        this.online = online;
        GizWifiSDK.onMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didUpdateNetStatus(GizWifiDevice.this, getNetStatus());
                }
            }
        });
    }

    /**
     * A controlled device applies the values and answers with its data; any other fails.
     */
    public void write(Map<String, Object> values, int sn) {
        boolean controlled = getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled;
        if (controlled) {
            data.putAll(values);
        }
        report(controlled ? GizWifiErrorCode.GIZ_SDK_SUCCESS : GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_SUBSCRIBED, sn);
    }

    /**
     * In this stub attrs is ignored and every attribute comes back with sn 0, unlike the Gizwits
     * SDK, which queries only the attributes named.
     */
    public void getDeviceStatus(java.util.List<String> attrs) {
        report(GizWifiErrorCode.GIZ_SDK_SUCCESS, 0);
    }

    private void report(final GizWifiErrorCode result, final int sn) {
        final ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<>(data);
        attributes.put("offline", !online);
        dataMap.put("data", attributes);
        GizWifiSDK.onMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didReceiveData(result, GizWifiDevice.this, dataMap, sn);
                }
            }
        });
    }
}
