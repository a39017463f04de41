/*
 * Small string helpers, plus the Random shared with RandomUtils; decode and fromBytes both
 * delegate to ByteUtil.decodeString.
 */
package com.cylara.utils;

import java.util.Random;

public final class StringUtils
{
    public static final Random RANDOM = new Random();

    private StringUtils()
    {
    }

    public static boolean isEmpty(CharSequence s)
    {
        // null counts as empty, so callers need no separate null check.
        return s == null || s.length() == 0;
    }

    // See ByteUtil.decodeString: the bytes are read as UTF-8 text.
    public static String decode(byte[] data)
    {
        return ByteUtil.decodeString(data);
    }

    public static String fromBytes(byte[] data)
    {
        return ByteUtil.decodeString(data);
    }
}
