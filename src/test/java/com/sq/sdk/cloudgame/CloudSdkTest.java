/*
 * Checks CloudSdk.init's result and its init listener. A valid application and config return true
 * and produce exactly one 200 answer whose message contains "result":"success". A null application
 * or a null config returns false without calling the listener again.
 */
package com.sq.sdk.cloudgame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudSdkTest {

    @Test
    public void initAnswersThroughTheInitListener() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> answers = new ArrayList<>();
        SdkConfig config = new SdkConfig.Builder(SdkConfig.CloudEnv.NEWTEST)
                .setSdkInitListener(new ISdkInitListener() {
                    @Override
                    public void onInitResult(int code, String message) {
                        answers.add(code + " " + message);
                    }

                    @Override
                    public boolean onMessage(int code, String message) {
                        return false;
                    }
                })
                .create();
        // onAppCreate runs before init, as it does in the other CloudSdk tests.
        CloudSdkSuper.onAppCreate(app, false);

        assertTrue(CloudSdk.getInstance().init(app, config));
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("200 ") && answers.get(0).contains("\"result\":\"success\""));

        assertFalse(CloudSdk.getInstance().init(null, config));
        assertFalse(CloudSdk.getInstance().init(app, null));
        // The count is still one, so neither refused init reported through onInitResult.
        assertEquals(1, answers.size());
    }
}
