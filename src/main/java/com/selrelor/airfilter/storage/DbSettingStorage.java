/*
 * Keeps settings as text rows behind a content provider, starting at the user table's URI from
 * JmSettingConfig. A write turns the value into a string, tries an update on the key's own URI,
 * and inserts a new row only when nothing was updated. A read queries that same key URI and parses
 * the text back into the requested type. A missing row or a failed parse gives the caller's
 * default. setName swaps the base URI, so every later call goes to another table.
 */
package com.selrelor.airfilter.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.selrelor.airfilter.util.log.Logger;
import com.selrelor.airfilter.storage.api.SettingStorage;

public class DbSettingStorage implements SettingStorage {
    private ContentResolver resolver;
    /**
     * Base table URI; keys are added as a path segment, so "user" plus key "volume" becomes
     * ".../user/volume", which JmSettingConfig matches as a single-key code.
     */
    private Uri dbUri = null;

    public DbSettingStorage(Context context) {
        this.resolver = context.getApplicationContext().getContentResolver();
        // default db
        dbUri = JmSettingConfig.uriMap.get(JmSettingConfig.DB_NAME.USER);
    }

    @Override
    public void putString(String key, String value) {
        putValue(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        putValue(key, String.valueOf(value));
    }

    @Override
    public void putLong(String key, long value) {
        putValue(key, String.valueOf(value));
    }

    /**
     * An empty key is ignored, and errors are only logged, so a failed write is never reported to
     * the caller.
     */
    private void putValue(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            try {
                ContentValues cv = new ContentValues();
                // A null or empty value is stored as "", so a later getString returns "" rather
                // than the default.
                cv.put("value", TextUtils.isEmpty(value) ? "" : value);
                int num = resolver.update(Uri.parse(dbUri + "/" + key), cv, null, null);
                // Zero updated rows means the key has no row yet. The key column is added only for
                // the insert, which goes to the base table URI. Update and insert are two separate
                // calls, not one atomic step.
                if (num < 1) {
                    cv.put("key", key);
                    resolver.insert(dbUri, cv);
                }
            } catch (Exception e) {
                Logger.error("storage.DBStorage", "putValue error : " + e.getMessage());
            }
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = getValue(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultVal) {
        String value = getValue(key);
        if (value != null) {
            try {
                // Any text other than "true" (ignoring case) gives false, not the default; for
                // example, "yes" yields false.
                defaultVal = Boolean.parseBoolean(value);
            } catch (Exception e) {
                Logger.error("storage.DBStorage", "getBoolean error: " ,e);
            }
        }
        return defaultVal;
    }

    @Override
    public long getLong(String key, long defaultVal) {
        String value = getValue(key);
        if (value != null) {
            try {
                // Non-numeric text such as "abc" throws NumberFormatException, which is caught
                // here, so the default is returned.
                defaultVal = Long.parseLong(value);
            } catch (Exception e) {
                Logger.error("storage.DBStorage", "getLong error: " ,e);
            }
        }
        return defaultVal;
    }

    /**
     * Returns null for an empty key, a missing row or any error; the typed getters use that null
     * to fall back to their defaults.
     */
    private String getValue(String key) {
        String val = null;
        if (!TextUtils.isEmpty(key)) {
            Cursor c = null;
            try {
                c = resolver.query(Uri.parse(dbUri + "/" + key), null, null, null, null);
                // Only the first row is read, even if the query returns more.
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    val = c.getString(c.getColumnIndex("value"));
                }
                Logger.info("storage.DBStorage", "get value success, key = " + key + ", value = " + val);
            } catch (Exception e) {
                Logger.error("storage.DBStorage", "getValue error : " + e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return val;
    }

    @Override
    public void setName(String name) {
        if (!TextUtils.isEmpty(name)) {
            // Expects a full content URI string, not a bare table name, as
            // SettingManager.useDatabase passes.
            dbUri = Uri.parse(name);
        }
    }
}
