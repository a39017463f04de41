package com.zallevan.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cylara.utils.AppContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.platform.PlatformServer;

/**
 * The client's platform requests and queued start against the platform stand-in, which the
 * access_url strings point at (127.0.0.1:18080).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAppClientTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        server = new PlatformServer();
        server.start();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static final class Result implements IRequestListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String success;
        volatile String error;

        @Override
        public void onSuccess(String result) {
            success = result;
            done.countDown();
        }

        @Override
        public void onError(String message) {
            error = message;
            done.countDown();
        }

        Result await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    private static Bundle user(String userPhoneId) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", "u1");
        bundle.putString("userPhoneId", userPhoneId);
        bundle.putString("accessToken", "token");
        bundle.putString("secretKey", "secret");
        return bundle;
    }

    @Test
    public void distributedDeviceIsInTheDeviceList() throws Exception {
        Result distribute = new Result();
        CloudAppClient.requestDeviceDistribute(user("p1"), distribute);
        assertNotNull(distribute.await().success);

        Result list = new Result();
        CloudAppClient.requestDeviceList(user(""), list);
        JSONArray devices = new JSONObject(list.await().success).getJSONObject("data").getJSONArray("list");
        assertEquals(1, devices.length());
        assertEquals("p1", devices.getJSONObject(0).getString("userPhoneId"));
    }

    @Test
    public void unreachablePlatformReportsTheConnectFailure() throws Exception {
        server.stop();
        server = null;
        Result list = new Result();
        CloudAppClient.requestDeviceList(user("p1"), list);
        list.await();
        assertEquals(null, list.success);
        assertTrue(list.error, list.error.contains("5021100"));
    }

    @Test
    public void queuedStartJoinsTheQueueAndReportsTheTurn() throws Exception {
        final CountDownLatch turn = new CountDownLatch(1);
        final AtomicReference<Bundle> turnData = new AtomicReference<>();
        CloudAppClient.setQueueListener(new CloudAppQueueListener() {
            @Override
            public void onQueueTurn(Bundle data, boolean optimal, boolean fastLaunch) {
                turnData.set(data);
                turn.countDown();
            }
        });
        Bundle bundle = user("p1");
        bundle.putString("pkgName", "com.demo");
        bundle.putBoolean("useQueue", true);

        assertTrue(CloudAppClient.start(null, bundle));

        assertTrue(turn.await(20, TimeUnit.SECONDS));
        assertEquals("com.demo", turnData.get().getString("pkgName"));
        assertFalse(turnData.get().getString("queueToken", "").isEmpty());
    }
}
