/*
 * Runs HttpHelper against a JDK HttpServer on a free loopback port. /api stores the method, URI,
 * X-Token header and body in seen, and it always answers 403 with a JSON code. Tests can therefore
 * check both what was sent and that a refusal still returns its body. /ok.bin serves a payload and
 * /gone.bin answers 404, for the download test.
 */
package com.cylara.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The platform requests (IRequest) and file downloads (backup restore) go through HttpHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private HttpServer server;
    private String base;
    /**
     * volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String seen;

    private static void answer(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reports back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            seen = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Token")
                    + " " + new String(in, StandardCharsets.UTF_8);
            answer(ex, 403, "{\"code\":10008}");
        });
        server.createContext("/ok.bin", ex -> answer(ex, 200, "payload"));
        server.createContext("/gone.bin", ex -> answer(ex, 404, "none"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void requestsCarryTheirPartsAndRefusalsKeepTheirBody() {
        HttpHelper.RequestParams post = new HttpHelper.RequestParams(base + "/api", 3000);
        // With params null only the raw body is sent, so the recorded URI has no query.
        post.params = null;
        post.headers = Collections.singletonMap("X-Token", "t1");
        post.body = "roomSession=r1".getBytes();
        HttpHelper.HttpResponse r = HttpHelper.post(post);
        assertEquals("POST /api t1 roomSession=r1", seen);
        assertEquals(403, r.statusCode);
        // The expected body ends with a newline that the server never sent.
        assertEquals("{\"code\":10008}\n", r.body);

        HttpHelper.RequestParams get = new HttpHelper.RequestParams(base + "/api", 3000);
        // A new RequestParams starts with a non-null params map, and the GET carries pkg in its
        // query together with a sign.
        get.params.put("pkg", "a.b");
        r = HttpHelper.get(get);
        assertTrue(seen, seen.startsWith("GET /api?"));
        assertTrue(seen, seen.contains("pkg=a.b") && seen.contains("sign="));
        assertEquals("{\"code\":10008}\n", r.body);

        // A post that carries only query params sends an empty body.
        HttpHelper.RequestParams queryOnly = new HttpHelper.RequestParams(base + "/api", 3000);
        queryOnly.params.put("pkg", "a.b");
        r = HttpHelper.post(queryOnly);
        assertTrue(seen, seen.startsWith("POST /api?") && seen.contains("pkg=a.b"));
        assertEquals(403, r.statusCode);

        // Once the server is stopped the connection fails, and the result is statusCode -1 with a
        // null body rather than an exception.
        server.stop(0);
        r = HttpHelper.get(new HttpHelper.RequestParams(base + "/api", 1000));
        assertEquals(-1, r.statusCode);
        assertNull(r.body);
    }

    @Test
    public void downloadReplacesTheFileOnlyWhenServedAndACancelIsRefused() throws Exception {
        File file = File.createTempFile("restore", ".bin");
        Files.write(file.toPath(), "old backup".getBytes());

        // A 404 leaves the existing file untouched, so the old backup survives.
        HttpHelper.HttpResponse r = HttpHelper.download(base + "/gone.bin", 3000, file, null);
        assertEquals(404, r.statusCode);
        assertEquals("old backup", new String(Files.readAllBytes(file.toPath())));

        r = HttpHelper.download(base + "/ok.bin", 3000, file, null);
        assertEquals(200, r.statusCode);
        assertEquals("payload", new String(Files.readAllBytes(file.toPath())));

        HttpHelper.RequestParams cancelled = new HttpHelper.RequestParams("GET", base + "/ok.bin", 3000);
        cancelled.file = file;
        // A request already marked cancelled is expected to answer 403 with body Interrupted and
        // to leave the file empty, even though it held payload before.
        cancelled.cancelled = true;
        r = HttpHelper.download(cancelled);
        assertEquals(403, r.statusCode);
        assertEquals("Interrupted", r.body);
        assertFalse(file.length() > 0);
    }
}
