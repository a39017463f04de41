package com.fireshield.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fireshield.sdk.config.FireShieldConfig;
import com.fireshield.sdk.v2.model.V2ProfileReportRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the FireShield risk SDK (an SDK no registry serves). It checks the configuration
 * and the reports the callers build and answers on the main thread; it sends nothing and judges no
 * device (every device is trusted).
 */
public class FireShieldSdk {

    public interface Callback<T> {
        void onResult(Result<T> result);
    }

    public static class Error {
        private final int code;
        private final String message;
        private final String traceId = UUID.randomUUID().toString();

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getTraceId() {
            return traceId;
        }
    }

    public static class Result<T> {
        private final T data;
        private final Error error;

        Result(T data, Error error) {
            this.data = data;
            this.error = error;
        }

        public boolean isSuccess() {
            return error == null;
        }

        public T getData() {
            return data;
        }

        public Error getError() {
            return error;
        }
    }

    public static class InitData {
        private final String fingerprintId;

        InitData(String fingerprintId) {
            this.fingerprintId = fingerprintId;
        }

        public String getAction() {
            return "allow";
        }

        public String getTrustLevel() {
            return "trusted";
        }

        public String getFingerprintId() {
            return fingerprintId;
        }

        public String getSource() {
            return "local";
        }
    }

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static volatile FireShieldConfig sConfig;

    /**
     * Fails with code 400 when the app id, secret, base url or context is missing.
     */
    public static void initialize(FireShieldConfig config, Callback<InitData> callback) {
        if (config == null || TextUtils.isEmpty(config.appId) || TextUtils.isEmpty(config.appSecret)
                || TextUtils.isEmpty(config.baseUrl) || config.context == null) {
            post(callback, new Result<InitData>(null, new Error(400, "invalid config")));
            return;
        }
        sConfig = config;
        String fingerprint = UUID.nameUUIDFromBytes((config.appId + config.context.getPackageName())
                .getBytes()).toString();
        post(callback, new Result<>(new InitData(fingerprint), null));
    }

    /**
     * Fails with 401 before initialize and with 400 without account or role id.
     */
    public static void reportProfile(V2ProfileReportRequest request, Callback<Map<String, String>> callback) {
        if (sConfig == null) {
            post(callback, new Result<Map<String, String>>(null, new Error(401, "not initialized")));
            return;
        }
        if (request == null || TextUtils.isEmpty(request.accountId) || TextUtils.isEmpty(request.roleId)) {
            post(callback, new Result<Map<String, String>>(null, new Error(400, "accountId and roleId required")));
            return;
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("accountId", request.accountId);
        data.put("roleId", request.roleId);
        data.put("tenantId", sConfig.tenantId);
        post(callback, new Result<>(data, null));
    }

    public static void stop() {
        sConfig = null;
    }

    private static <T> void post(final Callback<T> callback, final Result<T> result) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
