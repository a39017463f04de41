/*
 * Builds a log string for a view: its class, its hash in hex and its current size, or "null".
 */
package com.cylara.acsdk.media;

import android.view.View;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static String describe(View view) {
        if (view == null) {
            return "null";
        }
        return view.getClass().getSimpleName() + "@" + Integer.toHexString(view.hashCode())
                + "(" + view.getWidth() + "x" + view.getHeight() + ")";
    }
}
