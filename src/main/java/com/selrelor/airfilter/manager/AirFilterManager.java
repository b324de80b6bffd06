/*
 * Connects the app to the Gizwits Wi-Fi SDK through one shared instance. It puts new devices on
 * the network and binds them, keeps the SDK's discovered device list, and maps the app's device
 * ids (jmDid) to SDK dids through didMap. It subscribes to the single current device, sends
 * commands either as a LAN write or through the cloud API with result polling, and polls display
 * parameters on an interval. Binding runs startOnboarding, didSetDeviceOnboarding, bindRetryTask,
 * bindRemoteDevice, didBindDevice, fetchBoundDevices and then didDiscovered, using remoteMac,
 * bindPending and the main-thread handler as shared state. Call init and registerSdkListener
 * first, and call updateDidMap before any jmDid lookup, since lookups return nothing without the
 * map.
 */
package com.selrelor.airfilter.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizUserInfo;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.api.GizWifiSSID;
import com.gizwits.gizwifisdk.enumration.GizEventType;
import com.gizwits.gizwifisdk.enumration.GizScheduleStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.device.GetCommandResultRsp;
import com.selrelor.airfilter.airapi.bean.device.GetDeviceShowParametersByDidRsp;
import com.selrelor.airfilter.airapi.bean.device.SendCommandRsp;
import com.selrelor.airfilter.airapi.bean.device.UpdateDeviceParamRsp;
import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.http.callback.ApiCallback;
import com.selrelor.airfilter.sdkconfig.SdkLogConfig;
import com.selrelor.airfilter.storage.SettingManager;
import com.selrelor.airfilter.common.AppContext;
import com.selrelor.airfilter.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责和机智云交互的管理类
 */
public class AirFilterManager {
    private static final String TAG = "AirFilterManager";
    /**
     * Built lazily by getInstance; release sets it back to null, so the next getInstance builds a
     * fresh instance with new listeners and empty state.
     */
    private static AirFilterManager sInstance;
    private BindCallback bindCallback;
    private DeviceCallback deviceCallback;
    /**
     * The one display-parameter polling task that counts as live; a ShowParamsRetry compares
     * itself to this field to decide whether it may reschedule itself.
     */
    private ShowParamsRetry retryTask;
    /**
     * App-side id of the device now shown; null until setCurrentDevice runs. Device callbacks
     * whose did does not map back to this id are ignored.
     */
    private String currentJmDid = null;
    //＝＝＝＝＝＝＝＝＝＝SDK 监听类＝＝＝＝＝＝＝＝＝＝＝＝＝＝
    private GizWifiSDKListener sdkListener = new GizWifiSDKListener() {
        @Override
        public void didNotifyEvent(GizEventType eventType, Object eventSource, GizWifiErrorCode eventID, String eventMessage) {
            Logger.d(TAG, "GizWifiSDKListener#didNotifyEvent()");
            super.didNotifyEvent(eventType, eventSource, eventID, eventMessage);
        }

        @Override
        public void didSetDeviceOnboarding(GizWifiErrorCode result, String mac, String did, String productKey) {
            Logger.d(TAG, "GizWifiSDKListener#didSetDeviceOnboarding()" + result + " productKey" + productKey + "  mac:" + mac + " did:" + did);
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                Logger.d(TAG, "GizWifiSDKListener#didSetDeviceOnboarding(): success");
                remoteMac = mac;
                if (!TextUtils.isEmpty(remoteMac)) {
                    //清空所有任务
                    handler.removeCallbacksAndMessages(null);
                    //添加绑定任务
                    if (TextUtils.isEmpty(did)) {
                        // With no did reported yet the bind waits 5000 ms; when a did is present
                        // it is posted to run on the next main-loop pass.
                        handler.postDelayed(bindRetryTask, 5000);
                    } else {
                        handler.post(bindRetryTask);
                    }
                } else {
                    String reason = "GizWifiSDKListener#bindRemoteDevice(): fail " + result + " mac is null";
                    notifyBindFailed(reason);
                }

            } else if (result == GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING) {
                // A configuration still in progress is only logged and is not reported as a
                // failure, so the running onboarding can still finish.
                Logger.d(TAG, "GizWifiSDKListener#didSetDeviceOnboarding(): " + result);
            } else {
                String reason = "GizWifiSDKListener#didSetDeviceOnboarding(): fail " + result;
                notifyBindFailed(reason);
            }
        }

        @Override
        public void didGetSSIDList(GizWifiErrorCode result, List<GizWifiSSID> ssidList) {
            Logger.d(TAG, "GizWifiSDKListener#didGetSSIDList()");
            super.didGetSSIDList(result, ssidList);
        }

        @Override
        public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
            Logger.d(TAG, "GizWifiSDKListener#didDiscovered()");
            super.didDiscovered(result, deviceList);
            if (deviceList != null) {
                devices.clear();
                devices.addAll(deviceList);
                if (AppContext.isDebug()) {
                    for (GizWifiDevice device : devices) {
                        Logger.d(TAG, "GizWifiSDKListener#didDiscovered()"
                                        + "...isLan:" + device.isLAN() + " did:" + device.getDid() + " Mac:" + device.getMacAddress()
                        );
                    }
                    Logger.d(TAG, "GizWifiSDKListener#didDiscovered() -- mDevicesList.size: " + devices.size());
                }
            }
            // The MAC match runs only while a bind is in progress. Because notifyBindSuccess and
            // notifyBindFailed clear remoteMac, later discoveries fall to the subscribe branch
            // even though bindPending stays set.
            if (bindPending && !TextUtils.isEmpty(remoteMac)) {
                GizWifiDevice matchedDevice = null;
                for (GizWifiDevice device : devices) {
                    if (TextUtils.equals(device.getMacAddress(), remoteMac)) {
                        matchedDevice = device;
                        Logger.d(TAG, "GizWifiSDKListener#didDiscovered()" + "...target mac is:" + remoteMac);
                        break;
                    }
                }
                if (matchedDevice != null) {
                    if (!TextUtils.isEmpty(matchedDevice.getDid())) {
                        // Online state goes to the bind callback as the string "1" or "0", not as
                        // a boolean.
                        String isOnline = (matchedDevice.isOnline()) ? "1" : "0";
                        notifyBindSuccess(matchedDevice.getMacAddress(), matchedDevice.getDid(), matchedDevice.getProductName(), isOnline);
                    } else {
                        // A matched device without a did ends neither in success nor failure here;
                        // the 90 s bind timeout from bindRemoteDevice is still queued and decides
                        // if no later discovery completes it.
                        subscribeCurrentDevice();
                    }
                } else {
                    String reason = "GizWifiSDKListener#didDiscovered(): mac not match; mac: " + remoteMac + "; " + "result: " + result;
                    notifyBindFailed(reason);
                }
            } else {
                subscribeCurrentDevice();
            }

        }

        @Override
        public void didUpdateProduct(GizWifiErrorCode result, String productKey, String productName) {
            Logger.d(TAG, "GizWifiSDKListener#didUpdateProduct()");
            super.didUpdateProduct(result, productKey, productName);
        }

        @Override
        public void didBindDevice(GizWifiErrorCode result, String did) {
            Logger.d(TAG, "GizWifiSDKListener#didBindDevice()" + "...result:" + result + " did:" + did);
            super.didBindDevice(result, did);
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                Logger.d(TAG, "GizWifiSDKListener#didBindDevice(): success");
                bindPending = true;
                //重新获取 bound Devices
                fetchBoundDevices();
            } else {
                String reason = "GizWifiSDKListener#didBindDevice(): fail " + result;
                notifyBindFailed(reason);
            }
        }

        @Override
        public void didUnbindDevice(GizWifiErrorCode result, String did) {
            Logger.d(TAG, "GizWifiSDKListener#didUnbindDevice()");
            super.didUnbindDevice(result, did);
        }

        @Override
        public void didGetCaptchaCode(GizWifiErrorCode result, String tag, String captchaId, String captchaImage) {
            Logger.d(TAG, "GizWifiSDKListener#didGetCaptchaCode()");
            super.didGetCaptchaCode(result, tag, captchaId, captchaImage);
        }

        @Override
        public void didRequestSendPhoneSMSCode(GizWifiErrorCode result, String token) {
            Logger.d(TAG, "GizWifiSDKListener#didRequestSendPhoneSMSCode()");
            super.didRequestSendPhoneSMSCode(result, token);
        }

        @Override
        public void didVerifyPhoneSMSCode(GizWifiErrorCode result) {
            Logger.d(TAG, "GizWifiSDKListener#didVerifyPhoneSMSCode()");
            super.didVerifyPhoneSMSCode(result);
        }

        @Override
        public void didRegisterUser(GizWifiErrorCode result, String uid, String token) {
            Logger.d(TAG, "GizWifiSDKListener#didRegisterUser()");
            super.didRegisterUser(result, uid, token);
        }

        @Override
        public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
            Logger.d(TAG, "GizWifiSDKListener#didUserLogin()");
            super.didUserLogin(result, uid, token);
        }

        @Override
        public void didChangeUserPassword(GizWifiErrorCode result) {
            Logger.d(TAG, "GizWifiSDKListener#didChangeUserPassword()");
            super.didChangeUserPassword(result);
        }

        @Override
        public void didChangeUserInfo(GizWifiErrorCode result) {
            Logger.d(TAG, "GizWifiSDKListener#didChangeUserInfo()");
            super.didChangeUserInfo(result);
        }

        @Override
        public void didTransAnonymousUser(GizWifiErrorCode result) {
            Logger.d(TAG, "GizWifiSDKListener#didTransAnonymousUser()");
            super.didTransAnonymousUser(result);
        }

        @Override
        public void didGetCurrentCloudService(GizWifiErrorCode result, ConcurrentHashMap<String, String> obj) {
            Logger.d(TAG, "GizWifiSDKListener#didGetCurrentCloudService()");
            super.didGetCurrentCloudService(result, obj);
        }

        @Override
        public void didGetUserInfo(GizWifiErrorCode result, GizUserInfo userInfo) {
            Logger.d(TAG, "GizWifiSDKListener#didGetUserInfo()");
            super.didGetUserInfo(result, userInfo);
        }

        @Override
        public void didDisableLAN(GizWifiErrorCode result) {
            Logger.d(TAG, "GizWifiSDKListener#didDisableLAN()");
            super.didDisableLAN(result);
        }

        @Override
        public void didChannelIDBind(GizWifiErrorCode result) {
            Logger.d(TAG, "GizWifiSDKListener#didChannelIDBind()");
            super.didChannelIDBind(result);
        }

        @Override
        public void didChannelIDUnBind(GizWifiErrorCode result) {
            Logger.d(TAG, "GizWifiSDKListener#didChannelIDUnBind()");
            super.didChannelIDUnBind(result);
        }

        @Override
        public void didGetSchedulerStatus(GizWifiErrorCode result, String did, String uid, GizScheduleStatus status, ConcurrentHashMap<String, Boolean> data) {
            Logger.d(TAG, "GizWifiSDKListener#didGetSchedulerStatus()");
            super.didGetSchedulerStatus(result, did, uid, status, data);
        }

        @Override
        public void didGetDevicesToSetServerInfo(GizWifiErrorCode result, List<ConcurrentHashMap<String, String>> deviceList) {
            Logger.d(TAG, "GizWifiSDKListener#didGetDevicesToSetServerInfo()");
            super.didGetDevicesToSetServerInfo(result, deviceList);
        }

        @Override
        public void didSetDeviceServerInfo(GizWifiErrorCode result, String macOrDid) {
            Logger.d(TAG, "GizWifiSDKListener#didSetDeviceServerInfo()");
            super.didSetDeviceServerInfo(result, macOrDid);
        }
    };
    /**
     * Set by setCurrentDevice and cleared on the first LAN data received afterwards, so each
     * device switch uploads the device's LAN parameters to the API once.
     */
    private boolean pendingSubscribeUpdate = false;
    /**
     * SDK 设备监听类
     */
    private GizWifiDeviceListener deviceListener = new GizWifiDeviceListener() {
        @Override
        public void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
            Logger.d(TAG, "GizWifiDeviceListener#didSetSubscribe()");
            super.didSetSubscribe(result, device, isSubscribed);
        }

        @Override
        public void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device,
                                       ConcurrentHashMap<String, String> hardwareInfo) {
            Logger.d(TAG, "GizWifiDeviceListener#didGetHardwareInfo()");
            super.didGetHardwareInfo(result, device, hardwareInfo);
        }

        @Override
        public void didExitProductionTesting(GizWifiErrorCode result, GizWifiDevice device) {
            Logger.d(TAG, "GizWifiDeviceListener#didExitProductionTesting()");
            super.didExitProductionTesting(result, device);
        }

        @Override
        public void didReceiveData(final GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap,
                                   final int sn) {
            // The device filter relies on findJmDidByDid returning "" for an unknown did, which
            // never equals a non-empty currentJmDid.
            super.didReceiveData(result, device, dataMap, sn);
            if (device != null && !TextUtils.isEmpty(currentJmDid)
                    && TextUtils.equals(findJmDidByDid(device.getDid()), currentJmDid)) {
                // The device the data came from, whatever is current when the tasks below run.
                final String fromJmDid = currentJmDid;
                String log = "jmDid: " + currentJmDid + ", sn: " + sn + ", result: " + result;
                Logger.d(TAG, "GizWifiDeviceListener#didReceiveData(), " + log);
                Map data = null;
                // Parameters are read only when the "data" entry is itself a Map; otherwise data
                // stays null, and the callbacks below get null and no upload happens.
                if (dataMap.get("data") instanceof Map) {
                    try {
                        data = (Map) dataMap.get("data");
                        if (AppContext.isDebug()) {
                            for (Map.Entry entry : (Set<Map.Entry>) data.entrySet()) {
                                Logger.d(TAG, "didReceiveData()... " + entry.getKey() + " ---> " + entry.getValue());
                            }
                        }
                    } catch (Exception e) {
                        // An exception while logging leaves data as already assigned, so the steps
                        // below still use it.
                        e.printStackTrace();
                        Logger.d(TAG, "didReceiveData 返回的数据有问题: " + dataMap);
                    }
                }
                // Callbacks here fire only for a LAN device; for a cloud device, command results
                // come from CommandPoller and parameters come from ShowParamsRetry.
                if (deviceCallback != null && isLanDevice(findJmDidByDid(device.getDid()))) {
                    final Map receivedData = data;
                    AppContext.post(new Runnable() {
                        @Override
                        public void run() {
                            // A positive sn with a registered callback is the reply to
                            // sendCommand, and is its last use. Anything else, such as a status
                            // push or a reply with no callback, goes to deviceCallback as a status
                            // result.
                            CommandCallback callback = commandCallbacks.get(sn, null);
                            // The entry for this sn is removed on every delivery, so a callback
                            // fires once. Example: sendCommand with commandSn 7 stores a callback
                            // at 7; a successful reply with sn 7 calls onCommandSuccess and drops
                            // it, and a later push with sn 0 goes to onCommandResult.
                            commandCallbacks.remove(sn);
                            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                                //sn 大于 0 时是指令的回执
                                if (sn > 0 && callback != null) {
                                    callback.onCommandSuccess();
                                } else {
                                    deviceCallback.onCommandResult(fromJmDid, receivedData);
                                }
                            } else if (sn > 0 && callback != null) {
                                callback.onCommandError("小循环命令执行失败");
                            } else {
                                deviceCallback.onCommandResult(fromJmDid, null);
                            }
                        }
                    });
                }
                //切换设备后把局域网收到的参数同步给 api 一次
                if (isLanDevice(currentJmDid) && pendingSubscribeUpdate && data != null) {
                    // Cleared before the request is sent, so a failed upload is not repeated until
                    // setCurrentDevice switches to another device.
                    pendingSubscribeUpdate = false;
                    JSONObject params = new JSONObject();
                    // Values are sent as strings, with Booleans mapped to "1" or "0". Example:
                    // {switch=true, speed=3} becomes {"switch":"1","speed":"3"}.
                    for (Map.Entry entry : (Set<Map.Entry>) data.entrySet()) {
                        try {
                            Object value = entry.getValue();
                            if (value instanceof Boolean) {
                                params.put((String) entry.getKey(), ((Boolean) value) ? "1" : "0");
                            } else {
                                params.put((String) entry.getKey(), entry.getValue().toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The request uses the current id at send time, while the listener reports
                    // with fromJmDid, the id captured when the data arrived.
                    AirApi.updateDeviceParam(currentJmDid, params.toString(), new ApiCallback<UpdateDeviceParamRsp>() {
                        @Override
                        public void onFailure(Call call, Exception error) {
                        }

                        @Override
                        public void onSuccess(Call call, UpdateDeviceParamRsp rsp) {
                            // Only a reply that says the parameters need updating triggers
                            // onParamsChanged; failures are ignored.
                            if (rsp.data != null && rsp.data.needUpdate && deviceCallback != null) {
                                deviceCallback.onParamsChanged(fromJmDid);
                            }
                        }
                    });
                }
            } else {
                Logger.w(TAG, "GizWifiDeviceListener#didReceiveData(),  not match cur device");
            }
        }

        @Override
        public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
            Logger.d(TAG, "GizWifiDeviceListener#didUpdateNetStatus()");
            super.didUpdateNetStatus(device, netStatus);
            if (device != null && !TextUtils.isEmpty(currentJmDid)
                    && TextUtils.equals(findJmDidByDid(device.getDid()), currentJmDid)) {
                if (deviceCallback != null && isLanDevice(currentJmDid)) {
                    deviceCallback.onNetStatusChanged(currentJmDid, isLanDevice(currentJmDid), device.isOnline());
                }
            } else {
                Logger.w(TAG, "GizWifiDeviceListener#didUpdateNetStatus(),  not match cur device");
            }
        }

        @Override
        public void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {
            Logger.d(TAG, "GizWifiDeviceListener#didSetCustomInfo()");
            super.didSetCustomInfo(result, device);
        }
    };
    //设备列表
    private static List<GizWifiDevice> devices = new ArrayList<>();
    /**
     * MAC of the device being bound; a non-empty value means a bind is in progress. The timeout
     * and retry tasks check it, and both notify methods reset it to "".
     */
    private String remoteMac = "";
    /**
     * Maps jmDid to SDK did. Filled only through updateDidMap and searched in both directions by
     * the find methods.
     */
    private Map<String, String> didMap = new HashMap<>();
    /**
     * Holds only the most recent poller, so release can remove just that one; an earlier poller
     * still queued is not reachable from here.
     */
    private CommandPoller commandPoller;
    /**
     * LAN command callbacks keyed by the sn passed to device.write; filled by sendCommand and
     * consumed in didReceiveData. Reusing an sn replaces the earlier callback.
     */
    private SparseArray<CommandCallback> commandCallbacks = new SparseArray<>();

    private AirFilterManager() {

    }

    /**
     * Double-checked lazy creation under the class lock.
     */
    public static AirFilterManager getInstance() {
        if (sInstance == null) {
            synchronized (AirFilterManager.class) {
                if (sInstance == null) {
                    sInstance = new AirFilterManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Starts the SDK with the app credentials and applies the log level from SdkLogConfig; other
     * SDK calls in this class go through the same shared SDK instance.
     */
    public void init(Context context) {
        GizWifiSDK.sharedInstance().startWithAppID(context, "YOUR_GIZWITS_APP_ID", "YOUR_GIZWITS_APP_SECRET", null, null, false);
        GizWifiSDK.sharedInstance().setLogLevel(SdkLogConfig.logLevel);
    }

    /**
     * SDK events such as onboarding, discovery and bind results reach sdkListener only after this
     * call.
     */
    public void registerSdkListener() {
        GizWifiSDK.sharedInstance().setListener(sdkListener);
    }

    /**
     * Starts AirLink configuration for HF modules with a 60-second timeout; the outcome arrives in
     * didSetDeviceOnboarding.
     */
    public void startOnboarding(String ssid, String key) {
        GizWifiConfigureMode mode = GizWifiConfigureMode.GizWifiAirLink;
        List<GizWifiGAgentType> types = new ArrayList<GizWifiGAgentType>();
        GizWifiGAgentType agentType = GizWifiGAgentType.GizGAgentHF;
        types.add(agentType);
        String log = "ssid: " + ssid + ", mode: " + mode + ", mType: " + agentType;
        Logger.i(TAG, "setDeviceOnBoarding(): " + log);
        GizWifiSDK.sharedInstance().setDeviceOnboarding(ssid, key, mode, null, 60, types);
    }

    /**
     * 获取绑定的机智云设备列表
     */
    public void fetchBoundDevices() {
        String uid = AirHttpManager.getInstance().getGizUid();
        String token = AirHttpManager.getInstance().getGizToken();
        List<String> productKeys = new ArrayList<>();
        //不指定产品类型
        GizWifiSDK.sharedInstance().getBoundDevices(uid, token, productKeys);
    }


    /**
     * A null argument keeps the current map; otherwise the whole map is replaced, so ids missing
     * from the new map stop resolving.
     */
    public void updateDidMap(Map<String, String> didMap) {
        if (didMap != null) {
            this.didMap.clear();
            this.didMap.putAll(didMap);
        }
    }

    /**
     * 设备订阅
     */
    public void setDeviceSubscribe(String jmDid, boolean subscribed) {
        Logger.d(TAG, "setSubscribe: jmDid - " + jmDid + "; subscribed - " + subscribed);
        GizWifiDevice device = findDeviceByJmDid(jmDid);
        if (device != null) {
            device.setSubscribe("YOUR_GIZWITS_APP_SECRET", subscribed);
            device.setListener(deviceListener);
        }
    }

    /**
     * 订阅当前的（登录设置成功的）设备
     */
    private void subscribeCurrentDevice() {
        for (GizWifiDevice device : devices) {
            if (TextUtils.equals(findJmDidByDid(device.getDid()), currentJmDid)) {
                setDeviceSubscribe(currentJmDid, true);
                break;
            }
        }
    }

    /**
     * 写入数据
     */
    public void writeDeviceData(String jmDid, String key, Object value, int sn) {
        GizWifiDevice device = findDeviceByJmDid(jmDid);
        if (device != null) {
            ConcurrentHashMap<String, Object> args = new ConcurrentHashMap<>();
            args.put(key, value);
            device.write(args, sn);
        }
    }

    /**
     * 发送指令
     */
    public void sendCommand(final String jmDid, String key, Object value, int commandSn, CommandCallback callback) {

        //check device availability
        if (!isDeviceAvailable(jmDid)) {
            if (callback != null) {
                callback.onCommandError("与 jmDid:" + jmDid + " 对应的机智云的 Device 不存在，可能是机智云的问题！");
            }
            if (deviceCallback != null) {
                deviceCallback.onDeviceMissing(jmDid);
            }
            return;
        }


        GizWifiDevice device = findDeviceByJmDid(jmDid);
        if (device == null) {
            if (callback != null) {
                callback.onCommandError("jmDid: " + jmDid + " 对应的设备未从机智云 sdk 获取到！");
            }
        } else if (device.getNetStatus() != GizWifiDeviceNetStatus.GizDeviceControlled) {
            if (callback != null) {
                callback.onCommandError("设备网络不可用!");
            }
        } else {
            if (isLanDevice(jmDid)) {
                // Registered before the write so that a reply arriving with this sn can find its
                // callback.
                commandCallbacks.put(commandSn, callback);
                //局域网
                writeDeviceData(jmDid, key, value, commandSn);
            } else {
                //外网
                sendCommandByApi(jmDid, key, value, callback);
            }
        }
    }

    /**
     * 发送指令，外网调用 api的模式
     */
    private void sendCommandByApi(final String jmDid, String key, Object value, final CommandCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put(key, value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AirApi.sendCommand(jmDid, param.toString(), new ApiCallback<SendCommandRsp>() {
            @Override
            public void onFailure(Call call, Exception error) {
                if (callback != null) {
                    callback.onCommandError("指令执行失败");
                }
            }

            @Override
            public void onSuccess(Call call, SendCommandRsp rsp) {
                SendCommandRsp.DataBean data = rsp.data;
                if (data != null && data.command_id != null && data.command_id.size() > 0) {
                    String commandId = data.command_id.get(0);
                    //开始轮询查询指令结果
                    commandPoller = new CommandPoller(commandId, callback);
                    AppContext.post(commandPoller);
                } else {
                    if (callback != null) {
                        callback.onCommandError("指令执行后未正常返回指令 id");
                    }
                }
            }
        });
    }

    /**
     * 绑定指定 mac 地址的机智云设备
     */
    private void bindRemoteDevice(String mac) {
        Logger.i(TAG, "bindRemoteDevice()..." + "mac:" + mac);
        String uid = AirHttpManager.getInstance().getGizUid();
        String token = AirHttpManager.getInstance().getGizToken();
        SettingManager settingManager = new SettingManager(AppContext.getContext());
        String productKey = settingManager.getString("SearchDeviceActivity_EXTRA_PRODUCT_KEY", "");
        String productSecret = settingManager.getString("SearchDeviceActivity_EXTRA_PRODUCT_SECRET", "");
        if (TextUtils.isEmpty(token)) {
            String reason = "GizWifiSDKListener#bindRemoteDevice(): fail token is empty";
            notifyBindFailed(reason);
        } else {
            Logger.i(TAG, "bindRemoteDevice()..." +
                            "mac:" + mac +
                            " uid:" + uid +
                            " mac:" + mac
            );
            GizWifiSDK.sharedInstance().bindRemoteDevice(uid, token, mac, productKey, productSecret);
            //开启超时任务 90 秒
            handler.removeCallbacks(bindTimeoutTask);
            handler.postDelayed(bindTimeoutTask, 90 * 1000);
        }
    }


    /**
     * 通知绑定失败
     */
    private void notifyBindFailed(String reason) {
        handler.removeCallbacksAndMessages(null);
        remoteMac = "";
        if (bindCallback != null) {
            bindCallback.onBindFailed(reason);
        }
    }

    /**
     * 通知绑定成功
     */
    private void notifyBindSuccess(String mac, String did, String productName, String isOnline) {
        handler.removeCallbacksAndMessages(null);
        remoteMac = "";
        if (bindCallback != null) {
            bindCallback.onBindSuccess(mac, did, productName, isOnline);
        }
    }

    /**
     * 取消还未执行的展示参数查询任务
     */
    public void cancelShowParamsRetry() {
        if (retryTask != null) {
            AppContext.removeCallbacks(retryTask);
        }
    }

    /**
     * 如果是当前设备，立即执行一次展示参数查询
     */
    public void refreshShowParams(String jmDid) {
        if (TextUtils.equals(currentJmDid, jmDid) && retryTask != null) {
            cancelShowParamsRetry();
            AppContext.post(retryTask);
        }
    }

    /**
     * 开始按间隔轮询展示参数
     */
    public void startShowParamsRetry(String jmDid, int intervalSeconds) {
        if (!TextUtils.isEmpty(jmDid) && intervalSeconds > 0) {
            cancelShowParamsRetry();
            // The task keeps the deviceCallback set at this moment; a later setDeviceCallback does
            // not reach it.
            retryTask = new ShowParamsRetry(jmDid, intervalSeconds, deviceCallback);
            AppContext.postDelayed(retryTask, intervalSeconds * 1000L);
        }
    }

    /**
     * 切换当前设备：取消旧设备的订阅并订阅新设备
     */
    public void setCurrentDevice(String jmDid) {
        if (!TextUtils.equals(currentJmDid, jmDid)) {
            if (!TextUtils.isEmpty(currentJmDid)) {
                setDeviceSubscribe(currentJmDid, false);
            }
            currentJmDid = jmDid;
            setDeviceSubscribe(currentJmDid, true);
            pendingSubscribeUpdate = true;
        }
    }

    /**
     * False for an empty id or an unresolved device. In debug builds a missing device also shows a
     * toast.
     */
    public boolean isDeviceAvailable(String jmDid) {
        boolean available = false;
        if (!TextUtils.isEmpty(jmDid)) {
            if (findDeviceByJmDid(jmDid) == null) {
                String reason = "jmDid " + jmDid + " 对应的设备不存在，可能是未从 sdk 中正确获取到！";
                Logger.d(TAG, reason);
                if (AppContext.isDebug()) {
                    Toast.makeText(AppContext.getContext(), reason, Toast.LENGTH_SHORT).show();
                }
            } else {
                available = true;
            }
        }
        return available;
    }

    /**
     * 设备是否在局域网中（强制走 api 时总是 false）
     */
    public boolean isLanDevice(String jmDid) {
        boolean isLan = false;
        if (!isForceApi()) {
            GizWifiDevice device = findDeviceByJmDid(jmDid);
            if (device != null) {
                isLan = device.isLAN();
            }
        }
        return isLan;
    }

    /**
     * Read from settings on each call, so changing the setting takes effect on the next check.
     */
    public boolean isForceApi() {
        return new SettingManager(AppContext.getContext())
                .getBoolean("DevelopActivity_KEY_FORCE_API", false);
    }

    /**
     * Resolves in two steps, jmDid to did through didMap and then did to device in the cached
     * list. Returns null if either step fails.
     */
    private GizWifiDevice findDeviceByJmDid(String jmDid) {
        if (TextUtils.isEmpty(jmDid)) {
            return null;
        }
        if (didMap.containsKey(jmDid)) {
            String did = didMap.get(jmDid);
            for (GizWifiDevice device : devices) {
                if (TextUtils.equals(device.getDid(), did)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Reverse lookup by scanning map values. If two jmDids share a did, HashMap iteration order
     * decides which one is returned.
     */
    private String findJmDidByDid(String did) {
        if (!TextUtils.isEmpty(did)) {
            for (Map.Entry<String, String> entry : didMap.entrySet()) {
                if (TextUtils.equals(entry.getValue(), did)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * Binds a known MAC directly; the result comes to didBindDevice just as it does for the
     * onboarding bind.
     */
    public void bindDevice(String mac, String productKey, String productSecret) {
        String uid = AirHttpManager.getInstance().getGizUid();
        String token = AirHttpManager.getInstance().getGizToken();
        GizWifiSDK.sharedInstance().bindDevice(uid, token, mac, productKey, productSecret);
    }

    /**
     * Main-looper handler that runs only the bind timeout and retry tasks;
     * removeCallbacksAndMessages(null) in the notify methods clears all of them together.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 轮询查询指令执行结果，直到成功、失败或达到最大次数为止
     */
    private class CommandPoller implements Runnable {
        private int retryCount = 0;
        private JSONArray commandIds;
        private CommandCallback callback;

        /**
         * An empty id leaves commandIds null, so run does nothing and the callback never fires.
         */
        public CommandPoller(String commandId, CommandCallback callback) {
            if (!TextUtils.isEmpty(commandId) && !TextUtils.isEmpty(commandId)) {
                this.commandIds = new JSONArray();
                this.commandIds.put(commandId);
            }
            this.callback = callback;
        }

        @Override
        public void run() {
            if (commandIds != null) {
                AirApi.getCommandResult(commandIds.toString(), new ApiCallback<GetCommandResultRsp>() {
                    @Override
                    public void onFailure(Call call, Exception error) {
                        reportError("查询接口执行失败" + error);
                    }

                    @Override
                    public void onSuccess(Call call, GetCommandResultRsp rsp) {
                        if (rsp.data != null && rsp.data.size() > 0) {
                            // Only the first entry of the reply is checked, matching the single id
                            // sent.
                            GetCommandResultRsp.DataBean commandInfo = rsp.data.get(0);
                            if (commandInfo != null) {
                                //执行失败
                                if (TextUtils.equals(commandInfo.run_status, "fail")) {
                                    reportError("Api 返回中查询到指令执行失败");
                                } else if (TextUtils.equals(commandInfo.run_status, "success")) {
                                    reportSuccess();
                                } else {
                                    retryCount++;
                                    if (retryCount < 15) {
                                        AppContext.postDelayed(CommandPoller.this, 500L);
                                        Logger.d(TAG, "重试查询指令执行结果操作，指令 id: " + commandIds + " count:" + retryCount);
                                    } else {
                                        reportError("Api 查询达到最大次数: 15");
                                    }
                                }
                            } else {
                                reportError("Api 返回数据结构有问题，data 下子节点为空");
                            }
                        } else {
                            reportError("Api 返回数据结构有问题，data 为空");
                        }
                    }
                });
            }
        }

        private void reportError(String reason) {
            if (callback != null) {
                callback.onCommandError("" + reason);
            }
            if (commandIds != null) {
                Logger.d(TAG, "Send Command: " + "command id " + commandIds + "; " + reason);
            }
        }

        private void reportSuccess() {
            if (callback != null) {
                callback.onCommandSuccess();
            }
        }
    }

    /**
     * Runs 90 s after bindRemoteDevice; it fails the bind only if remoteMac is still set, i.e. no
     * result has come in.
     */
    private Runnable bindTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(remoteMac)) {
                notifyBindFailed("bindRemoteDevice()...time out");
            }
        }
    };
    /**
     * Set by a successful didBindDevice and cleared when bindRetryTask starts a new bind; it tells
     * didDiscovered to match remoteMac.
     */
    private boolean bindPending = false;
    /**
     * Posted by didSetDeviceOnboarding; it does nothing if the bind already ended and remoteMac
     * was cleared.
     */
    private Runnable bindRetryTask = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(remoteMac)) {
                bindPending = false;
                //重新尝试绑定
                bindRemoteDevice(remoteMac);
            }
        }
    };


    /**
     * Removes the live parameter poll and the latest command poller, drops the listener fields and
     * the singleton, so the next getInstance starts over.
     */
    public void release() {
        if (retryTask != null) {
            AppContext.removeCallbacks(retryTask);
        }
        if (commandPoller != null) {
            AppContext.removeCallbacks(commandPoller);
        }
        sdkListener = null;
        deviceListener = null;

        sInstance = null;
    }

    /**
     * Self-rescheduling poll. For a LAN device it asks the SDK for status, and the data comes back
     * through didReceiveData. For a cloud device it fetches parameters from the API, hands them to
     * the callback and may adopt the server's interval.
     */
    public class ShowParamsRetry implements Runnable {
        private DeviceCallback callback;
        private String jmDid;
        //间隔轮询的时间
        private int intervalSeconds;

        public ShowParamsRetry(String jmDid, int retryDuration, DeviceCallback callback) {
            this.jmDid = jmDid;
            this.intervalSeconds = retryDuration;
            this.callback = callback;
        }

        @Override
        public void run() {
            //轮询任务拆分成两部分: 局域网-》查询状态；外网-》查询 OpenApi
            if (isLanDevice(jmDid)) {
                queryLocalStatus();
            } else {
                queryCloudParams();
            }
        }

        /**
         * 通过 sdk 查询状态
         */
        private void queryLocalStatus() {
            // If the device cannot be resolved, nothing is rescheduled and the polling stops.
            GizWifiDevice device = findDeviceByJmDid(jmDid);
            if (device != null) {
                device.getDeviceStatus(null);
                Logger.d(TAG, "small retry...");
                //重试
                scheduleNextRetry();
            }
        }

        /**
         * 通过 api 查询参数, 根据接口返回的结果修改 intervalSeconds
         */
        private void queryCloudParams() {
            AirApi.getDeviceShowParametersByDid(jmDid, new ApiCallback<GetDeviceShowParametersByDidRsp>() {
                @Override
                public void onFailure(Call call, Exception error) {
                    Logger.d(TAG, "big retry...fail..." + jmDid);
                    if (callback != null) {
                        // A failed request still reaches the callback, as a null response, and
                        // polling continues at the current interval.
                        callback.onShowParamsResult(jmDid, (GetDeviceShowParametersByDidRsp) null);
                    }
                    scheduleNextRetry();
                }

                @Override
                public void onSuccess(Call call, GetDeviceShowParametersByDidRsp rsp) {
                    Logger.d(TAG, "big retry...success..." + jmDid);
                    if (callback != null) {
                        callback.onShowParamsResult(jmDid, rsp);
                    }
                    //pull_time 单位是秒
                    if (rsp.data != null && rsp.data.pull_time > 0) {
                        // Example: pull_time 60 makes the next query run 60000 ms later; zero or a
                        // negative value keeps the previous interval.
                        intervalSeconds = rsp.data.pull_time;
                    }
                    scheduleNextRetry();
                }
            });
        }

        /**
         * 添加下一次查询的任务
         */
        private void scheduleNextRetry() {
            // A task that a newer one has replaced stops here, and leaves the newer one queued.
            if (retryTask != this) {
                return;
            }
            //开始下一次查询任务相关的逻辑
            //清空之前未执行的任务
            cancelShowParamsRetry();
            Logger.d(TAG, "retry get show params..." + "jmDid:" + jmDid + " interval:" + intervalSeconds);
            if (!TextUtils.isEmpty(jmDid) && intervalSeconds > 0) {
                Logger.d(TAG, "retry get show params..." + "mIntervalSeconds:" + intervalSeconds);
                //post delay task
                AppContext.postDelayed(this, intervalSeconds * 1000L);
            }
        }
    }

    /**
     * When no callback is set, bind results are dropped after the handler tasks and remoteMac are
     * cleared.
     */
    public void setBindCallback(BindCallback bindCallback) {
        this.bindCallback = bindCallback;
    }

    /**
     * Read when each event fires, except by ShowParamsRetry, which keeps the callback it was built
     * with.
     */
    public void setDeviceCallback(DeviceCallback deviceCallback) {
        this.deviceCallback = deviceCallback;
    }

    /**
     * Receives the final result of a bind; isOnline is "1" or "0".
     */
    public interface BindCallback {
        void onBindFailed(String reason);

        void onBindSuccess(String mac, String did, String productName, String isOnline);

    }

    /**
     * A LAN command reports only if a reply with the same sn arrives; a cloud command reports
     * after polling ends or fails.
     */
    public interface CommandCallback {
        void onCommandSuccess();

        void onCommandError(String reason);
    }

    /**
     * Events for the current device: a device missing at send time, cloud parameter results, LAN
     * net status, LAN data or command results, and a server request to reload parameters.
     */
    public interface DeviceCallback {
        public void onDeviceMissing(String jmDid);

        public void onShowParamsResult(String jmDid, GetDeviceShowParametersByDidRsp rsp);

        public void onNetStatusChanged(String jmDid, boolean isLan, boolean isOnline);

        public void onCommandResult(String jmDid, Map map);

        public void onParamsChanged(String jmDid);
    }
}
