/*
 * Singleton tracer. It copies the caller's bundle, adds source, code, message and userId, then
 * lets the ELK base class append common info and report it under the given trace type.
 */
package com.sq.sdk.cloudgame.trace;

import android.os.Bundle;

import com.zallevan.client.trace.BaseElkTracer;
import com.zallevan.client.trace.TraceType;

/**
 * SDK 层的轨迹上报（如热更新），经客户端 ELK 上报。
 */
public final class TraceHelper extends BaseElkTracer {
    private static final TraceHelper INSTANCE = new TraceHelper();

    private TraceHelper() {
    }

    /**
     * @param source 轨迹来源，如 PatchManager、SdkApi
     * @param bundle 附加参数，复制后上报，调用方可继续修改
     */
    public static void traceLog(TraceType type, String source, int code, String msg, String userId, Bundle bundle) {
        // The source, code, message and userId keys written next replace any keys of the same name
        // from the caller.
        Bundle trace = bundle == null ? new Bundle() : new Bundle(bundle);
        trace.putString("source", source);
        trace.putInt("code", code);
        trace.putString("message", msg);
        trace.putString("userId", userId);
        INSTANCE.appendCommonInfo(trace);
        INSTANCE.report(type, trace);
    }
}
