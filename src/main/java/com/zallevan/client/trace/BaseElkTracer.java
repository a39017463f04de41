package com.zallevan.client.trace;

import android.os.Build;
import android.os.Bundle;

import com.zallevan.client.request.RequestManager;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;

import org.json.JSONObject;

/**
 * Posts trace bundles to ELK (ElkConstants' host), off the calling thread.
 */
public abstract class BaseElkTracer {
    private static final String TAG = "BaseElkTracer";

    /**
     * Adds what every trace carries: the device and the time.
     */
    protected void appendCommonInfo(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundle.putString("platform", "android");
        bundle.putString("osVersion", Build.VERSION.RELEASE);
        bundle.putString("model", Build.MODEL);
        bundle.putString("brand", Build.BRAND);
        bundle.putString("deviceId", Utils.getDeviceId());
        bundle.putLong("time", System.currentTimeMillis());
    }

    /**
     * The bundle is turned into JSON at once, so the caller may clear it afterwards.
     */
    protected void report(TraceType type, Bundle bundle) {
        report(type, TraceElkHelper.toJson(bundle));
    }

    protected void report(TraceType type, JSONObject json) {
        try {
            json.put("type", type.getValue());
            TaskExecutor.getInstance().execute(() -> {
                try {
                    RequestManager.getInstance().uploadStatusTrace(AppContext.getContext(), type.getApi(), json);
                } catch (Exception e) {
                    Log.error(TAG, "report " + type + " error " + e);
                }
            });
        } catch (Exception e) {
            Log.error(TAG, "report " + type + " error " + e);
        }
    }
}
