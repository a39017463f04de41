/*
 * Holds one shared bundle with the last launch's parameters, replaced by save and handed out as
 * copies by getParams under a lock on that bundle; it also builds query maps that drop empty
 * values.
 */
package com.zallevan.client.launch;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 记录最近一次启动的参数, 并生成连接云端统计通道的查询参数
 */
public final class LaunchParams {
    private final Bundle params = new Bundle();

    private LaunchParams() {
    }

    public static class Holder {
        private static final LaunchParams INSTANCE = new LaunchParams();
    }

    public static LaunchParams getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Keeps a copy, so later changes to the caller's bundle do not reach it.
     */
    public static void save(Bundle bundle) {
        LaunchParams instance = getInstance();
        synchronized (instance.params) {
            // Cleared first so keys from the previous launch do not survive; a null bundle just
            // leaves it empty.
            instance.params.clear();
            if (bundle != null) {
                instance.params.putAll(bundle);
            }
        }
    }

    public Bundle getParams() {
        synchronized (params) {
            return new Bundle(params);
        }
    }

    /**
     * Empty values are left out of the query.
     */
    public static Map<String, String> buildQuery(String ak, String st, String appId, String uid) {
        Map<String, String> query = new HashMap<>();
        putIfNotEmpty(query, "ak", ak);
        putIfNotEmpty(query, "st", st);
        putIfNotEmpty(query, "appId", appId);
        // Example: ("k", "", "7", null) gives {ak=k, appId=7}.
        putIfNotEmpty(query, "uid", uid);
        return query;
    }

    /**
     * Package-visible so LaunchHeaders builds its header map by the same rule.
     */
    static void putIfNotEmpty(Map<String, String> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }
}
