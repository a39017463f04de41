// Stand-in for the closed com.urlhttp HTTP client library (no registry serves it): a
// multipart/form-data body, over okhttp3.MultipartBody.
package com.urlhttp;

public final class MultipartBody extends RequestBody {

    private MultipartBody(okhttp3.RequestBody body) {
        super(body, null);
    }

    public static final class Builder {

        private final okhttp3.MultipartBody.Builder builder =
                new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM);

        /** A plain field sent as String.valueOf(value). */
        public Builder addFormDataPart(String name, Object value) {
            builder.addFormDataPart(name, String.valueOf(value));
            return this;
        }

        /** A body part, sent with its file name when it was built from a file. */
        public Builder addFormDataPart(String name, RequestBody body) {
            builder.addFormDataPart(name, body.fileName, body.body);
            return this;
        }

        public MultipartBody build() {
            return new MultipartBody(builder.build());
        }
    }
}
