package com.calvevia.sdk.utils;

import android.content.Context;

public class SystemUtils {

    /**
     * The app's label, or an empty string without a context.
     */
    public static String getAppName(Context context) {
        if (context == null) {
            return "";
        }
        CharSequence label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        return label == null ? "" : label.toString();
    }
}
