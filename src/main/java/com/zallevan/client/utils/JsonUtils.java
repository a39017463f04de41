package com.zallevan.client.utils;

import org.json.JSONObject;

public class JsonUtils {
    /**
     * "" for a missing object, key or JSON null (where JSONObject.optString gives "null").
     */
    public static String optString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key);
    }
}
