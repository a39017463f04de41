package com.zallevan.client.trace.ali;

import android.text.TextUtils;

import com.zallevan.client.launch.adapter.AliWyCloudAdapter;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.trace.BaseElkTracer;
import com.zallevan.client.trace.TraceType;
import com.cylara.utils.Log;

import org.json.JSONObject;

/**
 * Behaviour traces of a user whose phone runs on the Ali cloud also go to ELK, where the Ali
 * sessions are followed; other users' traces go only to the trace api.
 */
public class AliTraceUploader extends BaseElkTracer {
    private static final AliTraceUploader INSTANCE = new AliTraceUploader();

    public static AliTraceUploader getInstance() {
        return INSTANCE;
    }

    private AliTraceUploader() {
    }

    public void upload(JSONObject trace) {
        String userPhoneId = RequestManager.getInstance().getBundle().getString("userPhoneId");
        if (TextUtils.isEmpty(userPhoneId) || !AliWyCloudAdapter.getInstance().isSupplierTypeAliWy(userPhoneId)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(trace.toString());
            json.put("userPhoneId", userPhoneId);
            report(TraceType.ALI_BEHAVIOR, json);
        } catch (Exception e) {
            Log.error("AliTraceUploader", "upload error " + e);
        }
    }
}
