/*
 * Records the steps of one streaming session into a shared Bundle and reports it as a STREAMING
 * trace. onStart or onShareStart seeds traceBundle and reports it. markStep and its variants then
 * add per-step snapshots and extend a running list of steps. onSuccess or onFailed reports once
 * more and resets both traceBundle and the step list, which ends the session. Callers get the
 * single instance through the holder class, so they all share the same session state.
 */
package com.zallevan.client.trace;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;


public class ElkCpcStreamTracer extends BaseElkTracer {
    /**
     * Accumulated session fields. Later puts overwrite keys of the same name, so step, code,
     * message and costTime always hold the latest step.
     */
    private Bundle traceBundle = new Bundle();
    /**
     * Comma-joined step values for the current session. It is created lazily in markStepWithCost
     * and set to null on success or failure.
     */
    private StringBuffer streamRouter ;

    /**
     * Each constant's value is the text written under the step key, used in the router_ key name
     * and appended to stream_router.
     */
    public enum StreamingSteps {
        START("st_start"),
        SHARE_START("st_share_start"),
        QUEUE("st_queue"),
        ANNOUNCEMENT("st_announcement"),
        LAUNCH_CACHE("st_launch_cache"),
        LAUNCH_CACHE_INFO("st_launch_cache_info"),
        LAUNCH_CACHE_FAILED("st_launch_cache_failed"),
        LAUNCH_CACHE_LICENSE("st_launch_cache_license"),
        API_REQ_CHECK_PHONE_STATUS("st_api_req_check_phone_status"),
        API_REQ_OPEN_STREAMING_INFO("st_api_req_openstreaming_info"),
        API_REQ_FAILED("st_api_req_failed"),
        ACSDEMO_CALL_LAUNCH("st_call_acsdemo_launch"),
        LAUNCH_ALIWY_SETUP("st_launch_aliwy_setup"),
        START_IMPL_EXCEPTION("st_start_impl_exception"),
        FAILED("st_callback_failed"),
        SUCCESS("st_received_IFrame_success"),
        RETRY("st_retry"),
        PAUSE("st_pause"),
        RESUME("st_resume"),
        ;
        private String value;
        StreamingSteps(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static ElkCpcStreamTracer getInstance() {
        return ElkCpcStreamTracer.InstanceHolder.getInstance();
    }

    private ElkCpcStreamTracer() {
    }

    /**
     * Holder class: INSTANCE is built by the JVM's class initialisation the first time getInstance
     * runs.
     */
    public static final class InstanceHolder {
        private static final ElkCpcStreamTracer INSTANCE = new ElkCpcStreamTracer();

        public static ElkCpcStreamTracer getInstance() {
            return InstanceHolder.INSTANCE;
        }
    }

    /**
     * Strips portmaps and screenshot_callback_url from a per-step snapshot before it becomes text.
     * Exceptions are swallowed so that tracing does not fail the caller.
     */
    private void removeSensitiveKeys(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        synchronized (this) {
            try {
                // iterate over a copy so that removing keys does not disturb the iteration
                for(String key : new ArrayList<>(bundle.keySet())) {
                    if (key.equals("portmaps") || key.equals("screenshot_callback_url")) {
                        bundle.remove(key);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies bundle and adds code, message, retryCount and request_info. Through markStepWithCost
     * these fields land both in the step snapshot and in traceBundle.
     */
    public void markStepWithRequest(StreamingSteps step, Bundle bundle, int code, String msg, String requestInfo, int retryCnt) {
        Bundle extra = new Bundle();
        extra.putAll(bundle);
        extra.putInt("code", code);
        extra.putString("message", msg);
        extra.putInt("retryCount", retryCnt);
        extra.putString("request_info", requestInfo);
        markStep(step, extra, code, msg);
    }

    /**
     * Passes a cost of 0, so costTime is 0 for steps recorded this way.
     */
    public synchronized void markStep(StreamingSteps step, Bundle bundle, int code, String msg) {
        markStepWithCost(step, bundle, code, msg, 0);
    }

    public void onStart(Bundle bundle) {
        if (bundle != null) {
            traceBundle.putAll(bundle);
        }
        appendCommonInfo(traceBundle);
        // bundle may be null here. markStepWithCost then records only code, message, cost and
        // common info for this step.
        markStep(StreamingSteps.START, bundle, 0, "start");
        report(TraceType.STREAMING, traceBundle);
    }

    public void onShareStart(Bundle bundle) {
        if (bundle != null) {
            traceBundle.putAll(bundle);
        }
        appendCommonInfo(traceBundle);
        markStep(StreamingSteps.SHARE_START, bundle, 0, "shareStart");
        report(TraceType.STREAMING, traceBundle);
    }

    public void onFailed(Bundle bundle, int code, String msg, long cost) {
        markStepWithCost(StreamingSteps.FAILED, bundle, code, msg, cost);
        report(TraceType.STREAMING, traceBundle);
        // Resetting both fields ends the session, so the next step starts a new stream_router from
        // empty.
        streamRouter = null;
        traceBundle.clear();
    }

    public void onSuccess(Bundle bundle, int code, String msg, long cost) {
        markStepWithCost(StreamingSteps.SUCCESS, bundle, code, msg, cost);
        report(TraceType.STREAMING, traceBundle);
        streamRouter = null;
        traceBundle.clear();
    }

    public void markLaunchCacheLicense(Bundle bundle, String msg) {
        markStep(StreamingSteps.LAUNCH_CACHE_LICENSE, bundle, 200, msg);
    }

    /**
     * Builds a fresh snapshot from extra plus code, message, costTime and common info. It appends
     * the step to stream_router and stores the snapshot's text under router_<step>. For example,
     * after START and then QUEUE, stream_router is st_start,st_queue, and traceBundle holds both
     * router_st_start and router_st_queue. Nothing is reported here; reporting happens in onStart,
     * onShareStart, onSuccess and onFailed.
     */
    public void markStepWithCost(StreamingSteps step, Bundle extra, int code, String msg, long cost) {
        try {
           Bundle bundle = new Bundle();
           if (extra != null) {
               bundle.putAll(extra);
           }
           bundle.putInt("code", code);
           bundle.putString("message", msg);
           bundle.putLong("costTime", cost);
           appendCommonInfo(bundle);
           if (streamRouter == null) {
               streamRouter = new StringBuffer();
           }
           streamRouter.append(step.getValue()).append(",");
           if (extra != null) {
               traceBundle.putAll(extra);
           }
           traceBundle.putString("stream_router", streamRouter.toString());
           removeSensitiveKeys(bundle);
           // The key is per step, so a step recorded twice, such as RETRY, keeps only its latest
           // snapshot while stream_router lists it twice.
           traceBundle.putString("router_"+step.getValue(), bundle.toString());
           traceBundle.putString("step", step.getValue());
           traceBundle.putInt("code", code);
           traceBundle.putString("message", msg);
           traceBundle.putLong("costTime", cost);
           traceBundle.putString("from", "streamsdk");

        } catch (Exception e) {
            Log.e("CpcElkTracer", new StringBuilder("markStreamingSteps error ").append(e.getMessage()).toString());
        }
    }
}
