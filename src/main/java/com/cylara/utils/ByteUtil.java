package com.cylara.utils;

import java.nio.charset.StandardCharsets;

public final class ByteUtil
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteUtil()
    {
    }

    // The code's hidden strings come here as byte arrays; they are read as UTF-8 text, nothing more.
    public static String decodeString(byte[] data)
    {
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    // Lower-case hex, two digits a byte.
    public static String toHex(byte[] data)
    {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++)
        {
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }
}
