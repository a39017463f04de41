package com.zallevan.client.launch;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备侧文件传输 (LFTS) websocket 握手头
 */
public final class LaunchHeaders {

    private LaunchHeaders() {
    }

    /**
     * Empty values are left out; "timestamp" is the time of the call in ms.
     */
    public static Map<String, String> build(String ak, String nonce, String st, String userPhoneId) {
        Map<String, String> headers = new HashMap<>();
        LaunchParams.putIfNotEmpty(headers, "ak", ak);
        LaunchParams.putIfNotEmpty(headers, "nonce", nonce);
        LaunchParams.putIfNotEmpty(headers, "st", st);
        LaunchParams.putIfNotEmpty(headers, "userPhoneId", userPhoneId);
        headers.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return headers;
    }
}
