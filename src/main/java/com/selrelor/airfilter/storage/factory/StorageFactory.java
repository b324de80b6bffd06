/*
 * Maps a StorageType to a new storage instance. DB gives the content-provider backend, and SP or
 * any other value gives SharedPreferences. Each call builds a fresh object. A null type makes the
 * switch throw NullPointerException.
 */
package com.selrelor.airfilter.storage.factory;

import android.content.Context;

import com.selrelor.airfilter.storage.JmSettingConfig;
import com.selrelor.airfilter.storage.DbSettingStorage;
import com.selrelor.airfilter.storage.SpSettingStorage;
import com.selrelor.airfilter.storage.api.SettingStorage;

public class StorageFactory {
    public static SettingStorage create(JmSettingConfig.StorageType type, Context context) {
        SettingStorage result;

        switch (type) {
            case DB:
                result = new DbSettingStorage(context);
                break;
            case SP:
                result = new SpSettingStorage(context);
                break;
            default:
                result = new SpSettingStorage(context);
        }

        return result;
    }
}
