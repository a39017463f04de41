package com.calvevia.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

public class CharUtils {

    /**
     * "k=v&..." sorted by key, values URL-encoded, null values left out.
     */
    public static String getSortString(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('&');
            }
            try {
                builder.append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return builder.toString();
    }

    /**
     * Copies key from source to target when source holds a non-null value for it.
     */
    public static void safelyPut(Map<String, Object> source, String key, Map<String, Object> target) {
        if (source != null && source.get(key) != null) {
            target.put(key, source.get(key));
        }
    }

    /**
     * The value of key, or an empty string when it is missing or null.
     */
    public static Object safelyGet(Map<String, Object> source, String key) {
        Object value = source == null ? null : source.get(key);
        return value == null ? "" : value;
    }
}
