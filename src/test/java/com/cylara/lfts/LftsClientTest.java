/*
 * Tests LftsClient's two failure paths by subclassing it so that outgoing frames are collected in
 * a list instead of sent, and onFailure stores the exception and opens a latch. In the first test,
 * waitEnd polls the collected frames until the last one is a file frame of zero length. Only then
 * does the test feed a JSON error frame back through handleBinary. The second test never answers
 * and relies on the client's own timeout.
 */
package com.cylara.lfts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylara.acsdk.core.CoreMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LftsClientTest {
    /**
     * The stored buffers are the ones sendBuffer received, not copies, and waitEnd reads the list
     * while later sends may still be adding to it.
     */
    private final List<ByteBuffer> frames = new CopyOnWriteArrayList<>();
    /**
     * Opened once, by onFailure; the tests wait on it with a time limit rather than indefinitely.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Exception failure;

    /**
     * Only the last constructor argument varies between tests: it is the timeout that the second
     * test cuts to 300 ms.
     */
    private LftsClient client(long timeoutMs) {
        return new LftsClient(null, null, 0L, timeoutMs) {
            @Override
            public boolean sendBuffer(ByteBuffer buf) {
                // Returning true reports the frame as sent, so the client carries on as if a peer
                // had received it.
                frames.add(buf);
                return true;
            }

            @Override
            public void onFailure(String fileId, String fileName, long totalSize, String filePath, Exception e) {
                failure = e;
                done.countDown();
            }
        };
    }

    private static File file(int size) throws Exception {
        File f = File.createTempFile("lfts", ".apk");
        byte[] data = new byte[size];
        // A fixed seed makes the file's bytes the same on every run.
        new Random(7).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /**
     * Frame layout: a 2-byte type, then an int counting itself plus the payload, then the UTF-8
     * payload. For "{}" that is 8 bytes with a length field of 6; flip rewinds the buffer so it
     * reads from position 0.
     */
    private static ByteBuffer json(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(6 + b.length);
        buf.putShort(LftsClient.TYPE_JSON).putInt(4 + b.length).put(b);
        buf.flip();
        return buf;
    }

    private CoreMessage waitEnd() throws Exception {
        // Each of the 500 rounds sleeps 10 ms, so it gives up after about 5 seconds.
        for (int i = 0; i < 500; i++) {
            if (!frames.isEmpty()) {
                // duplicate() and the absolute getShort(0) leave the stored buffer's position
                // untouched for any later reader.
                ByteBuffer last = frames.get(frames.size() - 1).duplicate();
                if (last.getShort(0) == LftsClient.TYPE_FILE) {
                    CoreMessage m = new CoreMessage().parse(last);
                    // A file frame with no data is taken as the end of the file's data.
                    if (m.length == 0) {
                        return m;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new TimeoutException("no end frame");
    }

    @Test
    public void peerErrorFailsTheUploadWithItsMessage() throws Exception {
        LftsClient client = client(5000);
        String uid = client.submitFile(file(100).getPath(), null, 0);
        // The error is only sent after the whole file has gone out, so it answers a finished
        // upload rather than one still sending.
        waitEnd();
        client.handleBinary(json("{\"action\":\"error\",\"fileUid\":\"" + uid + "\",\"message\":\"write: No space left on device\"}"));
        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertEquals("write: No space left on device", failure.getMessage());
    }

    @Test
    public void noAnswerFailsWithTimeout() throws Exception {
        // With a 300 ms timeout, the 3-second wait below leaves ample room for the timeout to
        // fire.
        LftsClient client = client(300);
        client.submitFile(file(100).getPath(), null, 0);
        assertTrue(done.await(3, TimeUnit.SECONDS));
        assertTrue(failure instanceof TimeoutException);
    }
}
