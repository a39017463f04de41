/*
 * Exercises CloudSdk's screenshot paths, device channels, speed test, messages and stats against a
 * local PlatformServer and DeviceServer. setUp starts the device server on a temporary directory
 * and then the platform server, whose stream port is set from the device server's port. The SDK is
 * initialised with an init listener whose onMessage calls are recorded; screenshots() reads saved
 * screenshots from them. All answers go into one list, each prefixed by a word the caller chooses.
 * await polls that list while running the main looper, so answers delivered on the main thread are
 * seen.
 */
package com.sq.sdk.cloudgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Waits.waitFor;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.telribex.client.api.TelriBexClient;
import com.zallevan.client.api.IRequestListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.device.DeviceServer;
import standin.platform.PlatformServer;

/**
 * The host's screenshot requests and device channel through CloudSdk, answered by the platform
 * stand-in and the device stand-in whose address it hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotHelperTest {
    /**
     * Answers are added from SDK threads while await and screenshots() iterate;
     * CopyOnWriteArrayList iterates a snapshot and never throws ConcurrentModificationException.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private PlatformServer platform;
    private DeviceServer device;

    @Before
    public void setUp() throws Exception {
        device = new DeviceServer(Files.createTempDirectory("device").toFile());
        device.start();
        platform = new PlatformServer();
        platform.start();
        // The stream port is set to one less than the device server's port; the channel tests
        // below rely on the channels reaching that server.
        platform.setStreamPort(device.getPort() - 1);
        Application app = RuntimeEnvironment.getApplication();
        CloudSdkSuper.onAppCreate(app, false);
        CloudSdk.getInstance().init(app, new SdkConfig.Builder(SdkConfig.CloudEnv.NEWTEST)
                .setSdkInitListener(new ISdkInitListener() {
                    public void onInitResult(int code, String message) {
                    }

                    public boolean onMessage(int code, String message) {
                        answers.add("init " + code + " " + message);
                        return false;
                    }
                }).create());
    }

    @After
    public void tearDown() throws Exception {
        // Screenshots are stopped before the servers they talk to are shut down.
        CloudSdk.getInstance().stopScreenShot();
        platform.stop();
        device.stop(1000);
    }

    private ICloudSdkListener listener(String tag) {
        // Answers from this listener read "tag code message", for example "url 200 {...}".
        return (code, message) -> answers.add(tag + " " + code + " " + message);
    }

    private IRequestListener requestListener(String tag) {
        return new IRequestListener() {
            public void onSuccess(String result) {
                answers.add(tag + " ok " + result);
            }

            public void onError(String message) {
                answers.add(tag + " error " + message);
            }
        };
    }

    // Waits, running the main looper, for the answer of tag; returns its code and message.
    private String await(String tag) throws Exception {
        // Tries up to 1000 rounds with a 20 ms sleep each, about 20 seconds plus looper time,
        // before failing with every answer seen.
        for (int i = 0; i < 1000; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (String a : answers) {
                // The answer is matched on its tag plus a space and is not removed, so one tag is
                // used per request and repeated calls return the same answer.
                if (a.startsWith(tag + " ")) {
                    // Strips the tag and its space, so "url 200 {...}" becomes "200 {...}".
                    return a.substring(tag.length() + 1);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer " + tag + " in " + answers);
    }

    private static Bundle request(String userPhoneId, ICloudSdkApi.ScreenshotChannel channel) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", "u1");
        bundle.putString("userPhoneId", userPhoneId);
        bundle.putString("accessToken", "token");
        bundle.putString("secretKey", "secret");
        // The channel is sent as its enum ordinal, so reordering ScreenshotChannel changes what is
        // sent.
        bundle.putInt("screenshotChannel", channel.ordinal());
        return bundle;
    }

    private static JSONObject data(String answer, int code) throws Exception {
        // The first three characters must be the expected code, for example "400", and the whole
        // answer is shown on failure.
        assertEquals(answer, String.valueOf(code), answer.substring(0, 3));
        JSONObject json = new JSONObject(answer.substring(4));
        assertEquals("onScreenshotUpdate", json.getString("action"));
        return json.getJSONObject("data");
    }

    @Test
    public void urlChannelScreenshotIsOrderedThroughThePlatform() throws Exception {
        Bundle bundle = request("p-shot", ICloudSdkApi.ScreenshotChannel.URL);
        // This URL is expected back unchanged in the answer data, along with the device id.
        bundle.putString("screenshot_callback_url", "http://127.0.0.1:1/shots");
        CloudSdk.getInstance().notifyScreenshot(bundle, listener("url"));

        JSONObject data = data(await("url"), 200);
        assertEquals("http://127.0.0.1:1/shots", data.getString("url"));
        assertEquals("p-shot", data.getString("deviceId"));
    }

    @Test
    public void failedScreenshotsAnswer400AndFreeTheSdkChannel() throws Exception {
        // Stopping the platform first makes every screenshot request below fail.
        platform.stop();
        // the SDK channel can't get the device's address
        CloudSdk.getInstance().notifyScreenshot(request("p-gone", ICloudSdkApi.ScreenshotChannel.SDK), listener("sdk"));
        assertEquals("p-gone", data(await("sdk"), 400).getString("deviceId"));
        // the failed request no longer holds the channel
        CloudSdk.getInstance().notifyScreenshot(request("p-gone2", ICloudSdkApi.ScreenshotChannel.SDK), listener("again"));
        assertEquals("p-gone2", data(await("again"), 400).getString("deviceId"));

        // The URL channel also goes through the platform, so it too is expected to answer 400.
        Bundle url = request("p-gone", ICloudSdkApi.ScreenshotChannel.URL);
        url.putString("screenshot_callback_url", "http://127.0.0.1:1/shots");
        CloudSdk.getInstance().notifyScreenshot(url, listener("url"));
        assertEquals("p-gone", data(await("url"), 400).getString("deviceId"));
    }

    // The saved screenshots the init listener got, by device.
    private JSONObject screenshots() throws Exception {
        JSONObject paths = new JSONObject();
        for (String a : answers) {
            if (a.startsWith("init 200 ")) {
                // substring(5) drops "init " and leaves "200 {...}" for data(); a later save for
                // the same device overwrites the earlier path.
                JSONObject data = data(a.substring(5), 200);
                paths.put(data.getString("deviceId"), data.getString("path"));
            }
        }
        return paths;
    }

    @Test
    public void lineScreenshotsAndTheSdkChannelComeOverEachDevicesChannel() throws Exception {
        CloudSdk.getInstance().setDeviceList(Arrays.asList("p-a", "p-b"));
        CloudSdk.getInstance().initSdkLineScreenshot(request(null, ICloudSdkApi.ScreenshotChannel.SDK));
        // One saved screenshot is expected for each listed device, p-a and p-b.
        waitFor(() -> screenshots().length() == 2);
        for (String id : new String[]{"p-a", "p-b"}) {
            File shot = new File(screenshots().getString(id));
            // Each file must lie in ScreenshotHelper.screenshotDir and must not be empty.
            assertEquals(ScreenshotHelper.screenshotDir, shot.getParent());
            assertTrue(shot.length() > 0);
        }
        // a device with no address yet is asked for it, then its screenshot answers
        CloudSdk.getInstance().notifyScreenshot(request("p-c", ICloudSdkApi.ScreenshotChannel.SDK), listener("sdk"));
        assertTrue(new File(data(await("sdk"), 200).getString("path")).exists());

        // group control opens the channels of the devices but the excluded one; connectDevices the first two
        CloudSdk.getInstance().groupControl(true, request(null, ICloudSdkApi.ScreenshotChannel.SDK), "p-a");
        TelriBexClient.connectDevices(new JSONObject().put("userPhoneIds", new JSONArray(Arrays.asList("p-d", "p-e", "p-f")))
                .put("accessToken", "token").put("secretKey", "secret"), 2);
        // Six channels are expected in all, with p-b twice, none for p-f beyond connectDevices'
        // count of 2; sorting makes the check independent of the order in which channels open.
        waitFor(() -> device.getChannels().size() == 6);
        List<String> channels = new ArrayList<>(device.getChannels());
        Collections.sort(channels);
        assertEquals(Arrays.asList("p-a", "p-b", "p-b", "p-c", "p-d", "p-e"), channels);
    }

    @Test
    public void lineScreenshotsStartWithoutARequestBundle() throws Exception {
        CloudSdk.getInstance().setDeviceList(Arrays.asList("p-n"));
        // A null request bundle must still start line screenshots for the listed devices.
        CloudSdk.getInstance().initSdkLineScreenshot(null);
        waitFor(() -> screenshots().has("p-n"));
    }

    @Test
    public void speedTestsMessagesAndStatsGoToTheDevice() throws Exception {
        // a token-only device becomes the client's device; it is not streaming
        Bundle bundle = request(null, ICloudSdkApi.ScreenshotChannel.SDK);
        // Removing secretKey leaves a request that carries only the token.
        bundle.remove("secretKey");
        CloudSdk.getInstance().resumeScreenshot(bundle, Collections.singletonList("p-m"));
        waitFor(() -> screenshots().has("p-m"));

        CloudSdk.getInstance().speedTest("p-m", requestListener("speed"));
        // a second test while the first runs is refused, and the first keeps its listener
        CloudSdk.getInstance().speedTest("p-m", requestListener("again"));
        assertEquals("error The speed test is running", await("again"));
        // await does not remove answers, so all three calls return the same answer, which must be
        // a success ending in Kbps.
        assertTrue(await("speed"), await("speed").startsWith("ok ") && await("speed").endsWith("Kbps"));
        CloudSdk.getInstance().speedTest("p-none", requestListener("unknown"));
        // p-none has no channel, so its speed test is refused.
        assertEquals("error The phone has not connected", await("unknown"));

        CloudSdk.getInstance().sendCustomMsgToCloudByWs("hello", new JSONObject().put("n", 1));
        CloudSdk.getInstance().saveExtMessageToCloud("p-m", "{\"funcName\":\"ext\"}");
        // Both messages are expected on p-m's channel in the order sent: the custom one with
        // action hello, then the ext one with its funcName.
        waitFor(() -> device.getChannelMessages("p-m").size() == 2);
        assertEquals("hello", device.getChannelMessages("p-m").get(0).getString("action"));
        assertEquals("ext", device.getChannelMessages("p-m").get(1).getString("funcName"));

        CloudSdk.getInstance().traceTelriBexStats(RuntimeEnvironment.getApplication(), "p-m", "token", "ext",
                requestListener("stats"));
        // substring(3) drops "ok " from the success answer, leaving the stats JSON.
        JSONObject stats = new JSONObject(await("stats").substring(3));
        assertEquals("ext", stats.getString("bussLogExt"));
        JSONObject file = new JSONObject(new String(Files.readAllBytes(new File(stats.getString("path")).toPath())));
        // The stats file at the returned path is expected to hold the two messages sent above.
        assertEquals(2, file.getJSONArray("messages").length());
    }
}
