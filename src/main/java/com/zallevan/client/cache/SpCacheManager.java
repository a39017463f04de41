/*
 * Reads and writes string values in whichever SharedPreferences it is handed. With sync true,
 * calls hold one lock shared across all files and writes use commit(), which writes to disk before
 * returning; otherwise writes use apply(), which returns at once.
 */
package com.zallevan.client.cache;

import android.content.SharedPreferences;

/**
 * 读写 SharedPreferences 中的字符串值; sync 为 true 时读写互斥且同步提交
 */
public final class SpCacheManager {
    private final Object lock = new Object();

    private SpCacheManager() {
    }

    public static class Holder {
        private static final SpCacheManager INSTANCE = new SpCacheManager();
    }

    public static SpCacheManager getInstance() {
        return Holder.INSTANCE;
    }

    public void saveSpValue(boolean sync, SharedPreferences prefs, String key, String value) {
        if (sync) {
            synchronized (lock) {
                prefs.edit().putString(key, value).commit();
            }
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public String getSpValue(boolean sync, SharedPreferences prefs, String key) {
        if (sync) {
            synchronized (lock) {
                // A missing key reads as "", never null.
                return prefs.getString(key, "");
            }
        }
        return prefs.getString(key, "");
    }
}
