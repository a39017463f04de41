package com.zallevan.client.api;

public final class StringBuilderHelper {

    /**
     * Concatenates three strings into a single StringBuilder.
     *
     * @param str1 the first string to append
     * @param str2 the second string to append
     * @param str3 the third string to append
     * @return a StringBuilder containing the concatenation of str1, str2, and str3
     */
    public static StringBuilder concatStrings(String str1, String str2, String str3) {
        // Each null argument is appended as "null". The returned builder is new and open to
        // further appends.
        return new StringBuilder().append(str1).append(str2).append(str3);
    }
}
