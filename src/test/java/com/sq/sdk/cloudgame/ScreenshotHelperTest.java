package com.sq.sdk.cloudgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.CloudAppClientInternal;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.platform.PlatformServer;

/**
 * The host's screenshot requests through CloudSdk, answered by the platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotHelperTest {
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private PlatformServer platform;

    @Before
    public void setUp() throws Exception {
        platform = new PlatformServer();
        platform.start();
        Application app = RuntimeEnvironment.getApplication();
        CloudSdkSuper.onAppCreate(app, false);
        CloudSdk.getInstance().init(app, new SdkConfig.Builder(SdkConfig.CloudEnv.NEWTEST).create());
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    private ICloudSdkListener listener(String tag) {
        return (code, message) -> answers.add(tag + " " + code + " " + message);
    }

    // Waits, running the main looper, for the answer of tag; returns its code and message.
    private String await(String tag) throws Exception {
        for (int i = 0; i < 1000; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (String a : answers) {
                if (a.startsWith(tag + " ")) {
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
        bundle.putInt("screenshotChannel", channel.ordinal());
        return bundle;
    }

    private static JSONObject data(String answer, int code) throws Exception {
        assertEquals(answer, String.valueOf(code), answer.substring(0, 3));
        JSONObject json = new JSONObject(answer.substring(4));
        assertEquals("onScreenshotUpdate", json.getString("action"));
        return json.getJSONObject("data");
    }

    @Test
    public void urlChannelScreenshotIsOrderedThroughThePlatform() throws Exception {
        Bundle bundle = request("p-shot", ICloudSdkApi.ScreenshotChannel.URL);
        bundle.putString("screenshot_callback_url", "http://127.0.0.1:1/shots");
        CloudSdk.getInstance().notifyScreenshot(bundle, listener("url"));

        JSONObject data = data(await("url"), 200);
        assertEquals("http://127.0.0.1:1/shots", data.getString("url"));
        assertEquals("p-shot", data.getString("deviceId"));
    }

    @Test
    public void failedScreenshotsAnswer400AndFreeTheSdkChannel() throws Exception {
        platform.stop();
        // the SDK channel can't get the device's address
        CloudSdk.getInstance().notifyScreenshot(request("p-gone", ICloudSdkApi.ScreenshotChannel.SDK), listener("sdk"));
        assertEquals("p-gone", data(await("sdk"), 400).getString("deviceId"));
        // the failed request no longer holds the channel
        CloudSdk.getInstance().notifyScreenshot(request("p-gone2", ICloudSdkApi.ScreenshotChannel.SDK), listener("again"));
        assertEquals("p-gone2", data(await("again"), 400).getString("deviceId"));

        Bundle url = request("p-gone", ICloudSdkApi.ScreenshotChannel.URL);
        url.putString("screenshot_callback_url", "http://127.0.0.1:1/shots");
        CloudSdk.getInstance().notifyScreenshot(url, listener("url"));
        assertEquals("p-gone", data(await("url"), 400).getString("deviceId"));
    }

    @Test
    public void deviceScreenshotAnswersThePendingRequestAndRepeatsAreDropped() throws Exception {
        CloudAppClient.requestUserPhoneIp(request("p-hist", ICloudSdkApi.ScreenshotChannel.SDK),
                new IRequestListener() {
                    public void onSuccess(String result) {
                        answers.add("ip " + result);
                    }

                    public void onError(String message) {
                        answers.add("ip " + message);
                    }
                });
        await("ip");
        ScreenshotHelper.Holder.INSTANCE.updateScreenshotInterval(1);
        CloudSdk.getInstance().notifyScreenshot(request("p-hist", ICloudSdkApi.ScreenshotChannel.SDK), listener("sdk"));
        String shot = File.createTempFile("shot", ".png").getPath();

        // the screenshot the device sends, as the client posts it
        CloudAppClientInternal.postScreenshotUpdate("p-hist," + shot);
        assertEquals(shot, data(await("sdk"), 200).getString("path"));
        // one within half the interval is a repeat: it is dropped with the request waiting for it
        CloudSdk.getInstance().notifyScreenshot(request("p-hist", ICloudSdkApi.ScreenshotChannel.SDK), listener("next"));
        CloudAppClientInternal.postScreenshotUpdate("p-hist," + shot);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answers.toString(), answers.toString().contains("next "));
        CloudSdk.getInstance().notifyScreenshot(request("p-hist", ICloudSdkApi.ScreenshotChannel.SDK), listener("later"));
        Thread.sleep(600);
        CloudAppClientInternal.postScreenshotUpdate("p-hist,/nonexistent.png");
        assertEquals("/nonexistent.png", data(await("later"), 400).getString("path"));
    }
}
