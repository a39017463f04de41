/*
 * Wires a sending LftsClient directly to a receiving BaseTransport: each buffer passed to
 * sendBuffer is fed to the transport, whose onChunk parses a CoreMessage and writes it to a
 * FileReceiver. The FileReceiver is created from the first chunk's header. When the receiver's
 * callback reports completion, it builds a JSON "complete" frame and hands it back through
 * client.handleBinary, which leads to onSuccess and opens the latch. The whole round trip runs
 * inside calls to sendBuffer, on whichever thread the client sends from.
 */
package com.cylara.lfts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylara.acsdk.core.CoreMessage;
import com.cylara.acsdk.transport.BaseTransport;
import com.cylara.acsdk.transport.FileReceiver;
import com.cylara.acsdk.transport.FileTransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A file sent by LftsClient, parsed by the receiving side's BaseTransport and written by its
 * FileReceiver, arrives whole; the receiver's answer completes the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class LftsFileReceiverTest {
    /**
     * Created lazily from the first chunk and reused for every later chunk of the same file.
     */
    private FileReceiver receiver;
    private LftsClient client;
    /**
     * Opened by onSuccess, which also records the id that succeeded.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    private volatile String sentId;

    @Test
    public void fileArrivesWholeAndTheAnswerCompletesIt() throws Exception {
        File src = File.createTempFile("lfts", ".apk");
        // 50,000 bytes from a fixed seed, compared byte for byte against the received file at the
        // end.
        byte[] data = new byte[50000];
        new Random(3).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(data);
        }
        File dir = Files.createTempDirectory("recv").toFile();
        FileTransfer.Callback answer = new FileTransfer.Callback() {
            public void onOpen(String uid, String path) {
            }

            public void onProgress(String uid, int percent) {
            }

            public void onComplete(String uid, String path) {
                // Same frame layout as the client expects: a type, an int equal to 4 plus the
                // payload length, then the payload.
                byte[] b = ("{\"action\":\"complete\",\"fileUid\":\"" + uid + "\"}").getBytes(StandardCharsets.UTF_8);
                ByteBuffer frame = ByteBuffer.allocate(6 + b.length);
                frame.putShort(LftsClient.TYPE_JSON).putInt(4 + b.length).put(b).flip();
                // The client field is assigned below, before submitFile runs, so it is set by the
                // time any chunk completes the file.
                client.handleBinary(frame);
            }

            public void onError(String uid, Exception e) {
            }
        };
        BaseTransport receiving = new BaseTransport("test", 1024, 16384) {
            @Override
            public void onChunk(int msgType, ByteBuffer buffer) {
                CoreMessage m = new CoreMessage().parse(buffer);
                try {
                    if (receiver == null) {
                        // The header of the first message gives the receiver its file details,
                        // including the uid that is checked against the submitted one.
                        receiver = new FileReceiver(dir.getPath(), new JSONObject(m.header), answer);
                    }
                } catch (Exception e) {
                    // onChunk cannot throw checked exceptions, so a bad header is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
                receiver.write(m);
            }
        };
        // The last argument is the timeout, as in the other LFTS test; five seconds matches the
        // wait on the latch.
        client = new LftsClient(null, null, 1000L, 5000L) {
            @Override
            public boolean sendBuffer(ByteBuffer buf) {
                receiving.feed(buf);
                return true;
            }

            @Override
            public void onSuccess(String fileId, String fileName, String filePath) {
                sentId = fileId;
                sent.countDown();
            }
        };
        String uid = client.submitFile(src.getPath(), new JSONObject().put("pkgName", "a.b"), 0);

        assertTrue(sent.await(5, TimeUnit.SECONDS));
        assertEquals(uid, sentId);
        // The uid that the receiver read from the header matches the one submitFile returned.
        assertEquals(uid, receiver.fileUid);
        // The receiver names the written file after the source file and places it in the given
        // directory.
        assertArrayEquals(data, Files.readAllBytes(new File(dir, src.getName()).toPath()));
        client.release();
    }
}
