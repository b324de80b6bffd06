/*
 * Reads values from the application's manifest meta-data, with shortcuts for the Xiaomi push app
 * id and key. getMetaData returns "" for a null context, an empty name, an unknown package or a
 * missing entry. Other values are converted with toString, so numeric meta-data comes back as
 * text.
 */
package com.jm.android.jmpush.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class ManifestUtil {

    /**
     * 获取小米推送AppKey
     */
    public static String getMiAppKey(Context context) {
        return getMetaData(context, "MI_PUSH_APPKEY");
    }

    /**
     * 获取小米推送的AppId
     */
    public static String getMiAppId(Context context) {
        return getMetaData(context, "MI_PUSH_APPID");
    }

    public static String getMetaData(Context context, String metaName) {
        String metaData = "";
        if (context == null || TextUtils.isEmpty(metaName)) {
            return metaData;
        }
        Context appContext = context.getApplicationContext();
        String pkgName = context.getApplicationContext().getPackageName();
        try {
            ApplicationInfo info = appContext
                    .getPackageManager()
                    .getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none.
            if (info.metaData != null && info.metaData.get(metaName) != null) {
                metaData = info.metaData.get(metaName).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaData;
    }
}
