/*
 * Hashes a string with MD5, as AbsBaseRequest.buildParams does for the sign, and writes the 16
 * digest bytes as 32 lower-case hex digits.
 */
package com.galravex.lib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes; an empty string for null.
     */
    public static String md5(String source) {
        if (source == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte, taken as 0..255, gives exactly two digits, e.g. 0x0a prints as 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
