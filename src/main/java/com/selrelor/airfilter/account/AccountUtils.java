/*
 * Reports login state from the user settings database: logged in only when both the stored uid and
 * the stored token are non-empty. It also checks whether a URL carries a need_login= parameter.
 */
package com.selrelor.airfilter.account;

import android.content.Context;
import android.text.TextUtils;

import com.selrelor.airfilter.storage.JmSettingConfig;
import com.selrelor.airfilter.storage.SettingManager;

public class AccountUtils {

    public static boolean isLoggedIn(Context context) {
        SettingManager settings = new SettingManager(context).useDatabase(JmSettingConfig.DB_NAME.USER);
        String uid = settings.getString("AIR_FILTER_SELRELOR_UID_KEY", "");
        String token = settings.getString("AIR_FILTER_GIZ_TOKEN_KEY", "");
        return !(TextUtils.isEmpty(uid) || TextUtils.isEmpty(token));
    }

    public static boolean hasNeedLoginParam(String url) {
        // The URL is lowercased first, so NEED_LOGIN= matches too; a null url throws.
        return url.toLowerCase().contains("need_login=");
    }
}
