package com.cylara.utils;

// A log sink: Log hands every line to one, BSLog is the default.
public interface ILog
{
    void debug(String tag, String message);

    void error(String tag, String message);

    void info(String tag, String message);

    void warn(String tag, String message);
}
