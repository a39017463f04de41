package com.sq.api.util;

import com.sq.api.core.LogUtil;

public class UrlUtil {
    /**
     * Joins a relative url onto the base url with a single slash between them;
     * absolute http(s) urls are returned unchanged.
     */
    public static String resolveUrl(String baseUrl, String url) {
        // Null base yields url unchanged, possibly null; null url yields the base.
        if (baseUrl == null) {
            LogUtil.log("UrlUtil", "baseUrl is null");
            return url;
        } else if (url == null) {
            return baseUrl;
        } else {
            if (url.startsWith("https://") || url.startsWith("http://")) {
                return url;
            }
            // E.g. "h/x/" + "/y" and "h/x" + "y" both give "h/x/y".
            if (baseUrl.endsWith("/")) {
                return url.startsWith("/") ? baseUrl + url.substring(1) : baseUrl + url;
            } else if (url.startsWith("/")) {
                return baseUrl + url;
            } else {
                return baseUrl + "/" + url;
            }
        }
    }
}
