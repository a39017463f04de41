/*
 * Lazily parses the build-time JSON state config once and caches it for the process. Each
 * feature-flag reader takes a boolean from it and gives false when its key is absent.
 */
package com.sq.sdk.cloudgame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构建时确定的 SDK 状态配置与常量。
 */
public final class Constants {
    /**
     * 状态配置（JSON），定制包在此写入 allInOneBusinessInfo、realAtype、enableShareTphd、
     * boxRTSA、boxStream；基础包为空配置。
     */
    private static final String STATE_CONFIG = "{}";
    /**
     * Filled on the first getStateConfig call and kept afterwards.
     */
    private static JSONObject stateConfig;

    /**
     * 连接失败时按特殊错误处理的错误码：token 失效、重复登录、服务端业务错误（需带 10036）。
     */
    public static final int[] ERROR_CODES = {5021002, 5021009, 5021102};

    /**
     * Synchronized so concurrent first calls parse only once and all get the same object.
     */
    public static synchronized JSONObject getStateConfig() {
        if (stateConfig == null) {
            try {
                stateConfig = new JSONObject(STATE_CONFIG);
            } catch (JSONException e) {
                // A parse error leaves an empty object, so callers never get null.
                Log.e("Constants", "state config error " + e.getMessage());
                stateConfig = new JSONObject();
            }
        }
        return stateConfig;
    }

    /**
     * optBoolean gives false for a missing key, so with "{}" all three flags are false.
     */
    public static boolean isEnableShareTphd() {
        return getStateConfig().optBoolean("enableShareTphd");
    }

    public static boolean isBoxRTSA() {
        return getStateConfig().optBoolean("boxRTSA");
    }

    public static boolean isBoxStream() {
        return getStateConfig().optBoolean("boxStream");
    }
}
