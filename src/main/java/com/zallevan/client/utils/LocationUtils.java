/*
 * Fetches an address string from AddressQuery on a single-use background thread, and waits no
 * longer than one second for it. queryLocation is the public entry: it runs the bounded query,
 * logs the result and returns it. A timeout, an interruption or a failure in the lookup becomes an
 * empty string rather than an exception, so callers must treat "" as "no address".
 */
package com.zallevan.client.utils;

import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.cylara.https.AddressQuery;
import com.cylara.utils.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class LocationUtils {

    private static String queryAddressInfo() {
        String addrInfo;
        // The same 1000 ms goes to the query itself and to the future.get deadline, so the worker
        // and the waiting caller give up on the same budget.
        int timeoutMs = 1000;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> future = executor.submit(new Callable<String>() {
            @Override
            public String call() {
                return AddressQuery.query(timeoutMs);
            }
        });
        try {
            addrInfo = future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log.warn("LocationUtils", "queryAddressInfo timeout, timeoutMs=" + timeoutMs);
            future.cancel(true);
            return "";
        } catch (InterruptedException e) {
            Log.warn("LocationUtils", "queryAddressInfo interrupted, timeoutMs=" + timeoutMs);
            future.cancel(true);
            // future.get cleared the interrupt flag, so it is set again here; code further up the
            // caller's stack can then still see the interruption.
            Thread.currentThread().interrupt();
            return "";
        } catch (ExecutionException e) {
            Log.error("LocationUtils", "queryAddressInfo failed: " + android.util.Log.getStackTraceString(e));
            return "";
        } finally {
            // Runs on every path, including success, so each call's worker thread is stopped
            // rather than left behind as one more idle executor per call.
            executor.shutdownNow();
        }
        return addrInfo;
    }

    public static String queryLocation() {
        String location = queryAddressInfo();
        DispatchConcatLogHelper.logConcatStrings(" queryLocation ", location,"LocationUtils");
        return location;
    }


}
