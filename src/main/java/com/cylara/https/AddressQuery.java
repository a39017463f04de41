package com.cylara.https;

import android.text.TextUtils;

/**
 * Looks up this device's address info (the location of its public address) with one GET on url.
 */
public final class AddressQuery {

    /** The lookup service; the host app sets it. Unset, query returns "". */
    public static volatile String url = "";

    /**
     * Returns the trimmed body of a 2xx answer, or "" when url is unset, the call fails or the
     * answer is not 2xx. timeoutMs bounds both connect and read.
     */
    public static String query(int timeoutMs) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        HttpRequest request = new HttpUrlConnectionImpl(HttpHelper.isDebug(), url).get(timeoutMs);
        return request.isSuccessful() && request.responseBody != null ? request.responseBody.trim() : "";
    }
}
