/*
 * Writes one debug log line, joining content and args, under the given tag.
 */
package com.sq.sdk.cloudgame;

public final class LogHelper {
    public static void log(final String content, final String args, final String tag) {
        Log.d(tag, content + args);
    }
}
