/*
 * Runs PatchTaskHandler.startPatch against a JDK HttpServer on a free local port, which serves an
 * in-memory zip at /patch.zip. The server answers the first "failures" requests with 500 and
 * counts every request in hits. runPatch passes the expected md5, a third argument of 1 and a
 * retry interval, and the md5 test shows that argument yields one retry. It collects download
 * errors and the download result through the listener, then returns the PatchTaskResult once
 * onTaskEnd fires. The tests check the unzip into files/libUnionCloud, the md5 check and the wait
 * before a retry.
 */
package com.sq.sdkhotfix.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.sq.sdkhotfix.bean.PatchTaskParam;
import com.sq.sdkhotfix.bean.PatchTaskResult;
import com.sq.sdkhotfix.download.DownloadTask;
import com.sq.sdkhotfix.listener.OnGetPatchTaskListener;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatchTaskHandlerTest {
    private HttpServer server;
    /**
     * Counts every request, including the ones answered with 500, so tests can assert how many
     * tries were made.
     */
    private final AtomicInteger hits = new AtomicInteger();
    // requests answered with a server error before the patch is served
    private final AtomicInteger failures = new AtomicInteger();
    private final List<Throwable> downloadErrors = new CopyOnWriteArrayList<>();
    /**
     * Built anew in each setUp, and both served by the handler and hashed for the expected md5.
     */
    private byte[] zip;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("libUnionCloud.json"));
            out.write("{\"sdkFixVersionCode\":3}".getBytes(StandardCharsets.UTF_8));
            // A nested native-library entry shows that subdirectories inside the zip are recreated
            // on unzip.
            out.putNextEntry(new ZipEntry("jni/arm64-v8a/liba.so"));
            out.write(new byte[]{1, 2, 3});
        }
        zip = bytes.toByteArray();
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/patch.zip", exchange -> {
            if (hits.incrementAndGet() <= failures.get()) {
                // -1 as the length sends the 500 with no body.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Produces lowercase hex, two digits per byte, 32 characters in all.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Runs a patch task and returns its result once onTaskEnd came; download callbacks arrive on the main looper.
     */
    private PatchTaskResult runPatch(String md5, long retryInterval, AtomicReference<Boolean> downloadOk) throws Exception {
        CountDownLatch end = new CountDownLatch(1);
        AtomicReference<PatchTaskResult> ended = new AtomicReference<>();
        OnGetPatchTaskListener listener = new OnGetPatchTaskListener() {
            public void onTaskStart(PatchTaskResult r) { }
            public void onDownloadStart(PatchTaskResult r, DownloadTask t) { }
            public void onDownloadProgress(PatchTaskResult r, DownloadTask t, int p) { }
            public void onDownloadError(PatchTaskResult r, DownloadTask t, Throwable e) { downloadErrors.add(e); }
            public void onDownloadFinish(PatchTaskResult r, DownloadTask t, boolean ok) { downloadOk.set(ok); }
            public void onUnZipStart(PatchTaskResult r, String zipPath, String dir) { }
            public void onUnzipFinish(PatchTaskResult r, String zipPath, String dir, Throwable e) { }
            public void onTaskEnd(PatchTaskResult r) { ended.set(r); end.countDown(); }
        };
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/patch.zip";
        new PatchTaskHandler().startPatch(context, "libUnionCloud", new PatchTaskParam(url, md5, 1, retryInterval), listener);
        long deadline = System.currentTimeMillis() + 20000;
        // Waits on the latch in 20 ms slices and idles the main looper between them, because the
        // download callbacks are posted there. After 20 seconds the assertNotNull below fails the
        // test.
        while (!end.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("task ended", ended.get());
        return ended.get();
    }

    @Test
    public void downloadsChecksAndUnzipsThePatch() throws Exception {
        // A file already in the target directory, used to show that installing a patch does not
        // wipe what the patch does not contain.
        File old = new File(context.getFilesDir(), "libUnionCloud/old.txt");
        old.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(old)) { w.write("old"); }
        AtomicReference<Boolean> downloadOk = new AtomicReference<>();

        // The upper-cased md5 shows the checksum comparison ignores case, and interval 0 means no
        // wait.
        PatchTaskResult result = runPatch(md5(zip).toUpperCase(), 0, downloadOk);

        assertNull(result.getFinalException());
        assertTrue(downloadOk.get());
        File dir = new File(context.getFilesDir(), "libUnionCloud");
        assertTrue(new File(dir, "libUnionCloud.json").isFile());
        assertEquals(3, new File(dir, "jni/arm64-v8a/liba.so").length());
        assertTrue("files outside the patch stay", old.isFile());
        // The "_tmp" backup of the directory is removed once the install succeeds.
        assertFalse("backup removed", new File(dir.getAbsolutePath() + "_tmp").exists());
        assertTrue(PatchRecordStore.getInstance().getNames().contains("libUnionCloud"));
        // A single request means there was no retry.
        assertEquals(1, hits.get());
    }

    @Test
    public void md5MismatchRetriesThenFailsWithoutUnzipping() throws Exception {
        AtomicReference<Boolean> downloadOk = new AtomicReference<>();

        // A well-formed 32-digit md5 that matches nothing, so every download fails its check.
        PatchTaskResult result = runPatch("0123456789abcdef0123456789abcdef", 0, downloadOk);

        assertFalse(downloadOk.get());
        assertTrue(String.valueOf(result.getFinalException()), result.getFinalException().getMessage().contains("md5"));
        assertEquals("one try and one retry", 2, hits.get());
        assertFalse(new File(context.getFilesDir(), "libUnionCloud/libUnionCloud.json").exists());
        // The downloaded file in the cache directory is deleted after the md5 check fails.
        assertFalse("no partial file kept", new File(context.getCacheDir(), "sdk_patch_download/patch.zip").exists());
    }

    @Test
    public void failedDownloadIsRetriedAfterTheIntervalAndInstalls() throws Exception {
        // Only the first request fails, so the single retry succeeds.
        failures.set(1);
        AtomicReference<Boolean> downloadOk = new AtomicReference<>();
        long start = System.currentTimeMillis();

        PatchTaskResult result = runPatch(md5(zip), 1000, downloadOk);

        assertNull(result.getFinalException());
        assertTrue(downloadOk.get());
        assertEquals("one failure and one retry", 2, hits.get());
        // At least 1000 ms elapsed shows the retry waited for the given interval.
        assertTrue("retried after the interval", System.currentTimeMillis() - start >= 1000);
        assertEquals(1, downloadErrors.size());
        // The one reported error names the HTTP status, here "http code 500".
        assertTrue(downloadErrors.get(0).getMessage(), downloadErrors.get(0).getMessage().contains("http code 500"));
        assertTrue(new File(context.getFilesDir(), "libUnionCloud/libUnionCloud.json").isFile());
    }
}
