package com.selrelor.airfilter.config;

import android.text.TextUtils;

import com.selrelor.airfilter.http.AirHttpManager;

/**
 * Loads the run's configuration at start, before any API call: the system property
 * airfilter.baseUrl, when set, points the API at that server instead of the environment's.
 */
public class ConfigLoader {

    public static final String KEY_BASE_URL = "airfilter.baseUrl";

    private static final ConfigLoader INSTANCE = new ConfigLoader();

    public static ConfigLoader getInstance() {
        return INSTANCE;
    }

    public void load() {
        String baseUrl = System.getProperty(KEY_BASE_URL);
        // An unset or empty property leaves the environment's base URL in place.
        if (!TextUtils.isEmpty(baseUrl)) {
            // Only requests made after this see the new URL.
            AirHttpManager.baseUrl = baseUrl;
        }
    }
}
