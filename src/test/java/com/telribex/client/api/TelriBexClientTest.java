/*
 * Checks that TelriBexClient.init, called after CloudSdkSuper.onAppCreate, brings up the native
 * core so that version() reports a string beginning with "9.1.68,". It runs once with the real
 * application and once with a context that has no external files folder.
 */
package com.telribex.client.api;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import com.sq.sdk.cloudgame.CloudSdkSuper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelriBexClientTest {

    @Test
    public void initLoadsTheNativesTheHostDidNotLoad() {
        Application app = RuntimeEnvironment.getApplication();
        CloudSdkSuper.onAppCreate(app, false);

        // Its log line asks the natives for the core version.
        TelriBexClient.init(app, null);
        assertTrue(TelriBexClient.version(), TelriBexClient.version().startsWith("9.1.68,"));
    }

    @Test
    public void initWithoutExternalStorageKeepsItsWorkspaceInTheAppsOwnFolder() {
        Application app = RuntimeEnvironment.getApplication();
        CloudSdkSuper.onAppCreate(app, false);

        // getExternalFilesDir returns null here, so init runs as on a device with no external
        // storage and must still load the core.
        TelriBexClient.init(new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        }, null);
        assertTrue(TelriBexClient.version(), TelriBexClient.version().startsWith("9.1.68,"));
    }
}
