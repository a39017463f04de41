/*
 * Appends an exception's message to the caller's builder, which is thereby changed, and logs the
 * result as an error.
 */
package com.zallevan.client.api;

import com.cylara.utils.Log;

public final class ExceptionErrorLogHelper {
    public static void appendMessageAndLogError(Exception exception, StringBuilder stringBuilder, String str) {
        stringBuilder.append(exception.getMessage());
        Log.error(str, stringBuilder.toString());
    }
}
