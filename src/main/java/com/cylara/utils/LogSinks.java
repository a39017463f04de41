/*
 * Holds log sinks for Log. FileLogSink echoes each line to logcat at the matching priority, then
 * appends one formatted line to a file. The file is opened and closed on every write, so nothing
 * stays open between calls.
 */
package com.cylara.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogSinks
{
    private LogSinks()
    {
    }

    // Appends each line, with time, level, device id and tag, to one file (LogcatHelper's c_*.txt),
    // and still echoes it to logcat.
    public static final class FileLogSink implements ILog
    {
        private final String deviceId;
        private final String fileName;
        /**
         * SimpleDateFormat is not thread-safe, but it is only used inside the synchronized write,
         * which runs the calls on one sink one at a time.
         */
        private final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

        public FileLogSink(String deviceId, String fileName)
        {
            this.deviceId = deviceId;
            this.fileName = fileName;
        }

        private synchronized void write(String level, String tag, String message)
        {
            // The append flag keeps earlier lines, and try-with-resources closes the writer even
            // when write throws.
            try (Writer writer = new FileWriter(fileName, true))
            {
                writer.write(format.format(new Date()) + " " + level + " " + deviceId + " " + tag + " " + message + "\n");
            }
            catch (IOException e)
            {
                // The error goes straight to android.util.Log rather than through Log, so a
                // failing file can't send the message back into this same sink and call write
                // again.
                android.util.Log.e("FileLogSink", "write " + fileName + " failed: " + e);
            }
        }

        @Override
        public void debug(String tag, String message)
        {
            android.util.Log.d(tag, message);
            write("D", tag, message);
        }

        @Override
        public void error(String tag, String message)
        {
            android.util.Log.e(tag, message);
            write("E", tag, message);
        }

        @Override
        public void info(String tag, String message)
        {
            android.util.Log.i(tag, message);
            write("I", tag, message);
        }

        @Override
        public void warn(String tag, String message)
        {
            android.util.Log.w(tag, message);
            write("W", tag, message);
        }
    }
}
