package com.cylara.utils;

// Levels as in BSLog: 3 debug, 4 info, 5 warn, 6 error. Lines go to the sink set by BSLog.setup,
// or to logcat until one is set.
public final class Log
{
    private static volatile ILog sink;
    private static volatile int level = 3;

    private Log()
    {
    }

    public static ILog getSink()
    {
        return sink;
    }

    public static void setSink(ILog log)
    {
        sink = log;
    }

    public static void setLevel(int level)
    {
        Log.level = level;
    }

    public static void debug(String tag, String message)
    {
        println(3, tag, message);
    }

    public static void debug(String tag, String format, Object... args)
    {
        println(3, tag, String.format(format, args));
    }

    public static void d(String tag, String message)
    {
        println(3, tag, message);
    }

    public static void info(String tag, String message)
    {
        println(4, tag, message);
    }

    public static void info(String tag, String format, Object... args)
    {
        println(4, tag, String.format(format, args));
    }

    public static void i(String tag, String message)
    {
        println(4, tag, message);
    }

    public static void warn(String tag, String message)
    {
        println(5, tag, message);
    }

    public static void error(String tag, String message)
    {
        println(6, tag, message);
    }

    public static String getStackTraceString(Throwable tr)
    {
        return android.util.Log.getStackTraceString(tr);
    }

    // BSLog reads the caller's file and line five frames up: keep exactly one frame between the
    // public methods and the sink.
    private static void println(int priority, String tag, String message)
    {
        if (priority < level)
            return;
        ILog log = sink;
        if (log == null)
        {
            android.util.Log.println(priority, tag, String.valueOf(message));
            return;
        }
        switch (priority)
        {
            case 3:
                log.debug(tag, message);
                break;
            case 4:
                log.info(tag, message);
                break;
            case 5:
                log.warn(tag, message);
                break;
            default:
                log.error(tag, message);
                break;
        }
    }
}
