package com.zallevan.client.trace;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.config.SdkInitConfig;
import com.zallevan.client.utils.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Turns a trace bundle into the JSON that goes to ELK. Tokens, keys and callback urls never go;
 * with a white list (SdkInitConfig elkWhiteListKeys, comma separated) only its keys and the
 * trace's own keys go.
 */
public class TraceElkHelper {
    private static final String[] SENSITIVE_KEYS = {"accessToken", "originalAccessToken", "secretKey",
            "signKey", "userToken", "serverToken", "portmaps", "screenshot_callback_url"};
    private static final String[] TRACE_KEYS = {"api", "step", "code", "message", "detail", "type",
            "costTime", "time", "userPhoneId", "pkgName"};
    private static volatile Set<String> whiteList = Collections.emptySet();

    /**
     * Reads the white list again from the SDK init config.
     */
    public static void refresh() {
        Set<String> keys = new HashSet<>();
        String config = SdkInitConfig.getConfigItem().elkWhiteListKeys;
        if (!TextUtils.isEmpty(config)) {
            for (String key : config.split(",")) {
                if (!TextUtils.isEmpty(key.trim())) {
                    keys.add(key.trim());
                }
            }
            Collections.addAll(keys, TRACE_KEYS);
        }
        whiteList = keys;
    }

    public static JSONObject toJson(Bundle bundle) {
        Bundle copy = bundle == null ? new Bundle() : new Bundle(bundle);
        for (String key : SENSITIVE_KEYS) {
            copy.remove(key);
        }
        Set<String> keys = whiteList;
        if (!keys.isEmpty()) {
            for (String key : new HashSet<>(copy.keySet())) {
                if (!keys.contains(key)) {
                    copy.remove(key);
                }
            }
        }
        return Utils.bundleToJson(copy);
    }
}
