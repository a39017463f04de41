/*
 * Stores a map of named Bundles in SharedPreferences as a single JSON string, with SpCacheManager
 * doing the actual read and write. write turns each Bundle into a JSON object whose keys carry a
 * one-letter type prefix. read parses that string and rebuilds each Bundle from those prefixes, so
 * each kept value comes back as the same type. The one instance is reached through getInstance and
 * holds no state of its own.
 */
package com.zallevan.client.cache;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.cylara.utils.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 以 JSON 形式把 Map&lt;String, Bundle&gt; 存入 SharedPreferences. Only String, int, long, boolean
 * and double values are kept; other values are left out.
 */
public final class BundleCache {
    private static final String TAG = "BundleCache";

    private BundleCache() {
    }

    /**
     * The JVM initialises Holder, and so creates INSTANCE, only once, on the first getInstance
     * call.
     */
    public static class Holder {
        private static final BundleCache INSTANCE = new BundleCache();
    }

    public static BundleCache getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Never null; a missing or unreadable value gives an empty map.
     */
    public Map<String, Bundle> read(SharedPreferences prefs, String key) {
        Map<String, Bundle> map = new HashMap<>();
        if (prefs == null) {
            return map;
        }
        try {
            String json = SpCacheManager.getInstance().getSpValue(true, prefs, key);
            if (json == null || json.isEmpty()) {
                return map;
            }
            JSONObject root = new JSONObject(json);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                // Entries whose value is not a JSON object, such as a bare string, are skipped
                // rather than failing the read.
                JSONObject value = root.optJSONObject(name);
                if (value != null) {
                    map.put(name, toBundle(value));
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "read " + key + " error " + e);
        }
        return map;
    }

    public void write(SharedPreferences prefs, String key, Map<String, Bundle> map) {
        if (prefs == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject();
            // A null map writes "{}", which read turns back into an empty map.
            if (map != null) {
                for (Map.Entry<String, Bundle> entry : map.entrySet()) {
                    // Null Bundles are dropped, so after a round trip their key is absent rather
                    // than mapped to null.
                    if (entry.getValue() != null) {
                        root.put(entry.getKey(), toJson(entry.getValue()));
                    }
                }
            }
            SpCacheManager.getInstance().saveSpValue(true, prefs, key, root.toString());
        } catch (Exception e) {
            Log.error(TAG, "write " + key + " error " + e);
        }
    }

    // Each value is stored under a type prefix, e.g. "i:aport" for an int, so it reads back as
    // the same type.
    private static JSONObject toJson(Bundle bundle) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Values of any other type, such as a float, an array or a nested Bundle, match no
            // branch and are lost.
            if (value instanceof String) {
                json.put("s:" + key, value);
            } else if (value instanceof Integer) {
                json.put("i:" + key, value);
            } else if (value instanceof Long) {
                json.put("l:" + key, value);
            } else if (value instanceof Boolean) {
                json.put("b:" + key, value);
            } else if (value instanceof Double) {
                json.put("d:" + key, value);
            }
        }
        return json;
    }

    private static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String typed = keys.next();
            // Keys without a one-character prefix and a colon, such as "x" or "ab:c", are ignored.
            if (typed.length() < 2 || typed.charAt(1) != ':') {
                continue;
            }
            // Only the first two characters are cut, so "s:a:b" restores key "a:b".
            String key = typed.substring(2);
            switch (typed.charAt(0)) {
                case 's':
                    // The opt getters fall back to defaults on a mismatched value, so "i:port"
                    // holding "abc" reads back as 0.
                    bundle.putString(key, json.optString(typed));
                    break;
                case 'i':
                    bundle.putInt(key, json.optInt(typed));
                    break;
                case 'l':
                    bundle.putLong(key, json.optLong(typed));
                    break;
                case 'b':
                    bundle.putBoolean(key, json.optBoolean(typed));
                    break;
                case 'd':
                    bundle.putDouble(key, json.optDouble(typed));
                    break;
                default:
                    break;
            }
        }
        return bundle;
    }
}
