/*
 * Forwards each typed get and put to one storage object, built by StorageFactory from the
 * configured default type. useDatabase retargets that same object to another table or file for
 * every later call. It returns this, so it can be chained before a get or put.
 */
package com.selrelor.airfilter.storage;

import android.content.Context;

import com.selrelor.airfilter.storage.api.SettingStorage;
import com.selrelor.airfilter.storage.factory.StorageFactory;

/**
 * Reads and writes settings through the storage chosen by JmSettingConfig.
 */
public class SettingManager {
    private SettingStorage storage;

    public SettingManager(Context context) {
        // Each manager gets its own storage instance, so retargeting one manager does not affect
        // others.
        this.storage = StorageFactory.create(JmSettingConfig.defaultStorageType, context);
    }

    public void putString(String key, String value) {
        storage.putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        storage.putBoolean(key, value);
    }

    public void putLong(String key, long value) {
        storage.putLong(key, value);
    }

    public String getString(String key, String def) {
        return storage.getString(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return storage.getBoolean(key, def);
    }

    public long getLong(String key, long def) {
        return storage.getLong(key, def);
    }

    /**
     * 用多数据库表时使用，可以输入你创建settings对应的dbNaem的索引。而不用管是什么类型的DB
     */
    public SettingManager useDatabase(JmSettingConfig.DB_NAME dbName) {
        // The DB backend needs the full content URI, while the SharedPreferences backend needs a
        // file name. Any other storage type is left unchanged.
        if (storage instanceof DbSettingStorage) {
            storage.setName(JmSettingConfig.uriMap.get(dbName).toString());
        } else if (storage instanceof SpSettingStorage) {
            storage.setName(dbName.getName());
        }

        return this;
    }
}
