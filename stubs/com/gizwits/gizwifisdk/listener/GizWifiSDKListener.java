package com.gizwits.gizwifisdk.listener;

import com.gizwits.gizwifisdk.api.GizUserInfo;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSSID;
import com.gizwits.gizwifisdk.enumration.GizEventType;
import com.gizwits.gizwifisdk.enumration.GizScheduleStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Gizwits device SDK's listener: every callback does nothing unless overridden.
 */
public abstract class GizWifiSDKListener {
    public void didNotifyEvent(GizEventType eventType, Object eventSource, GizWifiErrorCode eventID, String eventMessage) {
    }

    public void didSetDeviceOnboarding(GizWifiErrorCode result, String mac, String did, String productKey) {
    }

    public void didGetSSIDList(GizWifiErrorCode result, List<GizWifiSSID> ssidList) {
    }

    public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
    }

    public void didUpdateProduct(GizWifiErrorCode result, String productKey, String productName) {
    }

    public void didBindDevice(GizWifiErrorCode result, String did) {
    }

    public void didUnbindDevice(GizWifiErrorCode result, String did) {
    }

    public void didGetCaptchaCode(GizWifiErrorCode result, String tag, String captchaId, String captchaImage) {
    }

    public void didRequestSendPhoneSMSCode(GizWifiErrorCode result, String token) {
    }

    public void didVerifyPhoneSMSCode(GizWifiErrorCode result) {
    }

    public void didRegisterUser(GizWifiErrorCode result, String uid, String token) {
    }

    public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
    }

    public void didChangeUserPassword(GizWifiErrorCode result) {
    }

    public void didChangeUserInfo(GizWifiErrorCode result) {
    }

    public void didTransAnonymousUser(GizWifiErrorCode result) {
    }

    public void didGetCurrentCloudService(GizWifiErrorCode result, ConcurrentHashMap<String, String> obj) {
    }

    public void didGetUserInfo(GizWifiErrorCode result, GizUserInfo userInfo) {
    }

    public void didDisableLAN(GizWifiErrorCode result) {
    }

    public void didChannelIDBind(GizWifiErrorCode result) {
    }

    public void didChannelIDUnBind(GizWifiErrorCode result) {
    }

    public void didGetSchedulerStatus(GizWifiErrorCode result, String did, String uid, GizScheduleStatus status, ConcurrentHashMap<String, Boolean> data) {
    }

    public void didGetDevicesToSetServerInfo(GizWifiErrorCode result, List<ConcurrentHashMap<String, String>> deviceList) {
    }

    public void didSetDeviceServerInfo(GizWifiErrorCode result, String macOrDid) {
    }
}
