package com.galravex.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class GMAppUtil {

    /**
     * The app's label, or its package name when it has none.
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label == null || label.length() == 0 ? context.getPackageName() : label.toString();
    }
}
