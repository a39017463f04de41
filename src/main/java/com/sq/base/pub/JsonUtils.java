/*
 * Holds one shared Gson instance for typed parsing and a null-tolerant string reader for org.json
 * objects.
 */
package com.sq.base.pub;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * JSON 工具（gson 与 org.json）
 */
public class JsonUtils {
    public static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * 缺少或为 null 的字段返回 ""
     */
    public static String getString(JSONObject jsonObject, String key) {
        // isNull is checked first because optString turns a JSON null into the text "null". A
        // missing key or a null object also gives "".
        if (jsonObject == null || jsonObject.isNull(key)) {
            return "";
        }
        return jsonObject.optString(key, "");
    }
}
