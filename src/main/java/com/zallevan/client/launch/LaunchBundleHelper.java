package com.zallevan.client.launch;

import android.os.Bundle;

import com.cylara.utils.Log;

/**
 * 缓存启动前整理缓存中的启动参数
 */
public final class LaunchBundleHelper {

    private LaunchBundleHelper() {
    }

    /**
     * The SIM operator may have changed since the bundle was cached, so the public address and
     * ports are picked again from its portmaps.
     */
    public static void prepareCacheBundle(Bundle cacheBundle) {
        Log.info("LaunchBundleHelper", "prepareCacheBundle");
        PortsHelper.cachePortmaps(cacheBundle);
    }
}
