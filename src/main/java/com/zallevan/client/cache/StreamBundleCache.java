package com.zallevan.client.cache;

import android.os.Bundle;

/**
 * The stream bundle a request has just assembled (address, ports, RTSA signature) goes into the
 * per-user launch-bundle cache, so the next launch of that user can start from it.
 */
public final class StreamBundleCache {

    private StreamBundleCache() {
    }

    public static class Holder {
        private static final StreamBundleCache INSTANCE = new StreamBundleCache();
    }

    public static StreamBundleCache getInstance() {
        return Holder.INSTANCE;
    }

    public void put(String userPhoneId, Bundle bundle) {
        Bundle key = new Bundle();
        key.putString("userPhoneId", userPhoneId);
        key.putString("pkgName", bundle.getString("pkgName", ""));
        PlayerLicenseCache.getInstance().save(key, bundle);
    }
}
