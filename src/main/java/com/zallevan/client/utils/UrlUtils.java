package com.zallevan.client.utils;

/**
 * Joins of a base url and a path leave "//" inside the path; resolve folds them into one.
 */
public class UrlUtils {
    public static String resolve(String url) {
        if (url == null) {
            return null;
        }
        int scheme = url.indexOf("://");
        int start = scheme < 0 ? 0 : scheme + 3;
        int query = url.indexOf('?', start);
        int end = query < 0 ? url.length() : query;
        String path = url.substring(start, end).replaceAll("/{2,}", "/");
        return url.substring(0, start) + path + url.substring(end);
    }
}
