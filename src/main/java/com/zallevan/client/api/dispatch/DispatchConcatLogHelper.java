package com.zallevan.client.api.dispatch;

import com.cylara.utils.Log;

public final class DispatchConcatLogHelper {
    /**
     * Concatenates two strings and logs the result at INFO level.
     *
     * @param prefix the message prefix
     * @param data the message data to append
     * @param tag the log tag to use
     */
    public static void logConcatStrings(String prefix, String data, String tag) {
        // Example: "a" with "b" logs "ab". A null on either side becomes the text "null".
        String message = prefix + data;
        Log.info(tag, message);
    }
}
