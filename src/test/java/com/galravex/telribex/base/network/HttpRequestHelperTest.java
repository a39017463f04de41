/*
 * Starts a JDK HttpServer on a loopback port chosen by the system. Its single handler records each
 * request as "METHOD URI device=<header>" and answers 404 "gone" for /missing and 200 {"code":200}
 * for everything else. get() sends one request through a new HttpRequestHelper and blocks on the
 * results queue, where both callbacks put their text, so each test reads the answer to its own
 * request. tearDown releases HttpRequestHelper before stopping the server.
 */
package com.galravex.telribex.base.network;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.urlhttp.CallBack;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpRequestHelper's GET against a server on this machine: the params reach it as the query
 * string (with the shared "device" header), a 2xx body reaches onSuccess and any other status
 * reaches onFailure with its code.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestHelperTest {

    private HttpServer server;
    private String base;
    /**
     * Blocking queues carry values from the server's and the callbacks' threads to the test
     * thread.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, including /missing.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " device=" + exchange.getRequestHeaders().getFirst("device"));
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] body = (missing ? "gone" : "{\"code\":200}").getBytes("UTF-8");
            // The body length is sent as a fixed content length, matching the bytes written below.
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built from the port actually bound, since port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Released after every test so the next test starts without the previous one's state.
        HttpRequestHelper.release();
        server.stop(0);
    }

    private String get(String path, Map<String, Object> params) throws InterruptedException {
        new HttpRequestHelper().sendGetRequest(base + path, new CallBack() {
            @Override
            public void onSuccess(String result) {
                results.add("ok " + result);
            }

            @Override
            public void onFailure(int code, String message) {
                results.add(code + " " + message);
            }
        }, params, new HashMap<String, String>());
        // Returns null after 10 seconds with no callback, which fails the comparison instead of
        // hanging the test.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void getSendsParamsAsQueryAndDeliversBody() throws InterruptedException {
        // A LinkedHashMap keeps the parameters in insertion order, which the expected query string
        // depends on.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("game_id", 7);
        params.put("name", "a b");
        assertEquals("ok {\"code\":200}", get("/config", params));
        // The space in "a b" arrives as %20, not '+', and the header reads "android".
        assertEquals("GET /config?game_id=7&name=a%20b device=android", requests.poll());
    }

    @Test
    public void non2xxReachesOnFailureWithCode() throws InterruptedException {
        // The 404 body "gone" becomes the failure message.
        assertEquals("404 gone", get("/missing", new HashMap<String, Object>()));
    }
}
