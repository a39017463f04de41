package com.sq.base.pub;

import android.content.Context;

/**
 * Another name of ToastUtils, kept for the callers that use it.
 */
public class ToastHelper extends ToastUtils {
    public static void show(Context context, String message) {
        showToast(context, message);
    }
}
