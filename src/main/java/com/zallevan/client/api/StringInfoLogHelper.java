package com.zallevan.client.api;

import com.cylara.utils.Log;

/**
 * Utility helper used to append a message to a StringBuilder and log it at INFO level.
 */
public final class StringInfoLogHelper {

    /**
     * Appends the given message to the provided StringBuilder and logs the resulting
     * string at INFO level using the specified tag.
     *
     * @param builder the StringBuilder to which the message will be appended
     * @param message the message to append and log
     * @param tag the log tag used by {@link Log#info(String, String)}
     */
    public static void appendAndLogInfo(StringBuilder builder, String message, String tag) {
        // The caller's builder keeps the appended text after return. A null message appends the
        // text "null".
        builder.append(message);
        Log.info(tag, builder.toString());
    }
}
