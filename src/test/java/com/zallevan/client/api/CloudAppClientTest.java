/*
 * Exercises CloudAppClient's queued start, where a Bundle has useQueue set, against a
 * PlatformServer that runs on this machine. The server is started before each test and stopped
 * after it, so every start talks to a fresh server. One test hears the turn through a
 * CloudAppQueueListener. The other opens AcsQueueDialogActivity, presses its quit button and
 * listens on the Callback.
 */
package com.zallevan.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;

import com.cylara.utils.AppContext;
import com.zallevan.client.queue.AcsQueueDialogActivity;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.platform.PlatformServer;
import testsupport.Waits;

/**
 * The client's queued start against the platform stand-in, which the
 * access_url strings point at (127.0.0.1:18080), and its queue screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAppClientTest {
    /**
     * Created and started in setUp and stopped in tearDown; the null check there covers a setUp
     * that failed before the field was assigned.
     */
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

    /**
     * Builds the identity fields a start needs: userId, accessToken and secretKey are fixed and
     * only userPhoneId varies. Callers add pkgName and useQueue themselves.
     */
    private static Bundle user(String userPhoneId) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", "u1");
        bundle.putString("userPhoneId", userPhoneId);
        bundle.putString("accessToken", "token");
        bundle.putString("secretKey", "secret");
        return bundle;
    }

    @Test
    public void queuedStartJoinsTheQueueAndReportsTheTurn() throws Exception {
        // The listener is not called on the test thread, so a latch and an AtomicReference carry
        // the turn data back to it.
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

        // A true result only means the start was accepted. The turn arrives later through
        // onQueueTurn, so the test waits up to 20 seconds for it.
        assertTrue(CloudAppClient.start(null, bundle));

        assertTrue(turn.await(20, TimeUnit.SECONDS));
        assertEquals("com.demo", turnData.get().getString("pkgName"));
        assertFalse(turnData.get().getString("queueToken", "").isEmpty());
    }

    @Test
    public void quittingTheQueueScreenEndsTheStartAsTheUsersExit() throws Exception {
        final List<String> heard = new CopyOnWriteArrayList<>();
        // A dynamic proxy records the name of each Callback method that is called and returns
        // false for boolean methods and null for the rest, so any callback can be checked without
        // implementing each one.
        CloudAppClient.setCallBack((CloudAppClient.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CloudAppClient.Callback.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        CloudAppClient.setQueueListener(new CloudAppDefaultQueueUiListener());
        Bundle bundle = user("p1");
        bundle.putString("pkgName", "com.demo");
        bundle.putBoolean("useQueue", true);
        assertTrue(CloudAppClient.start(null, bundle));
        ActivityController<AcsQueueDialogActivity> controller = Robolectric.buildActivity(AcsQueueDialogActivity.class).setup();
        AcsQueueDialogActivity screen = controller.get();

        // The quit button is found by position: it is the third child of the first view under the
        // content root.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(2).performClick();
        Waits.waitFor(() -> heard.contains("onUserExit"));
        assertTrue(screen.isFinishing());
        // Leaving the queue counts as the user's exit, so onUserExit is heard and onFailure is
        // not.
        assertFalse(heard.contains("onFailure"));
        // as the system does with a finished screen: the next queue opens its own
        controller.destroy();
    }
}
