package com.cylara.acsdk.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A device socket's binary stream (stats, file pulls) is cut into chunks by BaseTransport,
 * however the packets split it.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseTransportTest {
    private final List<String> got = new ArrayList<>();
    private final BaseTransport transport = new BaseTransport("test", 1024, 1024) {
        @Override
        public void onChunk(int msgType, ByteBuffer data) {
            if (msgType == 9) {
                throw new IllegalStateException("handler failed");
            }
            byte[] b = new byte[data.limit() - 6];
            data.position(6);
            data.get(b);
            got.add(msgType + ":" + new String(b, StandardCharsets.UTF_8));
        }
    };

    private static byte[] frame(int type, String content) {
        byte[] b = content.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(6 + b.length).putShort((short) type).putInt(4 + b.length).put(b).array();
    }

    // Feeds stream as packets cut at the given offsets.
    private void feed(byte[] stream, int... cuts) {
        int from = 0;
        for (int i = 0; i <= cuts.length; i++) {
            int to = i < cuts.length ? cuts[i] : stream.length;
            transport.feed(ByteBuffer.wrap(Arrays.copyOfRange(stream, from, to)));
            from = to;
        }
    }

    @Test
    public void chunksComeOutWholeHoweverThePacketsCutThem() throws Exception {
        transport.handlers.put("stats", m -> got.add("json:" + m.optString("v")));
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(frame(2, "abcdef"));
        s.write(frame(17, "{\"action\":\"stats\",\"v\":\"1\"}"));
        s.write(frame(3, "xyz"));
        byte[] stream = s.toByteArray();

        feed(stream);
        assertEquals(Arrays.asList("2:abcdef", "json:1", "3:xyz"), got);

        // Cut inside a header, inside a content, and across the end of one chunk into the next.
        got.clear();
        feed(stream, 3, 8, 14, 20, 45);
        assertEquals(Arrays.asList("2:abcdef", "json:1", "3:xyz"), got);

        // A packet with an impossible length is dropped; the next one is read.
        got.clear();
        feed(ByteBuffer.allocate(8).putShort((short) 2).putInt(2).array());
        feed(frame(3, "ok"));
        assertEquals(Arrays.asList("3:ok"), got);
    }

    @Test
    public void aHeaderOnlyChunkOrAFailingHandlerLeavesTheStreamReadable() throws Exception {
        // A chunk whose length is 4 carries no content; it is handed on like any other.
        Thread reader = new Thread(() -> {
            feed(frame(2, ""));
            feed(frame(3, "next"));
        });
        reader.setDaemon(true);
        reader.start();
        reader.join(10000);
        assertFalse("feed never returned", reader.isAlive());
        assertEquals(Arrays.asList("2:", "3:next"), got);

        // A handler that throws loses its own chunk only.
        got.clear();
        feed(frame(9, "x"));
        feed(frame(3, "abcdef"));
        assertEquals(Arrays.asList("3:abcdef"), got);
    }
}
