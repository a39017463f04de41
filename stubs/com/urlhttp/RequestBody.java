// Stand-in for the closed com.urlhttp HTTP client library (no registry serves it): a request body
// of raw bytes or a file, carried as an okhttp3 body.
package com.urlhttp;

import java.io.File;

import okhttp3.MediaType;

public class RequestBody {

    final okhttp3.RequestBody body;
    /** The file's name when the body is a file; MultipartBody sends it as the part's filename. */
    final String fileName;

    RequestBody(okhttp3.RequestBody body, String fileName) {
        this.body = body;
        this.fileName = fileName;
    }

    public static final class Builder {

        private MediaType contentType;
        private byte[] bytes;
        private String fileName;
        private File file;

        public Builder contentType(String contentType) {
            this.contentType = MediaType.parse(contentType);
            return this;
        }

        public Builder addParameter(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public Builder addParameter(String fileName, File file) {
            this.fileName = fileName;
            this.file = file;
            return this;
        }

        public RequestBody build() {
            okhttp3.RequestBody body = file != null ? okhttp3.RequestBody.create(contentType, file)
                    : okhttp3.RequestBody.create(contentType, bytes != null ? bytes : new byte[0]);
            return new RequestBody(body, fileName);
        }
    }
}
