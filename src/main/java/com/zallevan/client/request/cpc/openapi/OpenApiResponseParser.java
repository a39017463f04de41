package com.zallevan.client.request.cpc.openapi;

import android.text.TextUtils;

import com.sq.api.core.HttpResponse;

import org.json.JSONObject;

/**
 * Open API replies wrap their result in "data"; the parser hands on that result as text.
 */
public final class OpenApiResponseParser {

    private OpenApiResponseParser() {
    }

    /**
     * @return "data" of the reply as text, or the whole body when it has none or is not JSON
     */
    public static String parse(HttpResponse response) {
        String body = response.getBodyByteString();
        if (TextUtils.isEmpty(body)) {
            return "";
        }
        try {
            Object data = new JSONObject(body).opt("data");
            return data == null ? body : data.toString();
        } catch (Exception e) {
            return body;
        }
    }
}
