/*
 * Runs CloudSdk's device requests against a local PlatformServer with the default NEWTEST config
 * and checks the answers that reach the host's ICloudSdkListener. It then checks that a request is
 * refused once the server is stopped. Answers are queued as "code message", and answer() takes
 * them one at a time, so each request's answer is read in order.
 */
package com.sq.sdk.cloudgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.platform.PlatformServer;

/**
 * The host's device requests through CloudSdk, answered by the platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSdkDeviceTest {
    /**
     * Capacity 4 is enough because each answer is read before the next request is sent.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);

    private String answer() throws Exception {
        String a = answers.poll(20, TimeUnit.SECONDS);
        assertTrue(a != null);
        return a;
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
    public void deviceRequestsAnswerTheHostListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudSdkSuper.onAppCreate(app, false);
        CloudSdk.getInstance().init(app, new SdkConfig.Builder(SdkConfig.CloudEnv.NEWTEST).create());
        ICloudSdkListener listener = (code, message) -> answers.add(code + " " + message);
        PlatformServer platform = new PlatformServer();
        platform.start();
        try {
            CloudSdk.getInstance().requestDeviceDistribute(user("p-dev"), listener);
            assertTrue(answer().startsWith("200 "));
            // With an empty userPhoneId, the list is expected to hold exactly one device: the
            // p-dev distributed above.
            CloudSdk.getInstance().requestDeviceList(user(""), listener);
            String list = answer();
            assertTrue(list, list.startsWith("200 "));
            // substring(4) drops "200 ", leaving the JSON body.
            JSONArray devices = new JSONObject(list.substring(4)).getJSONObject("data").getJSONArray("list");
            assertEquals(1, devices.length());
            assertEquals("p-dev", devices.getJSONObject(0).getString("userPhoneId"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            platform.stop();
        }
        // With the server stopped, the request is expected to fail through the listener with a 400
        // answer containing 5021100.
        CloudSdk.getInstance().requestDeviceList(user("p-dev"), listener);
        String refused = answer();
        assertTrue(refused, refused.startsWith("400 ") && refused.contains("5021100"));
    }
}
