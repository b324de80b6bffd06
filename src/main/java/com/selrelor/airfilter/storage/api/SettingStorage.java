/*
 * Typed key-value contract; setName picks the backing table or file, and its meaning depends on
 * the implementation.
 */
package com.selrelor.airfilter.storage.api;

public interface SettingStorage {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putLong(String key, long value);

    String getString(String key, String def);

    boolean getBoolean(String key, boolean def);

    long getLong(String key, long def);

    void setName(String name);

}
