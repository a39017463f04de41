package com.galravex.lib.util.deviceutils;

import android.content.Context;

public class GMAppVersionUtils {

    /**
     * The app's versionName; an empty string without a context or when it can't be read.
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
