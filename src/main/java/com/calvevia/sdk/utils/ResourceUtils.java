/*
 * Stores and reads SDK strings in a private preferences file reached through the main activity of
 * ChannelSdk. Without a main activity, writes are dropped and reads give an empty string, the same
 * as for a missing key.
 */
package com.calvevia.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvevia.sdk.ChannelSdk;

/**
 * SDK values kept in SharedPreferences "calvevia_sdk" of the game.
 */
public class ResourceUtils {

    private static final String SP_NAME = "calvevia_sdk";

    public static void setStringSP(String key, String value) {
        SharedPreferences sp = getSP();
        if (sp != null) {
            // apply() writes to disk in the background, but getStringSP sees the new value at
            // once.
            sp.edit().putString(key, value).apply();
        }
    }

    public static String getStringSP(String key) {
        SharedPreferences sp = getSP();
        return sp == null ? "" : sp.getString(key, "");
    }

    private static SharedPreferences getSP() {
        Context context = ChannelSdk.getInstance().getMainActivity();
        return context == null ? null : context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
