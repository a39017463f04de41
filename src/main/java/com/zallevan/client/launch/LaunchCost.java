/*
 * Measures launch time from the moment traceClickStart stamps "traceCostTime" into the launch
 * bundle: traceCostInPartKey logs intermediate marks, and endTraceCostTime reports the total as
 * success or failure to ElkCpcStreamTracer. The shared ended flag allows one end report per click,
 * so further end calls are ignored until traceClickStart runs again.
 */
package com.zallevan.client.launch;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.trace.ElkCpcStreamTracer;
import com.cylara.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 启动耗时统计: 从点击启动 ("traceCostTime") 到各阶段以及首帧/失败的耗时, 结果写入 ELK 启动轨迹
 */
public final class LaunchCost {
    private static final String TAG = "LaunchCost";
    /**
     * One end report per click; traceClickStart arms it again.
     */
    private static final AtomicBoolean ended = new AtomicBoolean(false);

    private LaunchCost() {
    }

    public static void traceClickStart(Bundle bundle) {
        // An existing stamp is kept, so a bundle launched again keeps its first click time.
        if (!bundle.containsKey("traceCostTime")) {
            bundle.putLong("traceCostTime", System.currentTimeMillis());
        }
        ended.set(false);
        ElkCpcStreamTracer.getInstance().onStart(bundle);
    }

    private static long costOf(Bundle bundle) {
        long begin = bundle == null ? 0 : bundle.getLong("traceCostTime", 0);
        // Returns 0 without a stamp; e.g. a stamp of 1000 with the clock at 1812 gives 812.
        return begin > 0 ? System.currentTimeMillis() - begin : 0;
    }

    /**
     * Logs the time from the click to this part, e.g. "http_autostream_end 812ms".
     */
    public static void traceCostInPartKey(Bundle bundle, String partKey) {
        Log.info(TAG, "[cost] " + partKey + " " + costOf(bundle) + "ms");
    }

    public static void endTraceCostTime(Bundle bundle, boolean success, int code, String msg) {
        // getAndSet makes the check and the set one step, so two threads ending at once still
        // report only once.
        if (ended.getAndSet(true)) {
            return;
        }
        long cost = costOf(bundle);
        Log.info(TAG, "[cost] end success " + success + ", code " + code + ", " + cost + "ms");
        if (success) {
            ElkCpcStreamTracer.getInstance().onSuccess(bundle, code, msg, cost);
        } else {
            ElkCpcStreamTracer.getInstance().onFailed(bundle, code, msg, cost);
        }
    }

    /**
     * Ends the trace of the current launch when traceId names it (an empty id matches too).
     */
    public static void endTraceCostTime(String traceId, boolean success, int code, String msg) {
        Bundle bundle = PlayerLauncher.getInstance().getCachedBundle();
        String current = bundle.getString("traceId", "");
        // Example: ids "a" and "b" are skipped; "a" against "a", or either side empty, ends the
        // trace.
        if (!TextUtils.isEmpty(traceId) && !TextUtils.isEmpty(current) && !traceId.equals(current)) {
            Log.info(TAG, "endTraceCostTime traceId " + traceId + " is not the current " + current);
            return;
        }
        endTraceCostTime(bundle, success, code, msg);
    }
}
