/*
 * Drives AcsPlayerDaemon through setup, a launch with an empty Bundle, and close, recording the
 * callback events in a synchronized list. Two latches let the test block until the first frame and
 * until termination, each for at most ten seconds. The test checks the playing state at both
 * points and expects exactly initialized, firstFrame and terminated, in that order.
 */
package com.cylara.acsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.widget.PermissionListener;
import com.cylara.utils.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcsPlayerDaemonTest {

    @Test
    public void launchPlaysUntilTheFirstFrameAndCloseTerminates() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        // Synchronized because the callbacks may run on threads other than the test thread.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch firstFrame = new CountDownLatch(1);
        final CountDownLatch terminated = new CountDownLatch(1);
        // Only the lifecycle and error callbacks record anything, and an onError entry would break
        // the exact-list check at the end.
        PlayerCallback callback = new PlayerCallback() {
            public void onInitialized() { events.add("initialized"); }
            public void onTerminated() { events.add("terminated"); terminated.countDown(); }
            public void onFirstFrame() { events.add("firstFrame"); firstFrame.countDown(); }
            public void onSample(int type, StreamSample sample) { }
            public void onChat(ChatMessage chat) { }
            public void onError(int code, String msg) { events.add("error " + code); }
            public void onOrientationChanged(int orientation) { }
            public void onMtuChanged() { }
            public void requestPermissions(PermissionListener listener, String[] permissions) { }
        };
        AcsPlayerDaemon daemon = new AcsPlayerDaemon();

        // Setup must succeed with a null second argument.
        assertTrue(daemon.setup(callback, null));
        Bundle args = new Bundle();
        assertTrue(daemon.launch(args));

        assertTrue(firstFrame.await(10, TimeUnit.SECONDS));
        // isPlaying is checked here and again after termination, so close is expected to turn it
        // false.
        assertTrue(daemon.isPlaying());
        daemon.close();
        assertTrue(terminated.await(10, TimeUnit.SECONDS));
        assertFalse(daemon.isPlaying());
        assertEquals(Arrays.asList("initialized", "firstFrame", "terminated"), events);
    }
}
