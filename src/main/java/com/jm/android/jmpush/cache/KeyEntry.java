/*
 * Message key with its creation time in epoch seconds; toString gives "key,,yyyy-MM-dd HH:mm:ss"
 * in the default time zone, the form KeyQueue parses.
 */
package com.jm.android.jmpush.cache;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KeyEntry {
    public String key = null;
    public long timestamp = 0;

    public KeyEntry() {
    }

    @Override
    public String toString() {
        Date date = new Date(timestamp * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return key + ",," + sdf.format(date);
    }
}
