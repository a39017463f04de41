package com.cylara.utils;

import java.io.Closeable;

public final class IoUtils
{
    private IoUtils()
    {
    }

    // Closes a stream, socket or reader that may be null, and logs instead of throwing.
    public static void closeQuietly(Closeable closeable)
    {
        if (closeable == null)
            return;
        try
        {
            closeable.close();
        } catch (Exception e)
        {
            Log.warn("IoUtils", "close failed: " + e);
        }
    }
}
