package com.zallevan.client.api;

import com.cylara.utils.Log;

public final class ExceptionInfoLogHelper {
    /**
     * Appends the given exception message to the provided StringBuilder and logs it at info level.
     *
     * @param exception the exception whose message will be used
     * @param builder the existing StringBuilder content to which the exception message will be appended
     * @param tag the Log tag to use when emitting the info log
     */
    public static void appendMessageAndLogInfo(Exception exception, StringBuilder builder, String tag) {
        // A null exception message is appended as the text "null". The caller's builder stays
        // modified after return.
        builder.append(exception.getMessage());
        Log.info(tag, builder.toString());
    }
}
