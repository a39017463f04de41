/*
 * Drives uploads through CloudSdk.uploadFileToTelriBex to a DeviceServer that writes into a temp
 * storage folder, with PlatformServer handing out the device's address. IRequestListener calls are
 * kept as tagged strings in events, and messages the SDK passes to the host are kept in
 * hostEvents. Each test first looks up the phone's address, then uploads, then waits by running
 * the main looper until the expected event appears. The cases are success, refusal codes,
 * cancelling, and resuming after fini and a new init.
 */
package com.zallevan.client.utils.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.CloudSdkSuper;
import com.sq.sdk.cloudgame.ISdkInitListener;
import com.sq.sdk.cloudgame.SdkConfig;
import com.galravex.telribex.R;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IRequestListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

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
 * Uploads from the host's CloudSdk to the device stand-in, whose address the platform stand-in
 * hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class ObsUploaderTest {
    /**
     * Added to from SDK threads while the test iterates, so copy-on-write lists keep iteration
     * from failing on concurrent adds.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> hostEvents = new CopyOnWriteArrayList<>();
    private PlatformServer platform;
    private DeviceServer device;
    private File storage;

    @Before
    public void setUp() throws Exception {
        storage = Files.createTempDirectory("device").toFile();
        device = new DeviceServer(storage);
        device.start();
        platform = new PlatformServer();
        platform.start();
        // PortsHelper's socket address is aport plus one by default, so handing out the device's
        // port minus one makes uploads land on the DeviceServer.
        platform.setStreamPort(device.getPort() - 1);
        initSdk();
    }

    /**
     * Runs onAppCreate and then CloudSdk init in the NEWTEST environment, keeping each message the
     * SDK gives the host. It is called again after fini to bring the SDK back.
     */
    private void initSdk() {
        Application app = RuntimeEnvironment.getApplication();
        CloudSdkSuper.onAppCreate(app, false);
        CloudSdk.getInstance().init(app, new SdkConfig.Builder(SdkConfig.CloudEnv.NEWTEST)
                .setSdkInitListener(new ISdkInitListener() {
                    public void onInitResult(int code, String message) {
                    }

                    public boolean onMessage(int code, String message) {
                        hostEvents.add(message);
                        return false;
                    }
                }).create());
    }

    @After
    public void tearDown() throws Exception {
        // Puts the bandwidth back to -1 so that a slow limit set by one test does not carry into
        // the next.
        CloudAppClient.setUploadBandwidth(-1);
        platform.stop();
        device.stop(1000);
    }

    /**
     * Each call becomes one string made of the tag, then ok, err or progress, then the text or the
     * percentage.
     */
    private IRequestListener listener(String tag) {
        return new IRequestListener() {
            public void onSuccess(String s) {
                events.add(tag + " ok " + s);
            }

            public void onError(String s) {
                events.add(tag + " err " + s);
            }

            public void onProgress(String s, float p) {
                events.add(tag + " progress " + p);
            }
        };
    }

    // Waits, running the main looper, for an event that starts with prefix and holds text.
    private String await(String prefix, String text) throws Exception {
        // Up to 1000 rounds of 20 ms, about 20 seconds. Each round idles the main looper so
        // callbacks posted there run, then scans events and returns the text after the prefix.
        for (int i = 0; i < 1000; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (String e : events) {
                if (e.startsWith(prefix) && e.contains(text)) {
                    return e.substring(prefix.length());
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + prefix + text + " in " + events);
    }

    // A device the host knows: its address comes from the platform.
    private Bundle device(String userPhoneId) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("userId", "u1");
        bundle.putString("userPhoneId", userPhoneId);
        bundle.putString("accessToken", "token");
        bundle.putString("secretKey", "secret");
        // The address lookup must succeed before the Bundle is used for an upload. Clearing events
        // afterwards keeps its reply out of the upload's checks.
        CloudAppClient.requestUserPhoneIp(bundle, listener("ip"));
        await("ip ok ", "");
        events.clear();
        return bundle;
    }

    private static File apk(int size) throws Exception {
        File f = File.createTempFile("demo", ".apk");
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void apkFromCloudSdkReachesTheDeviceAndIsInstalled() throws Exception {
        File apk = apk(100000);
        CloudSdk.getInstance().uploadFileToTelriBex("com.demo", apk.getPath(), FileMimeType.APK, device("p-apk"),
                listener("up"));

        JSONObject model = new JSONObject(await("up ok ", "\"pkgName\""));
        assertEquals("com.demo", model.getString("pkgName"));
        await("up progress ", "100.0");
        // the device took the file, installed it and was told to drop its copy
        JSONObject deleted = null;
        // Polls the device's messages for about 2 seconds and keeps the last deleteFile message
        // seen.
        for (int i = 0; i < 100 && deleted == null; i++) {
            Thread.sleep(20);
            for (JSONObject m : device.getMessages()) {
                deleted = "deleteFile".equals(m.optString("action")) ? m : deleted;
            }
        }
        assertEquals(apk.getName(), new File(deleted.getString("filename")).getName());
        boolean hostTold = false;
        for (String e : hostEvents) {
            hostTold |= e.contains("\"action\":\"onAppUploading\"") && e.contains("\"status\":\"success\"");
        }
        assertTrue(hostEvents.toString(), hostTold);
        // A finished upload leaves no record in that phone's upload list.
        assertTrue(ObsUploader.getUploadList("p-apk").isEmpty());
    }

    @Test
    public void imageAndFileReachTheirFoldersOnTwoDevices() throws Exception {
        File png = File.createTempFile("shot", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        File txt = File.createTempFile("notes", ".txt");
        Files.write(txt.toPath(), "to the device".getBytes(StandardCharsets.UTF_8));
        Bundle img = device("p-img");
        // Images and files each need a saveTargetDir, which becomes a folder under the device's
        // storage.
        img.putString("saveTargetDir", "DCIM/Shots");
        Bundle doc = device("p-doc");
        doc.putString("saveTargetDir", "Download");
        CloudSdk.getInstance().uploadFileToTelriBex("shot.png", png.getPath(), FileMimeType.IMAGE, img, listener("img"));
        CloudSdk.getInstance().uploadFileToTelriBex("notes.txt", txt.getPath(), FileMimeType.FILES, doc, listener("doc"));

        await("img ok ", "\"pkgName\"");
        await("doc ok ", "\"pkgName\"");
        // Both files arrive byte for byte under the local file name, not the pkgName given to the
        // upload.
        assertArrayEquals(Files.readAllBytes(png.toPath()),
                Files.readAllBytes(new File(storage, "DCIM/Shots/" + png.getName()).toPath()));
        assertArrayEquals(Files.readAllBytes(txt.toPath()),
                Files.readAllBytes(new File(storage, "Download/" + txt.getName()).toPath()));
        String host = String.valueOf(hostEvents);
        assertTrue(host, host.contains("\"action\":\"onImageUploading\",\"isSuccess\":true,\"pkgName\":\"shot.png\"")
                && host.contains("\"action\":\"onFilesUploading\",\"isSuccess\":true,\"pkgName\":\"notes.txt\""));
        assertTrue(ObsUploader.getUploadList("p-img").isEmpty() && ObsUploader.getUploadList("p-doc").isEmpty());
    }

    @Test
    public void refusedUploadsReachTheListenerWithTheirCode() throws Exception {
        Bundle user = device("p-refuse");
        File apk = apk(100000);
        // the device's storage answer is below the minimum free space
        device.setAvailStorage(50L << 20);
        Bundle query = new Bundle(user);
        query.putBoolean("queryCloudStorage", true);
        CloudSdk.getInstance().uploadFileToTelriBex("com.full", apk.getPath(), FileMimeType.APK, query, listener("full"));
        String full = await("full err ", "com.full");
        assertTrue(full, full.contains("[10001]") && full.contains("50.00MB"));

        // the device refuses the file while it is written
        device.setAvailStorage(1000);
        // Without queryCloudStorage the upload is sent. Its error carries the app's
        // not-enough-space string, and no partial file is left in storage.
        CloudSdk.getInstance().uploadFileToTelriBex("com.big", apk.getPath(), FileMimeType.APK, user, listener("big"));
        String big = await("big err ", "com.big");
        assertTrue(big, big.contains("[10001]")
                && big.contains(RuntimeEnvironment.getApplication().getString(R.string.streamsdk_ui_upload_space_not_enough)));
        assertEquals(0, storage.list().length);

        // checked before anything is sent
        CloudSdk.getInstance().uploadFileToTelriBex("com.gone", "/nonexistent.apk", FileMimeType.APK, user, listener("gone"));
        // A missing path gives 10005, and a folder gives 10004.
        assertTrue(await("gone err ", "com.gone").contains("[10005]"));
        CloudSdk.getInstance().uploadFileToTelriBex("com.dir", storage.getPath(), FileMimeType.FILES, user, listener("dir"));
        assertTrue(await("dir err ", "com.dir").contains("[10004]"));
        // an image or a file needs the folder it goes to
        CloudSdk.getInstance().uploadFileToTelriBex("com.nodir", apk.getPath(), FileMimeType.IMAGE, user, listener("nodir"));
        // The file exists, but an IMAGE upload without saveTargetDir still gives 10005.
        assertTrue(await("nodir err ", "com.nodir").contains("[10005]"));
        assertTrue(ObsUploader.getUploadList("p-refuse").isEmpty());
    }

    @Test
    public void cancelStopsTheTransferAndDropsTheRecord() throws Exception {
        Bundle user = device("p-cancel");
        // A bandwidth of 8 slows the 100000-byte upload enough that progress is seen and the
        // cancel arrives mid-transfer.
        CloudAppClient.setUploadBandwidth(8);
        CloudSdk.getInstance().uploadFileToTelriBex("com.slow", apk(100000).getPath(), FileMimeType.APK, user,
                listener("slow"));
        await("slow progress ", "");

        CloudSdk.getInstance().cancelUploadFile("p-cancel", "com.slow", listener("cancel"));
        assertTrue(new JSONObject(await("cancel ok ", "")).getBoolean("isSuccess"));
        // Waits about 2 seconds for the partly written file to leave storage.
        for (int i = 0; i < 100 && storage.list().length > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, storage.list().length);
        assertTrue(ObsUploader.getUploadList("p-cancel").isEmpty());
    }

    @Test
    public void interruptedUploadResumesWhenTheDeviceListIsSetAfterFini() throws Exception {
        Bundle user = device("p-resume");
        CloudAppClient.setUploadBandwidth(8);
        CloudSdk.getInstance().uploadFileToTelriBex("com.resume", apk(100000).getPath(), FileMimeType.APK, user,
                listener("first"));
        await("first progress ", "");

        // fini ends the SDK mid-transfer. After the limit is lifted and the SDK is set up again,
        // setDeviceList naming the phone lets the upload resume.
        CloudSdk.getInstance().fini();
        CloudAppClient.setUploadBandwidth(-1);
        initSdk();
        CloudSdk.getInstance().setDeviceList(java.util.Collections.singletonList("p-resume"));
        // Polls for about 20 seconds, idling the main looper each round, until a host message
        // reports success.
        for (int i = 0; i < 1000 && !String.valueOf(hostEvents).contains("\"status\":\"success\""); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String host = String.valueOf(hostEvents);
        assertTrue(host, host.contains("\"status\":\"success\"") && host.contains("com.resume"));
    }
}
