package com.galravex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Waits.waitFor;

import android.app.Activity;

import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.util.MD5Util;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Statistics init and event reports against a statistics-service stand-in on this machine, which
 * HttpConstant.STATIS_HOST points at.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisManagerTest {
    private HttpServer server;
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final List<Boolean> inits = new CopyOnWriteArrayList<>();
    private volatile String reply = "{\"code\":200}";

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(exchange.getRequestURI().getPath() + "?"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        HttpConstant.STATIS_HOST = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void eventsGoOutSignedWithTheUserAfterInit() throws Exception {
        init();
        waitFor(() -> inits.contains(true));
        StatisManager.setUserId("u1", "s1");
        StatisManager.setOnEvent("c_user_coverage", "s1", Collections.singletonMap("k", "v"));

        waitFor(() -> bodies.size() == 2);
        String raw = bodies.get(1);
        assertTrue(raw, raw.startsWith("/statis/api/sdk/event?"));
        String event = URLDecoder.decode(raw, "UTF-8");
        for (String field : new String[]{"eventName=c_user_coverage", "userId=u1", "appId=s1", "channel=ch",
                "properties={\"k\":\"v\"}"}) {
            assertTrue(field + " in " + event, event.contains(field));
        }
        // sign = MD5 of the sorted k=v& pairs (decoded) plus the statistics app key
        StringBuilder signed = new StringBuilder();
        String sign = null;
        for (String pair : event.substring(event.indexOf('?') + 1).split("&")) {
            if (pair.startsWith("sign=")) {
                sign = pair.substring(5);
            } else {
                signed.append(pair).append('&');
            }
        }
        assertEquals(MD5Util.md5(signed + "key"), sign);
    }

    @Test
    public void failedInitTellsCallerAndDropsEvents() throws Exception {
        reply = "{\"code\":500,\"msg\":\"bad app\"}";
        init();
        waitFor(() -> inits.contains(false));
        StatisManager.setOnEvent("enter_game", "s1", Collections.<String, Object>emptyMap());
        Thread.sleep(300);
        assertEquals(1, bodies.size());
    }

    private void init() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKConfigure.INSTANCE.init(activity, "s1", "key", "ch", false, ok -> {
            inits.add(ok);
            return Unit.INSTANCE;
        });
    }
}
