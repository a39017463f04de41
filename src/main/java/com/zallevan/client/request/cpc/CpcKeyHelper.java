package com.zallevan.client.request.cpc;

import com.zallevan.client.api.StringBuilderHelper;

public final class CpcKeyHelper {

    private CpcKeyHelper() {
    }

    /**
     * Joins the parts of a cache key, e.g. userPhoneId, "_" and pkgName.
     */
    public static String join(String first, String second, String third) {
        return StringBuilderHelper.concatStrings(first, second, third).toString();
    }
}
