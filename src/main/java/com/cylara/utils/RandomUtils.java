/*
 * Builds random strings from 62 letters and digits, picking each character on its own with the
 * shared StringUtils.RANDOM.
 */
package com.cylara.utils;

public final class RandomUtils
{
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private RandomUtils()
    {
    }

    // length letters and digits, drawn from StringUtils.RANDOM.
    public static String randomString(int length)
    {
        // A negative length throws in the StringBuilder constructor; zero gives an empty string.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(CHARS.charAt(StringUtils.RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }
}
