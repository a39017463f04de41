/*
 * Each public entry point only fills in defaults and hands off to post. post filters the caller's
 * bundle through TraceElkHelper.toJson, sets api, code, message, detail and time on top, and
 * queues RequestManager.uploadTrace on TaskExecutor. Numeric codes are sent as decimal strings.
 * Failures are logged and never thrown to the caller.
 */
package com.zallevan.client.trace;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.request.RequestManager;
import com.cylara.acsdk.helper.TraceLog;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;

import java.util.List;

import org.json.JSONObject;

/**
 * The client's trace reporter: each call posts one event (the caller's bundle, the api or step,
 * a code, a message and an optional detail) to the trace upload api, off the calling thread.
 * It also takes the player's trace log when the player flushes it on an error.
 */
public class TraceReporter implements TraceLog.Listener {
    private static final String TAG = "TraceReporter";
    /**
     * The instance is created eagerly, so getInstance always returns the same object.
     */
    private static final TraceReporter INSTANCE = new TraceReporter();

    public static TraceReporter getInstance() {
        return INSTANCE;
    }

    private TraceReporter() {
    }

    public void report(Bundle bundle, String api, long code, String message, String detail) {
        post(bundle, api, String.valueOf(code), message, detail);
    }

    public void report(Bundle bundle, String api, long code, String message) {
        post(bundle, api, String.valueOf(code), message, null);
    }

    public void report(Bundle bundle, String api, String code, String message) {
        post(bundle, api, code, message, null);
    }

    public void report(Bundle bundle, String message) {
        post(bundle, "", "0", message, null);
    }

    public void reportEvent(Bundle bundle, String api, String code, String message) {
        post(bundle, api, code, message, null);
    }

    public void reportEvent(Bundle bundle, String api, String message) {
        post(bundle, api, "0", message, null);
    }

    public void trace(Bundle bundle, String api, long code, String message) {
        post(bundle, api, String.valueOf(code), message, null);
    }

    public void trace(Bundle bundle, String api, String code, String message) {
        post(bundle, api, code, message, null);
    }

    /**
     * The fresh bundle holds only traceId and hasActiveSession. When TraceElkHelper has a white
     * list, these keys are sent only if the list names them.
     */
    public void traceFailure(String traceId, boolean hasActiveSession, String code, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("traceId", traceId);
        bundle.putBoolean("hasActiveSession", hasActiveSession);
        post(bundle, "failure", code, message, null);
    }

    /**
     * The player's trace lines, flushed once after an error.
     */
    @Override
    public void onFlush(int errorCode, List<String> lines) {
        // A null bundle becomes an empty object in toJson. errorCode becomes the code and the
        // lines, joined by newlines, become the detail.
        post(null, "playerTraceLog", String.valueOf(errorCode), "player error", TextUtils.join("\n", lines));
    }

    private void post(Bundle bundle, String api, String code, String message, String detail) {
        try {
            // toJson works on a copy, so the caller's bundle is left unchanged.
            final JSONObject json = TraceElkHelper.toJson(bundle);
            // These fields are set after filtering, so they replace bundle entries of the same
            // names and the white list cannot remove them.
            json.put("api", api);
            json.put("code", code);
            // putOpt skips null, so a null message or detail leaves that key out.
            json.putOpt("message", message);
            json.putOpt("detail", detail);
            json.put("time", System.currentTimeMillis());
            Log.info(TAG, "report " + api + " " + code + " " + message);
            // The upload runs later on a worker thread, where its exceptions are logged and
            // dropped.
            TaskExecutor.getInstance().execute(() -> {
                try {
                    RequestManager.getInstance().uploadTrace(AppContext.getContext(), json);
                } catch (Exception e) {
                    Log.error(TAG, "upload " + api + " error " + e);
                }
            });
        } catch (Exception e) {
            Log.error(TAG, "report " + api + " error " + e);
        }
    }
}
