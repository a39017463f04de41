/*
 * Records a series of ByteBuffer payloads into one file and stops on its own after a set number of
 * writes or once a time span has passed. open replaces any earlier file and chooses the limit.
 * Each write appends a buffer's remaining bytes and then checks the limit, and close logs a
 * summary and releases the stream. An error in open or write also closes.
 */
package com.cylara.utils;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;


public final class FileDumper {
    private File file;
    private OutputStream stream;
    /**
     * Number of buffers written since open, not bytes.
     */
    private int count;
    private int maxCount;
    private long startTime;
    /**
     * Uptime in milliseconds after which write closes; used only when maxCount is 0.
     */
    private long deadline;

    public void close() {
        if (file != null) {
            Log.info("DumpFile",
                new StringBuilder("dumpFile_end: ").
                    append(file.getAbsoluteFile()).
                    append(" ").
                    append(file.length()).
                    append(", count=").
                    append(count).
                    append("").
                    append(SystemClock.uptimeMillis() - startTime).
                    toString());
            // Clearing file makes the summary appear only once, even if close is called again.
            file = null;
        }
        IoUtils.closeQuietly(stream);
        stream = null;
    }

    public boolean isOpen() {
        return stream != null;
    }

    /**
     * Copies the remaining bytes, then restores the original position and limit, so the caller's
     * buffer is left as it was.
     */
    private static void writeBuffer(final OutputStream stream,
                                    final ByteBuffer data) throws IOException {
        final byte[] byteArray = new byte[data.remaining()];
        int position = data.position();
        int limit = data.limit();
        ((Buffer) data.get(byteArray)).position(position).limit(limit);
        stream.write(byteArray);
    }

    /**
     * A positive maxCount takes precedence over duration. Otherwise a negative duration means no
     * deadline, and zero or more sets the deadline that many milliseconds after start. An empty
     * name only resets the counters.
     */
    public void open(final String fileName, final int maxCount, final long duration) {
        try {
            deadline = 0;
            startTime = 0;
            count = 0;
            this.maxCount = 0;
            if (!TextUtils.isEmpty(fileName)) {
                file = new File(fileName);
                file.delete();
                stream = new FileOutputStream(file);
                startTime = SystemClock.uptimeMillis();
                if (maxCount > 0) {
                    this.maxCount = maxCount;
                } else if (duration < 0) {
                    deadline = Long.MAX_VALUE;
                } else {
                    this.deadline = startTime + duration;
                }
                Log.info("DumpFile", "dumpFile_begin: " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    public void write(final ByteBuffer data) {
        try {
            final OutputStream stream = this.stream;
            if (stream != null) {
                writeBuffer(stream, data);
                ++count;
                // The limit is checked after writing, so the write that reaches it is still
                // stored: with maxCount 3, the third write closes the file.
                if (maxCount > 0) {
                    if (count >= maxCount) {
                        close();
                    }
                } else {
                    if (SystemClock.uptimeMillis() > deadline) {
                        close();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

}
