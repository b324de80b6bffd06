package com.selrelor.airfilter.storage;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class JmSettingConfig {

    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Read only while the static block runs, so the codes are fixed at class load.
     */
    public static int matchOffset = 1000;
    /**
     * SettingManager passes this to StorageFactory, so it picks the backend for every manager.
     */
    static final StorageType defaultStorageType = StorageType.DB;
    static Map<JmSettingConfig.DB_NAME, Uri> uriMap = new HashMap<>();
    public static Map<Integer, JmSettingConfig.DB_NAME> idMap = new HashMap<>();


    static {
        for (int i = 1; i < DB_NAME.values().length + 1; i++) {
            DB_NAME name = DB_NAME.values()[i - 1];
            uriMap.put(name, Uri.parse("content://com.selrelor.airfilter.settingprovider/" + name.getLowerName()));
            idMap.put(i, name);
            // codes above matchOffset match a single key inside the table
            idMap.put(matchOffset + i, name);
            uriMatcher.addURI("com.selrelor.airfilter.settingprovider", name.getLowerName(), i);
            uriMatcher.addURI("com.selrelor.airfilter.settingprovider", name.getLowerName() + "/*", matchOffset + i);
        }
    }

    public enum StorageType {
        DB,
        SP
    }

    /**
     * 配置的Settings 库名，<br/>
     * Sting 用时数据库表名、SharedPreferencs用时SP文件名
     */
    public enum DB_NAME {
        USER("user");

        private String mName;

        DB_NAME(String name) {
            this.mName = name;
        }

        public String getName() {
            return mName;
        }

        public String getLowerName() {
            // Lowercased for URI paths and matcher patterns; getName keeps the original case for
            // SharedPreferences file names.
            return mName.toLowerCase();
        }
    }
}
