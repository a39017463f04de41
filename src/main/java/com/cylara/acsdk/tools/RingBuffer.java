/*
 * Implements a byte ring buffer over one array. A producer reserves free space with beginWrite,
 * fills the returned Cursor through write and publishes it with commitWrite, and a consumer does
 * the same with beginRead, read and commitRead. Stored bytes run from the slot after readStart
 * through writeEnd inclusive. One slot is always left free so that equal indices mean empty, which
 * is why capacity is one less than the array length. Each commit is accepted only for a cursor
 * whose start matches the lock set by the matching begin call.
 */
package com.cylara.acsdk.tools;

import java.nio.ByteBuffer;

public class RingBuffer {
    /**
     * Holds capacity + 1 bytes; the extra slot keeps a full buffer distinguishable from an empty
     * one.
     */
    private final byte[] data;
    /**
     * Index of the last byte written; new data starts at writeEnd + 1.
     */
    private int writeEnd;
    /**
     * Index of the last byte consumed; readable data starts at readStart + 1.
     */
    private int readStart;
    /**
     * Start index handed out by the pending beginWrite, or -1 when no write is pending; readLock
     * plays the same role for reads.
     */
    private int writeLock;
    private int readLock;

    public RingBuffer(int capacity) {
        data = new byte[capacity];
        reset();
    }

    public void reset() {
        writeLock = readLock = -1;
        writeEnd = readStart = 0;
    }

    public int capacity() {
        return data.length - 1;
    }

    /**
     * Returns the free region, or null when the buffer is full. Example with an 8-byte array,
     * writeEnd 6 and readStart 3: writeLock is 7, so the cursor covers index 7 (length 1) and then
     * indices 0..2 (length 3), four bytes in all.
     */
    public Cursor beginWrite() {
        int readStart = this.readStart;
        int writeEnd = this.writeEnd + 1;
        writeLock = (writeEnd % data.length);
        // The slot after writeEnd is readStart's own slot, so no free byte is left.
        if (writeLock == readStart) {
            writeLock = -1;
            return null;
        }
        Cursor ret = new Cursor(data);
        if (writeLock > readStart) {
            ret.start = writeLock;
            ret.length = data.length - writeLock;
            // With readStart 0 the wrapped part would end before index 0, so only one segment is
            // given.
            if (readStart > 0) {
                ret.start2 = 0;
                ret.length2 = readStart;
            }
        } else {
            ret.start = writeLock;
            ret.length = readStart - writeLock;
        }
        return ret;
    }

    /**
     * Advances writeEnd by the cursor's size and clears writeLock, or returns -1 for a cursor that
     * does not match the pending write. Continuing the beginWrite example, committing all four
     * bytes moves writeEnd from 6 to 7 and then to 10 % 8 = 2. That leaves seven bytes readable,
     * and the next beginWrite returns null.
     */
    public int commitWrite(Cursor writeCursor) {
        if (writeCursor.start != writeLock ||
                (writeCursor.length2 > 0 && writeCursor.start2 != 0)) {
            return -1;
        }
        // An empty cursor just releases the write without moving writeEnd.
        if (writeCursor.length <= 0) {
            writeLock = -1;
            return 0;
        }
        // The first segment may not reach past the end of the array.
        if (writeCursor.length > data.length - writeLock) {
            return -1;
        }
        writeEnd = (writeEnd + writeCursor.length) % data.length;
        if (writeCursor.start2 == 0 && writeCursor.length2 > 0) {
            writeEnd = (writeEnd + writeCursor.length2) % data.length;
        }
        writeLock = -1;
        return 0;
    }

    /**
     * Returns the stored bytes, or null when the buffer is empty. With an 8-byte array, readStart
     * 3 and writeEnd 2 the cursor is 4..7 (length 4) plus 0..2 (length 3); with readStart 0 and
     * writeEnd 3 it is 1..3 (length 3).
     */
    public Cursor beginRead() {
        readLock = readStart;
        if (readLock == writeEnd) {
            readLock = -1;
            return null;
        }
        Cursor ret = new Cursor(data);
        readLock = (readLock + 1) % data.length;
        if (readLock > writeEnd) {
            ret.start = readLock;
            ret.length = data.length - readLock;
            ret.start2 = 0;
            // writeEnd is inclusive, so the wrapped part holds indices 0..writeEnd.
            ret.length2 = writeEnd + 1;
        } else {
            ret.start = readLock;
            ret.length = writeEnd - readLock + 1;
        }
        return ret;
    }

    /**
     * Frees the cursor's bytes by moving readStart forward by its size. A consumer that takes
     * fewer bytes than offered must commit the cursor as read or skip has shrunk it.
     */
    public int commitRead(Cursor readCursor) {
        if (readCursor.start != readLock ||
                (readCursor.length2 > 0 && readCursor.start2 != 0)) {
            return -1;
        }
        if (readCursor.length <= 0) {
            readLock = -1;
            return 0;
        }
        if (readCursor.length > data.length - readLock) {
            return -1;
        }
        readStart = (readStart + readCursor.length) % data.length;
        if (readCursor.length2 > 0) {
            readStart = (readStart + readCursor.length2) % data.length;
        }
        readLock = -1;
        return 0;
    }

    /**
     * Copies up to len bytes from the cursor's segments into b at off and returns how many were
     * copied. The cursor is shrunk to that amount so commitRead frees only the copied bytes.
     * Example: a cursor of lengths 4 and 3 read with len 5 copies 4 bytes, then 1, and is left
     * with lengths 4 and 1.
     */
    public int read(Cursor readCursor, byte[] b, int off, int len) {
        int ret = len;
        if (len <= readCursor.length) {
            System.arraycopy(data, readCursor.start, b, off, len);
            readCursor.length = len;
            readCursor.length2 = 0;
        } else {
            System.arraycopy(data, readCursor.start, b, off, readCursor.length);
            off += readCursor.length;
            len -= readCursor.length;
            ret = readCursor.length;
            if (readCursor.length2 > 0) {
                if (len <= readCursor.length2) {
                    System.arraycopy(data, readCursor.start2, b, off, len);
                    readCursor.length2 = len;
                    ret += len;
                } else {
                    System.arraycopy(data, readCursor.start2, b, off, readCursor.length2);
                    ret += readCursor.length2;
                }
            }
        }
        return ret;
    }

    /**
     * Copies as many of bb's remaining bytes as fit into the cursor's segments and returns the
     * count; bb's position advances by that count, so any bytes that did not fit stay in bb. The
     * cursor is trimmed to what was written, so commitWrite publishes just those bytes.
     */
    public int write(Cursor writeCursor, ByteBuffer bb) {
        int len = bb.remaining();
        int ret = len;
        if (len <= writeCursor.length) {
            bb.get(data, writeCursor.start, len);
            writeCursor.length = len;
            writeCursor.length2 = 0;
        } else {
            bb.get(data, writeCursor.start, writeCursor.length);
            len -= writeCursor.length;
            ret = writeCursor.length;
            if (writeCursor.length2 > 0) {
                if (len <= writeCursor.length2) {
                    bb.get(data, writeCursor.start2, len);
                    writeCursor.length2 = len;
                    ret += len;
                } else {
                    bb.get(data, writeCursor.start2, writeCursor.length2);
                    ret += writeCursor.length2;
                }
            }
        }
        return ret;
    }

    /**
     * A region of the buffer given as a first segment (start, length) plus a wrapped segment
     * (start2, length2) that is in use only when length2 is positive.
     */
    public static class Cursor {
        public int start;
        public int length;

        public int start2;
        public int length2;

        /**
         * The buffer argument is not stored.
         */
        public Cursor(byte[] buffer) {
        }

        public int size() {
            return length + length2;
        }

        /**
         * Trims the cursor to size & -count, cutting the wrapped segment first and then the first
         * one, and returns the new size. For a power-of-two count this rounds the size down to a
         * multiple of count: count 4 and size 7 give 4. A count of 0 gives 0.
         */
        public int skip(int count) {
            int remaining = ~(count - 1) & size();
            if (remaining <= length) {
                length = remaining;
                length2 = 0;
            } else {
                remaining -= length;
                if (remaining <= length2) {
                    length2 = remaining;
                }
            }
            count = length + length2;
            return count;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ptr1(");
            sb.append(start);
            sb.append(",");
            sb.append(length);
            sb.append("), ptr2(");
            sb.append(start2);
            sb.append(",");
            sb.append(length2);
            sb.append(")");
            return sb.toString();
        }
    }
}
