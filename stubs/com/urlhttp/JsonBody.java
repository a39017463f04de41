// Stand-in for the closed com.urlhttp HTTP client library (no registry serves it): a JSON object
// body (application/json).
package com.urlhttp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import okhttp3.MediaType;

public final class JsonBody extends RequestBody {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private JsonBody(okhttp3.RequestBody body) {
        super(body, null);
    }

    public static final class Builder {

        private final Map<String, Object> params = new HashMap<>();

        public Builder addParameter(Map<String, Object> params) {
            if (params != null) {
                this.params.putAll(params);
            }
            return this;
        }

        public JsonBody build() {
            return new JsonBody(okhttp3.RequestBody.create(JSON, new JSONObject(params).toString()));
        }
    }
}
