/*
 * Keeps recently seen message keys in insertion order, dropping those older than EXPIRE_SECONDS
 * and trimming toward MAX_COUNT. toString serializes the list as entries each followed by "||",
 * and load parses that form back, skipping expired entries and duplicates. load and add are
 * synchronized on the queue.
 */
package com.jm.android.jmpush.cache;

import android.text.TextUtils;

import com.jm.android.jmpush.PushConfig;
import com.jm.android.jmpush.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class KeyQueue {
    private List<KeyEntry> entries = new LinkedList<KeyEntry>();

    /**
     * Pieces that do not split into exactly two parts on ",," are skipped. A parse failure ends
     * loading of the rest but keeps the entries already added.
     */
    public synchronized void load(String data) {
        try {
            String[] arr = data.split("\\|\\|");
            if (arr == null) {
                return;
            }

            for (int i = 0; i < arr.length; ++i) {
                if (TextUtils.isEmpty(arr[i])) {
                    continue;
                }
                String[] parts = arr[i].split(",,");
                if (parts.length == 2) {
                    String key = parts[0];
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = sdf.parse(parts[1]);
                    KeyEntry entry = new KeyEntry();
                    entry.timestamp = date.getTime() / 1000;
                    entry.key = key;
                    if (!TimeUtil.isExpired(entry) && !contains(entry.key)) {
                        entries.add(entry);
                    }
                }
            }

            removeExpired();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A key whose only copy has expired counts as absent and is re-added with a fresh time; the
     * removeExpired call below then drops the stale copy.
     */
    public synchronized void add(String key) {
        if (contains(key))
            return;

        KeyEntry entry = new KeyEntry();
        entry.key = new String(key);
        entry.timestamp = TimeUtil.nowSeconds();

        entries.add(entry);

        removeExpired();
    }

    /**
     * After expired entries go, one entry, the oldest added, is dropped when size exceeds
     * MAX_COUNT. Because add appends one key at a time, an eleventh key pushes out the first.
     */
    private synchronized void removeExpired() {
        if (entries == null)
            return;

        try {
            Iterator<KeyEntry> it = entries.iterator();
            while (it.hasNext()) {
                KeyEntry e = it.next();
                if (TimeUtil.isExpired(e)) {
                    it.remove();
                }
            }

            if (entries.size() > PushConfig.MAX_COUNT) {
                entries.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses TextUtils.equals, so a null key matches only an entry whose key is null.
     */
    public synchronized boolean contains(String key) {
        if (entries == null)
            return false;

        Iterator<KeyEntry> it = entries.iterator();
        while (it.hasNext()) {
            KeyEntry e = it.next();
            if (TextUtils.equals(key, e.key) && !TimeUtil.isExpired(e)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each entry is followed by "||", so an empty queue gives "" and one entry gives
     * "k,,<time>||".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (entries != null) {
            for (KeyEntry e : entries) {
                sb.append(e);
                sb.append("||");
            }
        }

        return sb.toString();
    }

    public int size() {
        return entries.size();
    }
}
