package com.zallevan.client.api;

public final class ExceptionMessageHelper {

    /**
     * Appends the given exception's message to the provided StringBuilder and returns the resulting string.
     *
     * @param exception the exception whose message will be appended
     * @param prefix the StringBuilder to which the exception message will be appended
     * @return the concatenated prefix and exception message as a String
     */
    public static String appendExceptionMessage(Exception exception, StringBuilder prefix) {
        // Example: prefix " error: " with message "timeout" returns " error: timeout". The prefix
        // builder is also changed.
        prefix.append(exception.getMessage());
        return prefix.toString();
    }
}
