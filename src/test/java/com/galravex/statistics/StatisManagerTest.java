/*
 * Each test starts a local GameServer, points STATIS_HOST at it, and calls SDKConfigure.init with
 * the given app id, key "key" and channel "ch", collecting each boolean the init callback reports.
 * The init request itself is the first request the server records, so one event after a good init
 * makes two requests, while a failed init leaves only one. The first test also recomputes the
 * event's signature from its decoded query.
 */
package com.galravex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Waits.waitFor;

import android.app.Activity;

import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.util.MD5Util;

import java.net.URLDecoder;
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

import standin.game.GameServer;

/**
 * Statistics init and event reports against the statistics service's stand-in on this machine,
 * which HttpConstant.STATIS_HOST points at.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisManagerTest {
    private GameServer server;
    /**
     * Filled from the init callback's thread while the test thread polls it through waitFor.
     */
    private final List<Boolean> inits = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new GameServer(0);
        server.start();
        HttpConstant.STATIS_HOST = server.getBaseUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eventsGoOutSignedWithTheUserAfterInit() throws Exception {
        init("s1");
        waitFor(() -> inits.contains(true));
        StatisManager.setUserId("u1", "s1");
        StatisManager.setOnEvent("c_user_coverage", "s1", Collections.singletonMap("k", "v"));

        // Index 0 is the init request and index 1 is the event.
        waitFor(() -> server.getRequests().size() == 2);
        String raw = server.getRequests().get(1);
        assertTrue(raw, raw.startsWith("POST /statis/api/sdk/event?"));
        String event = URLDecoder.decode(raw, "UTF-8");
        for (String field : new String[]{"eventName=c_user_coverage", "userId=u1", "appId=s1", "channel=ch",
                "properties={\"k\":\"v\"}"}) {
            assertTrue(field + " in " + event, event.contains(field));
        }
        // sign = MD5 of the sorted k=v& pairs (decoded) plus the statistics app key
        StringBuilder signed = new StringBuilder();
        String sign = null;
        // Every pair other than sign= is appended in request order with a trailing '&', which
        // matches the sorted order only if the request already sends its pairs sorted. For
        // example, "a=1&b=2&sign=x" gives "a=1&b=2&key" to hash.
        for (String pair : event.substring(event.indexOf('?') + 1).split("&")) {
            if (pair.startsWith("sign=")) {
                sign = pair.substring(5);
            } else {
                signed.append(pair).append('&');
            }
        }
        // "key" is the app key passed to init.
        assertEquals(MD5Util.md5(signed + "key"), sign);
    }

    @Test
    public void failedInitTellsCallerAndDropsEvents() throws Exception {
        // a statistics app without an id is unknown to the service
        init("");
        waitFor(() -> inits.contains(false));
        StatisManager.setOnEvent("enter_game", "s1", Collections.<String, Object>emptyMap());
        // Gives any event request time to reach the server; the count stays at 1, the failed init
        // alone.
        Thread.sleep(300);
        assertEquals(1, server.getRequests().size());
    }

    private void init(String appId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKConfigure.INSTANCE.init(activity, appId, "key", "ch", false, ok -> {
            inits.add(ok);
            // The Kotlin callback must return Unit.
            return Unit.INSTANCE;
        });
    }
}
