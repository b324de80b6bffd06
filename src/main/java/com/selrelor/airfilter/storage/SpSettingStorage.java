/*
 * Keeps settings in a private SharedPreferences file, named after the user table at first. Values
 * keep their native types, unlike the text rows of the DB backend. Reading a key with a different
 * typed getter than the one used to write it makes SharedPreferences throw ClassCastException.
 * setName reopens a differently named file, and later calls use that file.
 */
package com.selrelor.airfilter.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selrelor.airfilter.storage.api.SettingStorage;

public class SpSettingStorage implements SettingStorage {

    private SharedPreferences preferences = null;
    private Context context;
    private String prefName = null;

    public SpSettingStorage(Context context) {
        // The context is kept because setName has to open another preferences file later.
        this.context = context.getApplicationContext();
        prefName = JmSettingConfig.DB_NAME.USER.getName();
        preferences = this.context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    @Override
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory copy at once and writes to disk in the background, so an
        // immediate read sees the new value.
        editor.apply();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    @Override
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    @Override
    public void setName(String name) {
        // An empty name is ignored, and the same name skips reopening the file.
        if (!TextUtils.isEmpty(name) && !TextUtils.equals(prefName, name)) {
            this.prefName = name;
            preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }
}
