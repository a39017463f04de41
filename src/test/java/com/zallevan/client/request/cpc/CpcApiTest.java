/*
 * Runs the CPC start flow of CpcApiManager's api against a com.sun HttpServer on a free local
 * port; its address is set as HttpConfig's third domain before each test. The handler records the
 * last path and body and answers 200 with whatever reply the test set. A reply with code 1 copies
 * address, aport and supplierType into the caller's Bundle, and another code leaves the Bundle
 * untouched. ResponseChecker turns a refusal code into a ForceCloseException.
 */
package com.zallevan.client.request.cpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.zallevan.client.exception.ForceCloseException;
import com.cylara.utils.AppContext;
import com.sq.api.core.HttpResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The CPC start flow against a platform stand-in on this machine, which HttpConfig's domain
 * setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class CpcApiTest {
    private HttpServer server;
    /**
     * volatile because the handler runs on the server's threads while the test sets and reads
     * these fields on its own thread.
     */
    private volatile String reply;
    private volatile String lastPath;
    private volatile String lastBody;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            lastPath = exchange.getRequestURI().getPath();
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // reply must be set before any request; each test assigns it first.
            byte[] out = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        String domain = "http://localhost:" + server.getAddress().getPort() + "/";
        HttpConfig.initConfig(RuntimeEnvironment.getApplication(), HttpConfig.CloudEnv.SQC,
                new String[]{"", "", domain}, "app", "", "ak", "secret", "channel", false, "telribex", "");
        CpcApiManager.getInstance().reset();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void startStreamingFlowTakesTheDeviceFromTheReply() {
        reply = "{\"code\":\"1\",\"data\":{\"address\":\"device.local\",\"aport\":5000,\"supplierType\":1}}";
        Bundle bundle = new Bundle();
        bundle.putString("userPhoneId", "p1");

        assertTrue(CpcApiManager.getInstance().getApi().startStreamingFlow(bundle));

        // The request goes to /cpc/v1/streaming/startFlow, and its JSON body carries the Bundle's
        // userPhoneId.
        assertEquals("/cpc/v1/streaming/startFlow", lastPath);
        assertTrue(lastBody.contains("\"userPhoneId\":\"p1\""));
        assertEquals("device.local", bundle.getString("address"));
        assertEquals(5000, bundle.getInt("aport"));
        assertEquals(1, bundle.getInt("supplierType"));
    }

    @Test
    public void refusedStartChangesNothing() {
        reply = "{\"code\":\"5021207\",\"message\":\"busy\",\"data\":{\"address\":\"device.local\"}}";
        Bundle bundle = new Bundle();

        // Code 5021207 is not success, so the result is false and the reply's address is not
        // copied.
        assertFalse(CpcApiManager.getInstance().getApi().startStreamingFlow(bundle));
        assertNull(bundle.getString("address"));
    }

    @Test
    public void checkerPassesOnThePlatformsRefusal() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        try {
            // Status 200 alone does not pass: a body code other than success makes check throw,
            // carrying the code as an int and the message.
            ResponseChecker.check(new HttpResponse(200, "{\"code\":\"5021340\",\"message\":\"no device\"}", null));
            fail();
        } catch (ForceCloseException e) {
            assertEquals(5021340, e.getErrCode());
            assertEquals("no device", e.getErrMsg());
        }
    }
}
