/*
 * Routes log calls at the numeric levels 3 to 6 to a pluggable ILog sink, which defaults to
 * android.util.Log. Java calls go through the instance methods, which setup installs as the sink
 * of Log when none is set, and each message gains a prefix with the caller's file, line and
 * method. jnilog takes UTF-8 byte buffers and tags them as native output. One volatile level
 * filters both paths, and applyLevel can also pass a level to native code.
 */
package com.cylara.utils;

import com.zallevan.client.request.cpc.CpcLogHelper;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

// Levels: 3 debug, 4 info, 5 warn, 6 error
public final class BSLog implements ILog
{
    /**
     * Lowest level that is printed; a call is dropped when this value is above its level, so 4
     * drops debug (3) but keeps info, warn and error.
     */
    private static volatile int level = 3;
    /**
     * Replaced by setup(ILog); the default sends each level to the matching android.util.Log call.
     */
    private static ILog logger = new ILog()
    {
        @Override
        public void debug(String tag, String message)
        {
            android.util.Log.d(tag, message);
        }

        @Override
        public void error(String tag, String message)
        {
            android.util.Log.e(tag, message);
        }

        @Override
        public void info(String tag, String message)
        {
            android.util.Log.i(tag, message);
        }

        @Override
        public void warn(String tag, String message)
        {
            android.util.Log.w(tag, message);
        }
    };

    private static native void nativeSetLevel(int level);

    private static void logInternal(int level, String tag, String message)
    {
        if (BSLog.level > level)
            return;

        // Takes a fixed depth of the current stack so the file, line and method shown belong to
        // code a few frames above this method; adding or removing a wrapper between that caller
        // and here changes which frame is shown.
        StackTraceElement e = Thread.currentThread().getStackTrace()[5];
        String logTag = CpcLogHelper.concatStrings("[bs-java][", tag, "]");
        String logMessage = String.format("[%s:%d:%s()] %s", e.getFileName(), e.getLineNumber(), e.getMethodName(), message);

        // A level outside 3 to 6 can pass the filter but matches no case, so nothing is printed.
        switch (level)
        {
            case 3:
                logger.debug(logTag, logMessage);
                break;

            case 4:
                logger.info(logTag, logMessage);
                break;

            case 5:
                logger.warn(logTag, logMessage);
                break;

            case 6:
                logger.error(logTag, logMessage);
                break;
        }
    }

    private static void jnilog(int level, ByteBuffer tag, ByteBuffer message)
    {
        if (BSLog.level > level)
            return;

        try
        {
            // A fresh decoder for each call; its decode method resets it before each buffer and
            // throws CharacterCodingException on malformed UTF-8, which drops the whole message.
            CharsetDecoder localDecoder = Charset.forName("UTF-8").newDecoder();
            String logTag = "[bs-jni][" + localDecoder.decode(tag).toString() + "]";
            String logMessage = localDecoder.decode(message).toString();

            switch (level)
            {
                case 3:
                    logger.debug(logTag, logMessage);
                    break;

                case 4:
                    logger.info(logTag, logMessage);
                    break;

                case 5:
                    logger.warn(logTag, logMessage);
                    break;

                case 6:
                    logger.error(logTag, logMessage);
                    break;
            }
        }
        catch (CharacterCodingException e)
        {
            e.printStackTrace();
        }
    }

    private BSLog()
    {
    }

    /**
     * Uses the same value for the Java and native levels, so a value of 0 or less changes only the
     * Java side.
     */
    public static void setLevel(int level)
    {
        BSLog.applyLevel(level, level);
    }

    public static void setup(ILog log)
    {
        logger = log;
        setup();
    }

    @Override
    public void debug(String tag, String message)
    {
        BSLog.logInternal(3, tag, message);
    }

    @Override
    public void error(String tag, String message)
    {
        BSLog.logInternal(6, tag, message);
    }

    @Override
    public void info(String tag, String message)
    {
        BSLog.logInternal(4, tag, message);
    }

    @Override
    public void warn(String tag, String message)
    {
        BSLog.logInternal(5, tag, message);
    }

    /**
     * Installs a BSLog sink only if Log has none, so a sink set earlier is left in place.
     */
    public static void setup()
    {
        if (Log.getSink() == null)
            Log.setSink(new BSLog());
    }

    public static void applyLevel(int javaLevel, int nativeLevel)
    {
        BSLog.level = javaLevel;
        Log.setLevel(javaLevel);

        // A nativeLevel of 0 or less leaves the native level as it was.
        if (nativeLevel > 0)
            BSLog.nativeSetLevel(nativeLevel);
    }
}
