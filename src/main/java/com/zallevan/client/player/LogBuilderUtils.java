/*
 * Appends an int to the caller's builder, which is mutated, then info-logs the builder's full
 * text.
 */
package com.zallevan.client.player;

import com.cylara.utils.Log;

public final class LogBuilderUtils {

    public static void appendAndLog(StringBuilder builder, int value, String tag) {
        builder.append(value);
        Log.info(tag, builder.toString());
    }
}
