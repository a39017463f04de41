/*
 * Singleton whose clear() empties the per-user launch bundles held by PlayerLicenseCache, both in
 * memory and in their SharedPreferences file.
 */
package com.zallevan.client.cache;

import com.cylara.utils.Log;

/**
 * 释放 SDK 时清理启动缓存
 */
public final class CacheManager {

    private CacheManager() {
    }

    public static class Holder {
        private static final CacheManager INSTANCE = new CacheManager();
    }

    public static CacheManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Logs, then clears PlayerLicenseCache; nothing else is reset here.
     */
    public void clear() {
        Log.info("CacheManager", "clear");
        PlayerLicenseCache.getInstance().clear();
    }
}
