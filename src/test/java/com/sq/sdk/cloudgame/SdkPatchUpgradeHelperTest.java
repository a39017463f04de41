/*
 * Checks the hot-fix update end to end under Robolectric. A local PlatformServer offers a zipped
 * patch, and CloudSdk.init downloads it and unpacks it into the app's files directory. A second
 * simulated host start then loads the recorded patch and sends a load report back to the server.
 * The start helper clears the hot-fix singletons before each start, and await pumps the main
 * looper while it polls. tearDown finalizes the SDK and puts the platform type back to SQC,
 * because the test switches it to CPC on process-wide singletons.
 */
package com.sq.sdk.cloudgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.sq.sdkhotfix.handler.HotFixErrorManager;
import com.sq.sdkhotfix.handler.HotFixHandler;
import com.sq.sdkhotfix.handler.HotFixUpdater;
import com.sq.sdkhotfix.handler.PatchRecordStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.platform.PlatformServer;

/**
 * The SDK's hot-fix update from CloudSdk.init against the platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPatchUpgradeHelperTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, and the SDK learns the address only through
        // getBaseUrl in the test body.
        server = new PlatformServer(0);
        server.start();
    }

    @After
    public void tearDown() {
        // The SDK and SPlatform keep their state in statics, so finalizing and restoring SQC here
        // keeps this test's CPC setting and session out of later tests.
        CloudSdk.getInstance().fini();
        SPlatform.setPlatformType(SPlatform.PlatformType.SQC);
        server.stop();
    }

    // a start of the host: the hot-fix module starts over at onAppCreate, then the SDK inits
    private static boolean start(Application app, SdkConfig config) {
        // Nulling the three static instances makes the next getInstance calls build new objects,
        // so nothing held in memory from the earlier start carries over into the simulated
        // restart.
        HotFixHandler.instance = null;
        HotFixUpdater.instance = null;
        HotFixErrorManager.instance = null;
        CloudSdk.getInstance().fini();
        CloudSdkSuper.onAppCreate(app, false);
        return CloudSdk.getInstance().init(app, config);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper on each round so that callbacks
        // posted to it run. The final assertTrue fails the test if the condition never held.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void initInstallsTheNewerPatchWhoseLoadIsReportedAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The model name and sdkFixVersionCode 1 in this config are what make the report's
        // recordId start with "libUnionCloud_1_" at the end of the test.
        byte[] config = ("{\"sdkModelName\":\"libUnionCloud\",\"sdkVersion\":\"1.0.92\",\"sdkVersionCode\":1092,"
                + "\"sdkFixVersion\":\"1.0.93\",\"sdkFixVersionCode\":1,\"hotFixSign\":\"sq-cloudgame-1.0.93-1\","
                + "\"hotFixSignClassPath\":\"com.sq.sdk.cloudgame.handler.HotFixSign\"}").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // stands for the patch's dex with its own HotFixSign: the JVM loads no dex
            out.putNextEntry(new ZipEntry("patch.jar"));
            out.write(new byte[]{1, 2, 3});
            out.putNextEntry(new ZipEntry("libUnionCloud.json"));
            out.write(config);
        }
        // Makes this zip the patch the server offers to the SDK's update check.
        server.publishSdkFix(zip.toByteArray());
        BusinessInfo platform = new BusinessInfo();
        // Both the API domain and the log domain point at the local server, so the update check
        // and the later report both land where the test can read them.
        platform.domainName = server.getBaseUrl();
        platform.elkDomainName = server.getBaseUrl();
        SdkConfig sdkConfig = new SdkConfig.Builder(SdkConfig.CloudEnv.NEWTEST)
                .setPlatform(SPlatform.PlatformType.CPC).setBusinessInfo(platform).create();

        assertTrue(start(app, sdkConfig));
        File dir = new File(app.getFilesDir(), "libUnionCloud");
        // Done once the json has been written at its full length and the "_tmp" backup directory
        // is gone, that is, once the unzip has finished.
        await(() -> new File(dir, "libUnionCloud.json").length() == config.length
                && !new File(dir.getPath() + "_tmp").exists());
        // 3 is the length of the three-byte patch.jar entry written into the zip.
        assertEquals(3, new File(dir, "patch.jar").length());
        // The PatchRecordStore entry is what the second start goes by when it loads the patch.
        assertTrue(PatchRecordStore.getInstance().getNames().contains("libUnionCloud"));

        // the next start loads the recorded patch; the next update check reports how that went
        assertTrue(start(app, sdkConfig));
        // The report arrives asynchronously after the second start's update check, so the test
        // polls until the server has stored one.
        await(() -> !server.getSdkFixReports().isEmpty());
        JsonObject report = server.getSdkFixReports().get(0);
        assertEquals("1.0.93", report.get("sdkFixVersion").getAsString());
        assertTrue(report.get("recordId").getAsString().startsWith("libUnionCloud_1_"));
    }
}
