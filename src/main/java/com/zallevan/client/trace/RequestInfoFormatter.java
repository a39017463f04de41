/*
 * Builds "url: <url>" and appends headers and body only when they are non-empty, e.g. ("u", null,
 * "b") gives "url: u, body: b". A null url prints as "null".
 */
package com.zallevan.client.trace;

import android.text.TextUtils;

/**
 * One line telling what request failed, for a trace's "request_info".
 */
public class RequestInfoFormatter {
    public static String format(String url, String headers, String body) {
        StringBuilder sb = new StringBuilder("url: ").append(url);
        if (!TextUtils.isEmpty(headers)) {
            sb.append(", headers: ").append(headers);
        }
        if (!TextUtils.isEmpty(body)) {
            sb.append(", body: ").append(body);
        }
        return sb.toString();
    }
}
