/*
 * Checks requestUploadSdkLogs against a local PlatformServer. Without logFilePath, the SDK's own
 * log is expected to go up zipped; with logFilePath, the given file goes up unchanged. upload()
 * adds the user and device fields and waits for a 200 answer. It then downloads what the server
 * stored at obs/p-log/p-log_logs.zip, so the uploaded bytes themselves are compared.
 */
package com.sq.sdk.cloudgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.platform.PlatformServer;

/**
 * The host's log uploads through CloudSdk: the SDK's own file log, or a given file (the crash
 * report), PUT where the platform stand-in says.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSdkLogUploadTest {
    /**
     * Capacity 2 is enough because each upload reads its one answer before the next starts.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);

    private byte[] upload(PlatformServer platform, Bundle params) throws Exception {
        params.putString("userId", "u1");
        params.putString("userPhoneId", "p-log");
        params.putString("accessToken", "token");
        params.putString("secretKey", "secret");
        CloudSdk.getInstance().requestUploadSdkLogs(params, (code, message) -> answers.add(code + " " + message));
        String answer = answers.poll(20, TimeUnit.SECONDS);
        assertTrue(answer, answer != null && answer.startsWith("200 "));
        // The download path is built from the device id p-log set above, so changing userPhoneId
        // means changing this path too.
        try (InputStream in = new URL(platform.getBaseUrl() + "obs/p-log/p-log_logs.zip").openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void theSdkLogOrTheGivenCrashReportGoesUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudSdkSuper.onAppCreate(app, false);
        CloudSdk.getInstance().init(app, new SdkConfig.Builder(SdkConfig.CloudEnv.NEWTEST).create());
        PlatformServer platform = new PlatformServer();
        platform.start();
        try {
            boolean hasLog = false;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload(platform, new Bundle())))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    // Passes once any entry matches acsdk/log/c_*.txt and has content; on a
                    // ZipInputStream, readAllBytes reads only the current entry.
                    hasLog |= e.getName().matches("acsdk/log/c_.*\\.txt") && zip.readAllBytes().length > 0;
                }
            }
            assertTrue(hasLog);

            File crash = new File(app.getCacheDir(), "crash_report.zip");
            // The crash file holds the five bytes "crash"; getting exactly them back shows the
            // file was sent as given, not zipped again.
            Files.write(crash.toPath(), "crash".getBytes());
            Bundle params = new Bundle();
            params.putString("logFilePath", crash.getPath());
            assertArrayEquals("crash".getBytes(), upload(platform, params));
        } finally {
            platform.stop();
        }
    }
}
