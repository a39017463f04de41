/*
 * Logs an exception's text as an error under a tag, then prints its stack trace.
 */
package com.zallevan.client.player;

import com.cylara.utils.Log;

public final class ExceptionLogUtils {

    public static void logException(Exception e, String tag) {
        Log.error(tag, e.toString());
        e.printStackTrace();
    }
}
