/*
 * Signs request strings for the platform and supplies the MD5 hex they rely on.
 */
package com.calvevia.sdk.net;

import com.calvevia.sdk.config.Configurationer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * The sorted params with "&sign=" MD5(params + the channel's app_key) appended.
     */
    public static String sign(String sortedParams) {
        String sign = md5(sortedParams + Configurationer.getInstance().getApp_key());
        // Empty params still get a signature, only without a leading '&'. E.g. "a=1" becomes
        // "a=1&sign=" followed by the MD5 of "a=1" plus the app key.
        return sortedParams.isEmpty() ? "sign=" + sign : sortedParams + "&sign=" + sign;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5(String source) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte gives two hex digits, high nibble first; masking stops negative bytes
                // from sign-extending, so the result is always 32 characters.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
