package com.zallevan.client.request.cpc;

import com.zallevan.client.api.StringBuilderHelper;

public final class LibFileNames {

    private LibFileNames() {
    }

    /**
     * Joins the parts of a library file name, e.g. "lib", name and ".so".
     */
    public static String join(String first, String second, String third) {
        return StringBuilderHelper.concatStrings(first, second, third).toString();
    }
}
