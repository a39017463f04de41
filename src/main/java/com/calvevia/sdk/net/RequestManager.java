/*
 * Hands each request to an unbounded cached thread pool, so requests never wait for one another,
 * and turns each outcome into a single Response call.
 */
package com.calvevia.sdk.net;

import com.calvevia.sdk.log.Logger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on a worker pool; the Response hears on that worker thread.
 */
public class RequestManager {

    private static final RequestManager sInstance = new RequestManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static RequestManager getInstance() {
        return sInstance;
    }

    public void excute(final HttpClient client, final RequestBase request, final Response response) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient.Result result;
                try {
                    result = client.execute(request);
                } catch (IOException | RuntimeException e) {
                    Logger.debug().i(request.getUrlString() + " failed: " + e);
                    response.onFailure(-1, String.valueOf(e.getMessage()));
                    return;
                }
                // Only 2xx counts as success; e.g. a 404 or 500 goes to onFailure with its own
                // code.
                if (result.code >= 200 && result.code < 300) {
                    response.onSuccess(result.code, result.message, result.body);
                } else {
                    response.onFailure(result.code, result.message);
                }
            }
        });
    }
}
