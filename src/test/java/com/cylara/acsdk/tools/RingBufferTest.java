/*
 * Exercises RingBuffer's cursor protocol: each write or read begins with a cursor, moves bytes
 * through it and commits it, and a commit returns 0 on success. put and take assert every step, so
 * a short write or read fails the test at once.
 */
package com.cylara.acsdk.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingBufferTest {

    private static void put(RingBuffer ring, byte... bytes) {
        RingBuffer.Cursor c = ring.beginWrite();
        assertEquals(bytes.length, ring.write(c, ByteBuffer.wrap(bytes)));
        assertEquals(0, ring.commitWrite(c));
    }

    private static byte[] take(RingBuffer ring, int len) {
        RingBuffer.Cursor c = ring.beginRead();
        byte[] out = new byte[len];
        assertEquals(len, ring.read(c, out, 0, len));
        assertEquals(0, ring.commitRead(c));
        return out;
    }

    @Test
    public void bytesComeBackInOrderAcrossTheWrap() {
        RingBuffer ring = new RingBuffer(8);
        // Eight slots hold seven bytes; once seven are stored, beginWrite returns null.
        assertEquals(7, ring.capacity());
        put(ring, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5);
        assertArrayEquals(new byte[]{1, 2, 3}, take(ring, 3));
        // 6 and 7 fill the tail, 8..10 wrap to the front
        put(ring, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10);
        assertNull("seven bytes fill eight slots", ring.beginWrite());
        assertArrayEquals(new byte[]{4, 5, 6, 7, 8, 9, 10}, take(ring, 7));
        // After all seven bytes are read the buffer is empty, so beginRead gives null instead of a
        // cursor.
        assertNull(ring.beginRead());
    }

    @Test
    public void aStaleCursorIsRefused() {
        RingBuffer ring = new RingBuffer(8);
        RingBuffer.Cursor c = ring.beginWrite();
        // Moving the cursor's start after beginWrite makes it disagree with the buffer, and
        // commitWrite then returns -1.
        c.start = 3;
        assertEquals(-1, ring.commitWrite(c));
    }
}
