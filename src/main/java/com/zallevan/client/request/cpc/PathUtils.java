package com.zallevan.client.request.cpc;

import com.zallevan.client.api.StringBuilderHelper;

public final class PathUtils {

    private PathUtils() {
    }

    /**
     * Joins the parts of a path, e.g. abi, "/" and a file name.
     */
    public static String join(String first, String second, String third) {
        return StringBuilderHelper.concatStrings(first, second, third).toString();
    }
}
