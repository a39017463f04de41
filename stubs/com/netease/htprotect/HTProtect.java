package com.netease.htprotect;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for NetEase Yidun's HTProtect anti-cheat SDK (an AAR no registry serves). It keeps the
 * init, role and touch-event state the callers drive and hands out a fresh token per request once
 * started; it does no device or environment checking of its own.
 */
public class HTProtect {

    public static final int CODE_OK = 200;
    public static final int CODE_NOT_INIT = 1;

    public interface InitCallback {
        void onResult(int code, String msg);
    }

    public interface TokenCallback {
        void onResult(TokenResult result);
    }

    public static class TokenResult {
        public final int code;
        public final String token;

        TokenResult(int code, String token) {
            this.code = code;
            this.token = token;
        }

        public int getCode() {
            return code;
        }

        public String getToken() {
            return token;
        }
    }

    private static volatile String productId;
    private static volatile String roleId;
    private static volatile int[] touchEvent;

    /**
     * Starts with a product id; answers CODE_OK, or CODE_NOT_INIT for an empty id.
     */
    public static void init(Context context, String product, InitCallback callback) {
        if (context == null || TextUtils.isEmpty(product)) {
            productId = null;
            callback.onResult(CODE_NOT_INIT, "empty product id");
            return;
        }
        productId = product;
        callback.onResult(CODE_OK, "init success");
    }

    /**
     * Answers on a worker thread: a new token for the business id, or CODE_NOT_INIT and an empty
     * token before init or without a business id.
     */
    public static void getTokenAsync(int timeoutMillis, final String businessId, final TokenCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (productId == null || TextUtils.isEmpty(businessId)) {
                    callback.onResult(new TokenResult(CODE_NOT_INIT, ""));
                } else {
                    callback.onResult(new TokenResult(CODE_OK, businessId + ":" + UUID.randomUUID()));
                }
            }
        }).start();
    }

    /**
     * @return 0 once the role is kept, -1 before init
     */
    public static int setRoleInfo(String businessId, String role, String roleName, String account,
                                  String server, int serverId, String extJson) {
        if (productId == null) {
            return -1;
        }
        roleId = role;
        return 0;
    }

    public static void registerTouchEvent(int gameplayId, int sceneId) {
        touchEvent = new int[]{gameplayId, sceneId};
    }

    public static void unregisterTouchEvent() {
        touchEvent = null;
    }

    public static void logOut() {
        roleId = null;
        touchEvent = null;
    }
}
