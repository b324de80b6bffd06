package com.selrelor.airfilter.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The id this installation sends as device_id, and the state of the Wi-Fi it is on.
 */
public class DeviceIdUtil {

    private static final String PREFS = "device_id";

    /**
     * The system's Android id, else an id made once and kept in the app's preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android id can be null or empty; only then is a stored id used.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("id", null);
        if (id == null) {
            // This gives 32 hex characters: a random UUID without its four hyphens.
            id = UUID.randomUUID().toString().replace("-", "");
            // apply() updates the in-memory preferences at once. With the method synchronized, two
            // callers can't make two different ids.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("id", id).apply();
        }
        return id;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only a connected Wi-Fi counts; mobile data, or a network still connecting, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The SSID of the current Wi-Fi without its quotes, or "" when there is none.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // The length check keeps a lone quote character from being cut to nothing.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
