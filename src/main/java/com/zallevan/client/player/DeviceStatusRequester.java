/*
 * Asks the server for a cloud phone's address by its userPhoneId, throttled per phone. init sets
 * the minimum gap between requests. request falls back to the current launch's cached bundle when
 * it is given no id, and the HTTP result is only logged. The time map and the interval are guarded
 * by the instance lock.
 */
package com.zallevan.client.player;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.launch.PlayerLauncher;
import com.cylara.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 重启检测期间刷新云手机的地址信息 (phone ip), 同一台云手机两次请求之间至少间隔 intervalSeconds 秒
 */
public final class DeviceStatusRequester {
    private static final String TAG = "DeviceStatusRequester";
    /**
     * Stays 0 until init runs, so until then every request goes through.
     */
    private long minIntervalMs;
    private final Map<String, Long> lastRequestTimes = new HashMap<>();

    private DeviceStatusRequester() {
    }

    public static class Holder {
        private static final DeviceStatusRequester INSTANCE = new DeviceStatusRequester();
    }

    public static DeviceStatusRequester getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized void init(int intervalSeconds) {
        // Multiplied as a long, so large second counts don't overflow int; 30 gives 30000 ms.
        minIntervalMs = intervalSeconds * 1000L;
    }

    /**
     * A bundle without userPhoneId asks for the user of the current launch.
     */
    public void request(Bundle launchParams) {
        Bundle bundle = launchParams;
        if (bundle == null || TextUtils.isEmpty(bundle.getString("userPhoneId"))) {
            bundle = PlayerLauncher.getInstance().getCachedBundle();
        }
        final String userPhoneId = bundle.getString("userPhoneId");
        if (TextUtils.isEmpty(userPhoneId)) {
            Log.info(TAG, "request without userPhoneId, skip");
            return;
        }
        synchronized (this) {
            // The time is stored before the request is sent, so a request that fails still blocks
            // the same phone until the gap passes. With 5000 ms, requests at 0 and 3000 send only
            // once, and one at 5000 sends again.
            long now = System.currentTimeMillis();
            Long last = lastRequestTimes.get(userPhoneId);
            if (last != null && now - last < minIntervalMs) {
                return;
            }
            lastRequestTimes.put(userPhoneId, now);
        }
        HttpApiDispatch.reqUserPhoneIp(bundle, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                Log.info(TAG, "request " + userPhoneId + " onError " + errorMsg);
            }

            @Override
            public void onSuccess(String result) {
                Log.info(TAG, "request " + userPhoneId + " onSuccess");
            }
        });
    }
}
