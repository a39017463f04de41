/*
 * Checks that StandbyDomainInterceptor, added to an OkHttp client, retries a request whose host
 * cannot be reached on the host named by the telribex.standbyHost property, keeping its path and
 * query. It also checks that without that property the connection failure reaches the caller as an
 * IOException. setUp starts a GameServer on a free port to serve as the standby, and stores an
 * address where nothing listens in telribex.host. tearDown stops the server and clears both
 * properties so they don't reach other tests.
 */
package com.galravex.telribex.base.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.game.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StandbyDomainInterceptorTest {

    private GameServer standby;
    private String deadHost;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, and getBaseUrl later gives the address the standby
        // property is set to.
        standby = new GameServer(0);
        standby.start();
        // A port that was free a moment ago: nothing listens there, so connecting fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadHost = "http://127.0.0.1:" + socket.getLocalPort();
        }
        System.setProperty("telribex.host", deadHost);
    }

    @After
    public void tearDown() {
        standby.stop();
        System.clearProperty("telribex.host");
        System.clearProperty("telribex.standbyHost");
    }

    private Response call(String url) throws IOException {
        // A new client is built for each call, so the interceptor sees the system properties as
        // they are at call time.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new StandbyDomainInterceptor()).build();
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    @Test
    public void unreachablePlatformHostIsRetriedOnStandbyWithSamePath() throws IOException {
        System.setProperty("telribex.standbyHost", standby.getBaseUrl());
        // The request is sent to the dead host, so a 200 can only come from the standby.
        try (Response response = call(deadHost + "/account/pb/api/sdk/user/S1000/sdkLogin?a=1")) {
            assertEquals(200, response.code());
            // The standby's record holds exactly one GET, and its path and the query a=1 are
            // unchanged.
            assertEquals("[GET /account/pb/api/sdk/user/S1000/sdkLogin?a=1]",
                    standby.getRequests().toString());
        }
    }

    @Test
    public void withoutStandbyTheFailureReachesTheCaller() {
        try {
            // close is reached only if the call succeeds; the IOException from the dead port skips
            // both close and fail.
            call(deadHost + "/account/x").close();
            fail("expected the connection failure");
        } catch (IOException expected) {
            // no standby host set: nothing to switch to
        }
    }
}
