/*
 * Drives the player screen end to end. Each test starts a session through CloudSdk.start, builds
 * CloudPlayerActivity from the intent that start fired, and waits on the host listener's messages,
 * which are kept in heard as "code message" strings. setUp starts the local PlatformServer, gives
 * the shadow network internet capability, and runs onAppCreate and then init. tearDown stops the
 * session and waits until AcsPlayerService is idle or ended, so every test begins with a stopped
 * player. freezeDevice makes the platform refuse starts for phone p1, and heardAction matches the
 * JSON fragment a listener message carries.
 */
package com.sq.sdk.cloudgame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.MediaInfo;
import com.galravex.telribex.R;
import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.CloudSdkSuper;
import com.sq.sdk.cloudgame.SdkConfig;
import com.sq.sdk.cloudgame.StartConfig;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.CloudAppClientInternal;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.platform.PlatformServer;

/**
 * A host's start through CloudSdk: LaunchHelper opens the player screen, which launches against
 * the platform stand-in (127.0.0.1:18080, where the access_url strings point) and the native
 * player stand-in, and tells the host's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPlayerLaunchTest {
    /**
     * A CopyOnWriteArrayList, because listener callbacks may add entries off the test thread while
     * await and heardAction read the list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private PlatformServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Adds the internet capability to the active network, so code that checks connectivity
        // finds a usable connection.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        CloudSdkSuper.onAppCreate(app, false);
        assertTrue(CloudSdk.getInstance().init(app, new SdkConfig.Builder(SdkConfig.CloudEnv.NEWTEST).create()));
    }

    @After
    public void tearDown() throws Exception {
        CloudSdk.getInstance().stop(null);
        await(() -> AcsPlayerService.getInstance().isIdleOrEnded());
        server.stop();
    }

    private ActivityController<CloudPlayerActivity> start() {
        // The default start has package "com.demo", which a queued start needs and which launchApp
        // later names.
        return start(new StartConfig.Builder("token", "secret").setPkgName("com.demo"));
    }

    private ActivityController<CloudPlayerActivity> start(StartConfig.Builder builder) {
        // Every start uses phone id p1, the same id freezeDevice targets, and every callback is
        // appended to heard.
        StartConfig config = builder.setUserPhoneId("p1").setListener((code, message) -> heard.add(code + " " + message)).create();
        assertTrue(CloudSdk.getInstance().start(app, config));
        // getNextStartedActivity takes the intent that CloudSdk.start launched. setup runs create,
        // start and resume on the activity built from it, which begins the launch.
        return Robolectric.buildActivity(CloudPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds, with the main looper idled on each round.
        // On failure the assertion message lists everything heard.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(heard.toString(), condition.getAsBoolean());
    }

    private void freezeDevice() throws Exception {
        // Both POSTs must answer 200. Afterwards the platform refuses starts for p1, which the
        // refused-start checks rely on.
        for (String op : new String[]{"device/distribute", "device/freeze"}) {
            HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + op + "?userPhoneId=p1").openConnection();
            c.setRequestMethod("POST");
            assertEquals(200, c.getResponseCode());
        }
    }

    private boolean heardAction(String action, int status) {
        // The trailing comma pins the full status, so heardAction("onFailureConnect", 502) does
        // not match a message whose status is 5021102.
        return heard.stream().anyMatch(m -> m.contains("\"action\":\"" + action + "\",\"status\":" + status + ","));
    }

    @Test
    public void startPlaysInThePlayerScreenUntilTheFirstFrame() throws Exception {
        CloudPlayerActivity activity = start().get();

        await(() -> heardAction("onLaunchSuccess", 0));
        // The loading view must be hidden once the launch has succeeded.
        assertFalse(activity.loadingView.isLoading());
        assertTrue(CloudAppClientInternal.hasActiveSession());
    }

    @Test
    public void refusedStartReachesTheHostWithItsCode() throws Exception {
        freezeDevice();
        CloudPlayerActivity activity = start().get();

        // The platform's 10001 (device unavailable) reaches the host as the start failure 5021102.
        await(() -> heardAction("onFailureConnect", 5021102));
        // A refused start must also take down the loading view, leave no active session and never
        // report a success.
        assertFalse(activity.loadingView.isLoading());
        assertFalse(CloudAppClientInternal.hasActiveSession());
        assertFalse(heardAction("onLaunchSuccess", 0));
    }

    @Test
    public void aQueuedStartThePlatformRefusesReachesTheHostWithItsCode() throws Exception {
        // Without a package name the queue can't be joined (5021001, missing parameters).
        CloudPlayerActivity activity = start(new StartConfig.Builder("token", "secret").setQueue(true)).get();

        await(() -> heardAction("onFailureConnect", 5021001));
        assertFalse(activity.loadingView.isLoading());
    }

    @Test
    public void aSessionTheDeviceDropsIsReportedOnceWithItsCode() throws Exception {
        CloudPlayerActivity activity = start().get();
        await(() -> heardAction("onLaunchSuccess", 0));

        // The native player's 1001 (kicked off) maps to 5021003; every later termination of the
        // same session is swallowed.
        AcsPlayerService.getInstance().onEvent(0, 0, new AcsPlayer.AcsArgs(1001, 0, "kicked"));
        await(() -> heardAction("onTerminal", 0));
        // The count covers every message heard so far, so a second onFailureConnect from the same
        // session would fail the test.
        assertEquals(1, heard.stream().filter(m -> m.contains("onFailureConnect")).count());
        assertTrue(heardAction("onFailureConnect", 5021003));
        // The player has stopped, and the activity shows its dialog to the user.
        assertTrue(AcsPlayerService.getInstance().isIdleOrEnded());
        assertTrue(activity.dialog.isShowing());

        // The next session reports on its own: a refused restart still reaches the host.
        heard.clear();
        freezeDevice();
        start();
        await(() -> heardAction("onFailureConnect", 5021102));
    }

    @Test
    public void exitAndBackTwiceStopThePlayerAndCloseTheScreen() throws Exception {
        CloudPlayerActivity activity = start().get();
        await(() -> heardAction("onLaunchSuccess", 0));
        // The exit button in the navigator bar must stop the player, end the session and finish
        // the activity.
        activity.navigatorBar.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_exit).performClick();
        await(() -> AcsPlayerService.getInstance().isIdleOrEnded());
        assertFalse(CloudAppClientInternal.hasActiveSession());
        assertTrue(activity.isFinishing());

        heard.clear();
        activity = start().get();
        await(() -> heardAction("onLaunchSuccess", 0));
        // Once loaded, the first back only warns; a second one within 2 s leaves.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(CloudAppClientInternal.hasActiveSession());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        await(() -> AcsPlayerService.getInstance().isIdleOrEnded());
    }

    @Test
    public void aFailedJoinLeavesNoErrorForTheNextSessionsStop() throws Exception {
        StartConfig config = new StartConfig.Builder("token", "secret").setUserPhoneId("p1")
                .setListener((code, message) -> heard.add(code + " " + message)).create();
        // the link's token ends in "s=", which is no room session
        CloudSdk.getInstance().joinCloudGame(app, "/game.html?s=gone&t=dGVzdHs=", config);
        Intent join = shadowOf(app).getNextStartedActivity();
        // The roomSession extra carries the link's "s" parameter.
        assertEquals("gone", join.getStringExtra("roomSession"));
        Robolectric.buildActivity(CloudPlayerActivity.class, join).setup();
        // The failed join reaches the host with the same 5021102 code as a refused start.
        await(() -> heardAction("onFailureConnect", 5021102));

        heard.clear();
        CloudPlayerActivity activity = start().get();
        await(() -> heardAction("onLaunchSuccess", 0));
        // Stopping a later, successful session must not bring back the failed join's error, either
        // as an onFailureConnect message or as a showing dialog.
        CloudSdk.getInstance().stop(null);
        await(() -> AcsPlayerService.getInstance().isIdleOrEnded());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(heard.toString(), heard.stream().anyMatch(m -> m.contains("onFailureConnect")));
        assertFalse(activity.dialog != null && activity.dialog.isShowing());
    }

    @Test
    public void launchAppSendsThePackageAndItsClassToTheCloud() throws Exception {
        start();
        await(() -> heardAction("onLaunchSuccess", 0));

        CloudSdk.getInstance().launchApp("com.demo", "com.demo.MainActivity");
        // launchApp must send exactly this JSON message to the player, carrying both the package
        // and its class.
        assertTrue(AcsPlayer.getReceivedMessages().contains(
                "{\"action\":\"_cp_startGame\",\"pkg\":\"com.demo\",\"clazz\":\"com.demo.MainActivity\"}"));
    }

    @Test
    public void keysStopReachingTheCloudWhenTheSessionEnds() throws Exception {
        start();
        await(() -> heardAction("onLaunchSuccess", 0));
        assertTrue(inputEnabled());

        CloudSdk.getInstance().stop(null);
        await(() -> AcsPlayerService.getInstance().isIdleOrEnded());
        assertFalse(inputEnabled());
    }

    // AcsInputEx passes key, touch and text input to the cloud only while enabled.
    private static boolean inputEnabled() throws Exception {
        // The field is private and static, so it is read by reflection with a null receiver.
        Field enabled = AcsInputEx.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(null);
    }

    @Test
    public void theClosedScreenReleasesThePlayer() throws Exception {
        ActivityController<CloudPlayerActivity> controller = start();
        await(() -> heardAction("onLaunchSuccess", 0));

        // Driving the lifecycle through destroy plays the user closing the screen. The activity
        // itself must release the player and end the session.
        controller.pause().stop().destroy();
        await(() -> AcsPlayerService.getInstance().isIdleOrEnded());
        assertFalse(CloudAppClientInternal.hasActiveSession());
    }

    // A phone held sideways: the menu's column is taller than the screen.
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void theStreamStartsClearAndEveryMenuItemCanBeScrolledToAndClicked() throws Exception {
        // The landscape 640x360dp qualifier gives the short screen that the menu must scroll on.
        CloudPlayerActivity activity = start().get();
        await(() -> heardAction("onLaunchSuccess", 0));
        View floatButton = activity.controlPanel.getFloatButton();
        floatButton.performClick();
        // Idling for one second of looper time lets the menu finish opening before any bounds are
        // measured.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Rect button = new Rect();
        floatButton.getGlobalVisibleRect(button);
        assertMenuItemsReachable(activity.findViewById(R.id.sq_cloudplay_ctrl_panel_layout_menu_root), button);

        // The player's debug panel, its keys and the input strip wait for their show calls.
        for (int id : new int[]{R.id.layout_debug_panel, R.id.layout_virkey, R.id.softInputView}) {
            // The resource entry name is the assertion message, so a failure names the view that
            // is showing.
            assertFalse(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }
    }

    /** Each shown item that takes clicks scrolls fully into view, clear of the float button. */
    private static void assertMenuItemsReachable(View view, Rect floatButton) {
        // Recurses through every ViewGroup and checks only leaf views that are shown and have
        // click listeners.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertMenuItemsReachable(((ViewGroup) view).getChildAt(i), floatButton);
            }
        } else if (view.isShown() && view.hasOnClickListeners()) {
            // Passing true asks the parents to scroll the whole view into place immediately, so
            // its bounds can be measured straight away.
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            Rect seen = new Rect();
            // The visible rectangle must keep the view's full height, so scrolling did not clip
            // it, and must not overlap the float button's rectangle.
            assertTrue(view.getResources().getResourceEntryName(view.getId()), view.getGlobalVisibleRect(seen)
                    && seen.height() == view.getHeight() && !Rect.intersects(seen, floatButton));
        }
    }

    /** Robolectric's camera, keeping the one last opened so the test can feed it frames. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Static, so the test can reach the camera that the SDK opened inside its own code.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to Robolectric's own open and remembers the result before returning it.
            return last = ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = OpenedCamera.class)
    public void theCloudsCameraRequestSendsEncodedFramesUntilItsClose() throws Exception {
        // Granting the camera permission lets the SDK open the camera when the record channel asks
        // for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        await(() -> heardAction("onLaunchSuccess", 0));
        // The device's H.264 encoder, here one that passes each 320x240 NV21 frame through.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // The input and output buffers are both one frame long, and the lambda copies the input
        // into the output unchanged.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frame.length, frame.length, (in, out) -> out.put(in)));

        // As the native player asks: camera 1 (in qmax) at 320x240 in H.264, then starts the channel.
        MediaInfo info = new MediaInfo();
        info.codec = 31;
        info.bitrate = 800;
        info.width = 320;
        info.height = 240;
        info.qmax = 1;
        // Channel 2 must be opened with its format before it is started, and the later calls on
        // the recorder all use the same channel number.
        AcsPlayerService.getInstance().onRecordOpen(2, info);
        AcsPlayerService.getInstance().onRecordStarted(2);
        // The recorded format string shows that the requested codec and size were applied to
        // camera 1.
        assertEquals("31,320x240,0,0 camera 1 id 0", AcsPlayer.getRecordFormat(2));
        ShadowCamera camera = shadowOf(OpenedCamera.last);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera.isPreviewing());
        // A fresh copy of the frame is fed on each poll until channel 2 has received at least two
        // frames' worth of bytes, 230400.
        await(() -> {
            camera.invokePreviewCallback(frame.clone());
            return AcsPlayer.getRecordedBytes(2) >= 2L * frame.length;
        });

        // Closing the channel must stop the preview and release the camera.
        AcsPlayerService.getInstance().onRecordClose(2);
        assertTrue(camera.isReleased());
        assertFalse(camera.isPreviewing());
    }
}
