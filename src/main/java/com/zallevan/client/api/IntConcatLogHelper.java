package com.zallevan.client.api;

import com.cylara.utils.Log;

public final class IntConcatLogHelper {

    /**
     * Concatenates a message prefix with an integer value and logs the result at INFO level.
     *
     * @param prefix the message prefix
     * @param value  the integer to append to the prefix
     * @param tag    the log tag
     */
    public static void logConcatInt(String prefix, int value, String tag) {
        // Example: prefix "count=" with 3 gives "count=3". A null prefix gives "null3" rather than
        // throwing.
        String message = prefix + value;
        Log.info(tag, message);
    }
}
