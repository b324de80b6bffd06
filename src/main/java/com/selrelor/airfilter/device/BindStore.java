/*
 * Persists small strings used while binding devices: the last bound device code, two H5 page
 * strings, and a Wi-Fi password for each SSID. The last device goes through StorageFactory's SP
 * storage under a key prefixed with the current user id, so each user keeps their own value. The
 * other entries go through SettingManager under fixed keys shared by all users. The
 * SettingManager-backed getters return "" for a null context or a missing entry.
 */
package com.selrelor.airfilter.device;

import android.content.Context;
import android.text.TextUtils;

import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.storage.JmSettingConfig;
import com.selrelor.airfilter.storage.SettingManager;
import com.selrelor.airfilter.storage.factory.StorageFactory;

public class BindStore {

    private static final String KEY_LAST_DEVICE = "last_Device";

    private static final String KEY_BIND_DEVICE_H5_INDICATION = "KEY_BIND_DEVICE_H5_INDICATION";
    private static final String KEY_BIND_DEVICE_H5_FAILED = "KEY_BIND_DEVICE_H5_FAILED";
    private static final String KEY_WIFI_PASSWORD = "KEY_WIFI_PASSWORD_";

    public static String getLastDevice(Context context) {
        return StorageFactory.create(JmSettingConfig.StorageType.SP, context).getString(buildKey(KEY_LAST_DEVICE), "");
    }

    // Keys are scoped to the current user
    private static String buildKey(String key){
        // Example: uid "42" gives "42last_Device". By Java string concatenation, a null uid gives
        // "nulllast_Device".
        return AirHttpManager.getInstance().getUid()+key;
    }

    public static void saveLastDevice(Context context, String lastDevice) {
        // An empty code is ignored, so the previously saved device stays the last device instead
        // of being erased.
        if(!TextUtils.isEmpty(lastDevice)){
            StorageFactory.create(JmSettingConfig.StorageType.SP, context).putString(buildKey(KEY_LAST_DEVICE), lastDevice);
        }
    }

    public static void saveH5Indication(Context context, String h5Indication){
        if(context!=null){
            SettingManager settingManager = new SettingManager(context);
            settingManager.putString(KEY_BIND_DEVICE_H5_INDICATION, h5Indication);
        }
    }

    public static String getH5Indication(Context context){
        return context==null?"":new SettingManager(context).getString(KEY_BIND_DEVICE_H5_INDICATION, "");
    }

    public static void saveH5Failed(Context context, String h5Failed){
        if(context!=null){
            SettingManager settingManager = new SettingManager(context);
            settingManager.putString(KEY_BIND_DEVICE_H5_FAILED, h5Failed);
        }
    }

    public static String getH5Failed(Context context){
        return context==null?"":new SettingManager(context).getString(KEY_BIND_DEVICE_H5_FAILED, "");
    }

    /**
     * The Wi-Fi password last used with this SSID, kept for the next pairing.
     */
    public static void saveWifiPassword(Context context, String ssid, String password) {
        // The SSID is appended to the prefix, so each network gets its own entry. A null ssid
        // becomes the literal suffix "null".
        saveString(context, KEY_WIFI_PASSWORD + ssid, password);
    }

    public static String getWifiPassword(Context context, String ssid) {
        return getString(context, KEY_WIFI_PASSWORD + ssid);
    }

    public static void saveString(Context context, String key, String value){
        // Keys from the Wi-Fi methods always carry the prefix and are never empty, so this check
        // only matters for direct callers.
        if(context!=null&&!TextUtils.isEmpty(key)){
            SettingManager settingManager = new SettingManager(context);
            settingManager.putString(key, value);
        }
    }

    public static String getString(Context context, String key){
        return context!=null&&!TextUtils.isEmpty(key)?new SettingManager(context).getString(key, ""):"";
    }

}
