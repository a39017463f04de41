/*
 * Static-only helper: concatStrings joins its three arguments in order through
 * StringBuilderHelper, and the private constructor blocks instantiation.
 */
package com.zallevan.client.request.cpc;

import com.zallevan.client.api.StringBuilderHelper;

public final class CpcLogHelper {

    private CpcLogHelper() {
    }

    /**
     * Joins the parts of a log tag.
     */
    public static String concatStrings(String first, String second, String third) {
        return StringBuilderHelper.concatStrings(first, second, third).toString();
    }
}
