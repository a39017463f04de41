package com.zallevan.client.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppEnv;
import com.cylara.utils.Log;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Picks, among the comma separated hosts an environment is given, the first whose name resolves.
 * The answer is kept for the process.
 */
public class DomainUtils {
    private static final String TAG = "DomainUtils";
    private static final Map<String, String> available = new ConcurrentHashMap<>();

    /**
     * @return the first resolvable host, or "" when none resolves
     */
    public static String getAvailableDomain(CloudAppEnv env, String hosts) {
        if (TextUtils.isEmpty(hosts)) {
            return "";
        }
        String cached = available.get(hosts);
        if (cached != null) {
            return cached;
        }
        for (String host : hosts.split(",")) {
            host = host.trim();
            String name = Uri.parse(host.contains("://") ? host : "https://" + host).getHost();
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            try {
                InetAddress.getByName(name);
                Log.info(TAG, "available domain for " + env + ": " + host);
                available.put(hosts, host);
                return host;
            } catch (Exception e) {
                Log.info(TAG, host + " does not resolve: " + e);
            }
        }
        return "";
    }
}
