// Stand-in for the closed com.urlhttp HTTP client library (no registry serves it): a url-encoded
// form body, over okhttp3.FormBody.
package com.urlhttp;

import java.util.Map;

public final class FormBody extends RequestBody {

    private FormBody(okhttp3.RequestBody body) {
        super(body, null);
    }

    public static final class Builder {

        private final okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();

        /** Each entry becomes one field; values are sent as String.valueOf(value). */
        public Builder addParameter(Map<String, Object> params) {
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    builder.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            return this;
        }

        public FormBody build() {
            return new FormBody(builder.build());
        }
    }
}
