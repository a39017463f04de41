/*
 * Encrypts and decrypts strings with a symmetric cipher and Base64 text, hashes strings and files
 * to hex with a message digest, and signs a parameter map. The algorithm names are set once at
 * class load by ByteUtil.decodeString. The two-argument encrypt and decrypt use TRANSFORMATION,
 * and toSecretKey builds keys for ALGORITHM. sign passes the map to buildSignList, which filters
 * the values, can URL-encode them and can record field names back into the caller's map; signList
 * then sorts and joins the values, appends the app key and hashes the result. The encrypt,
 * decrypt, sign and digest methods log failures and return null instead of throwing.
 */
package com.cylara.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.zallevan.client.player.ExceptionLogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

    /**
     * Digest algorithm used by sign, digestHex and digestFile.
     */
    public static final String DIGEST_ALGORITHM =
        ByteUtil.decodeString(new byte[]{});

    /**
     * Key algorithm given to every SecretKeySpec that toSecretKey builds; set in the static block
     * below.
     */
    public static final String ALGORITHM;

    /**
     * Cipher transformation used by the two-argument encrypt and decrypt overloads.
     */
    public static final String TRANSFORMATION;

    static {
        ByteUtil.decodeString(new byte[]{});
        ALGORITHM = ByteUtil.decodeString(new byte[]{});
        TRANSFORMATION = ByteUtil.decodeString(new byte[]{});
        ByteUtil.decodeString(new byte[]{});
    }

    /**
     * Base64.DEFAULT decoding accepts line breaks in the input; malformed text throws
     * IllegalArgumentException, which decrypt catches.
     */
    public static byte[] base64Decode(final String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * NO_WRAP produces a single line with no line breaks.
     */
    public static String base64Encode(final byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The key string's bytes in the platform default charset are used directly as key material,
     * and only 16 or 32 bytes are accepted. A 16-character ASCII key passes; 15 or 20 characters
     * throw. Inside encrypt and decrypt that exception is caught and the result becomes null.
     */
    public static SecretKeySpec toSecretKey(final String key) {
        final byte[] keyString = key.getBytes();
        if (!(keyString.length == 16 || keyString.length == 32)) {
            throw new RuntimeException("@secretKey invalid string length");
        }
        return new SecretKeySpec(keyString, ALGORITHM);
    }

    /**
     * Scans backwards and returns the index of the last non-zero byte, or -1 for an empty or
     * all-zero array; for {65, 66, 0, 0} it returns 1.
     */
    public static int lastNonZeroIndex(final byte[] result) {
        int i = result.length - 1;
        for (; i >= 0; --i) { // skip trailing zero bytes
            if (result[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Encrypts the text's default-charset bytes and returns them as single-line Base64. Any
     * failure, such as a bad key length or an unknown transformation, is logged and gives null.
     */
    public static String encrypt(final String transformation, final String key, final String text) {
        try {
            final Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, toSecretKey(key));
            return base64Encode(cipher.doFinal(text.getBytes()));
        } catch (final Exception e) {
            ExceptionLogUtils.logException(e, "Crypto");
        }
        return null;
    }

    public static String decrypt(String transformation, String key, String text) {
        try {
            final Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, toSecretKey(key));
            // Decoding, key setup and decryption all run inside the try, so bad Base64, a bad key
            // or a padding error each end in null.
            final byte[] result = cipher.doFinal(base64Decode(text));
            // Trailing zero bytes are dropped from the plaintext. A result of A, B, 0, 0 has last
            // non-zero index 1 and becomes the two-character string AB.
            final int nullIn = lastNonZeroIndex(result);
            // With no non-zero byte at all, the whole array, possibly empty, is converted
            // unchanged.
            if (nullIn < 0) {
                return new String(result);
            }
            return new String(result, 0, nullIn + 1);
        } catch (final Exception e) {
            ExceptionLogUtils.logException(e, "Crypto");
        }
        return null;
    }

    /**
     * When true, signList logs the exact string before hashing it.
     */
    private static boolean DEBUG = false;

    /**
     * Sorts paramList in place, joins it and hashes it. The list must not be empty: get(0) on an
     * empty list throws, and sign turns that into null.
     */
    private static String signList(final MessageDigest md, final List<String> paramList, final String appKey) {
        if (paramList.size() > 1) {
            // Values, not keys, are sorted with String.compareTo, so the map's iteration order
            // does not affect the joined string.
            Collections.sort(paramList,
                new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareTo(o2);
                    }
                }
            );
        }
        final StringBuilder builder = new StringBuilder();
        // The first sorted value is written even when empty, while later empty values are skipped
        // along with their separator. Values {b, a, empty} sort to {empty, a, b} and, with app key
        // k, give &a&b&k.
        builder.append(paramList.get(0));
        for (int i = 1; i < paramList.size(); ++i) {
            final String value = paramList.get(i);
            if (!TextUtils.isEmpty(value)) {
                builder.append("&");
                builder.append(value);
            }
        }
        // The app key always comes last after an ampersand, so the digest covers the values plus
        // the key.
        builder.append("&");
        builder.append(appKey);
        if (DEBUG) {
            Log.info("Crypto", builder.toString());
        }
        md.update(builder.toString().getBytes());
        return ByteUtil.toHex(md.digest());
    }

    /**
     * Collects the map's values in iteration order, skipping the sign and keyset entries and
     * treating null values as empty.
     */
    private static List<String> buildSignList(final Map<String, String> map, final boolean encodeUrl,
                                              final boolean appendSignFields) {
        final List<String> paramList = new ArrayList<String>();
        StringBuilder signFields = null;
        if (appendSignFields) {
            signFields = new StringBuilder();
        }
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            final String key = entry.getKey();
            String value = entry.getValue();
            if (value == null) {
                value = "";
            }
            if (!(key.equals("sign") || key.equals("keyset"))) {
                try {
                    if (encodeUrl) {
                        // Encoding uses UTF-8. A changed value is written back through the entry,
                        // so afterwards the caller's map holds the encoded form that was signed.
                        final String encoded = URLEncoder.encode(value, "UTF-8");
                        paramList.add(encoded);
                        if (!encoded.equals(value)) {
                            entry.setValue(encoded);
                        }
                    } else {
                        paramList.add(value);
                    }
                    // Field names are recorded in the same order as their values were added.
                    if (signFields != null) {
                        signFields.append(key);
                        signFields.append(",");
                    }
                } catch (final Exception e) {
                    ExceptionLogUtils.logException(e, key);
                }
            }
        }
        // The key list ends with the literal signFields, so keys a and b give a,b,signFields. That
        // string is signed as a value and is also stored in the map under signFields.
        if (signFields != null) {
            final String signame = signFields.append("signFields").toString();
            paramList.add(signame);
            map.put("signFields", signame);
        }
        return paramList;
    }

    /**
     * Returns the hex digest of the map's values plus appKey and may change the map as described
     * above. Returns null when the digest cannot be created or, without signFields, when no value
     * is left to sign.
     */
    public static String sign(final Map<String, String> map, final String appKey,
                              final boolean encodeUrl,
                              final boolean signFields) {
        try {
            final MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
            return signList(md, buildSignList(map, encodeUrl, signFields), appKey);
        } catch (final Exception e) {
            ExceptionLogUtils.logException(e, "Crypto");
        }
        return null;
    }

    /**
     * Hashes the text's default-charset bytes in one pass and returns the hex form, or null if the
     * digest cannot be created.
     */
    public static String digestHex(final String text) {
        try {
            final MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
            return ByteUtil.toHex(md.digest(text.getBytes()));
        } catch (final Exception e) {
            ExceptionLogUtils.logException(e, "Crypto");
        }
        return null;
    }

    /**
     * Shortcut that uses the class-wide TRANSFORMATION; see the three-argument version.
     */
    public static String encrypt(final String key, final String text) {
        return encrypt(TRANSFORMATION, key, text);
    }

    public static String decrypt(final String key, final String text) {
        return decrypt(TRANSFORMATION, key, text);
    }

    /**
     * Called after each chunk with the bytes read so far and the file length; returning false
     * stops hashing and makes digestFile return null.
     */
    public static interface ProgressListener {
        boolean onProgress(final long current, final long total);
    }

    private static String digestFile(final MessageDigest md, final File file,
                                     final ProgressListener listener) {
        InputStream inputstream = null;
        try {
            inputstream = new FileInputStream(file);
            long current = 0, total = file.length();
            // The buffer is at most 8 MiB and never larger than the file, so the int cast cannot
            // overflow. An empty file gets a zero-length buffer, read returns 0 at once, and the
            // digest of no data is returned.
            final byte[] buffer = new byte[(int) Math.min(1024 * 1024 * 8, file.length())];
            int length;
            // The two loops differ only in progress reporting; without a listener no counter is
            // kept.
            if (listener == null) {
                while ((length = inputstream.read(buffer)) > 0) {
                    md.update(buffer, 0, length);
                }
            } else {
                while ((length = inputstream.read(buffer)) > 0) {
                    current += length;
                    md.update(buffer, 0, length);
                    if (!listener.onProgress(current, total)) {
                        return null;
                    }
                }
            }
            return ByteUtil.toHex(md.digest());
        } catch (final Exception e) {
            Log.error("Crypto", e.toString());
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including cancellation and errors.
            IoUtils.closeQuietly(inputstream);
        }
        return null;
    }

    /**
     * Returns the hex digest of the file's contents, or null if the digest cannot be created,
     * reading fails or the listener cancels.
     */
    public static String digestFile(final File file, final ProgressListener listener) {
        try {
            final MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
            return digestFile(md, file, listener);
        } catch (final Exception e) {
            ExceptionLogUtils.logException(e, "Crypto");
        }
        return null;
    }

    public static String digestFile(final File file) {
        return digestFile(file, null);
    }
}
