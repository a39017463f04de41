package com.zallevan.client.api;

import com.cylara.utils.Log;

public final class BooleanConcatLogHelper {
    /**
     * Concatenates a prefix String with a boolean value and logs the result at INFO level.
     *
     * <p>The boolean is appended to the prefix using Java's string concatenation semantics.
     *
     * @param prefix the message prefix to which the boolean will be appended
     * @param value  the boolean value to append
     * @param tag    the log tag used when emitting the message
     */
    public static void logConcatBoolean(String prefix, boolean value, String tag) {
        // Example: "enabled=" with true logs "enabled=true". A null prefix produces "nulltrue"
        // rather than throwing an exception.
        String message = prefix + value;
        Log.info(tag, message);
    }
}
