package com.galravex.lib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.galravex.lib.SDKContextHolder;

public class GMToastUtils {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * A long toast on the main thread; nothing for empty text or before a context is known.
     */
    public static void showLength(final String text) {
        final Context context = SDKContextHolder.getApplicationContext();
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
