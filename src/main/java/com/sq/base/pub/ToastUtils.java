/*
 * Shows toast messages from any thread by posting the work to the main looper, where one static
 * slot holds the toast on screen. Each call cancels the previous toast, builds the new one, and
 * centres its text when the message view can be found. A null message shows nothing and instead
 * logs a warning with a stack trace when warning-level logging is enabled.
 */
package com.sq.base.pub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {
    public static Toast currentToast;
    /**
     * Bound to the main looper so toasts are created, cancelled and shown on the UI thread,
     * whichever thread calls showToast.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(final Context context, final String message, final boolean longDuration, final int gravity) {
        if (message != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only one toast is shown at a time; a new one replaces the previous.
                    if (ToastUtils.currentToast != null) {
                        ToastUtils.currentToast.cancel();
                        ToastUtils.currentToast = null;
                    }
                    ToastUtils.currentToast = Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                    ToastUtils.currentToast.getView();
                    ToastUtils.currentToast.setGravity(gravity, 0, 0);
                    View view = ToastUtils.currentToast.getView();
                    // getView can return null, so the text is centred only when a default layout
                    // with a message view is present.
                    if (view != null) {
                        TextView textView = view.findViewById(android.R.id.message);
                        if (textView != null) {
                            textView.setGravity(Gravity.CENTER);
                        }
                    }
                    ToastUtils.currentToast.show();
                }
            });
        } else if (Log.enabled && Log.level.compareTo(Log.LogLevel.WARNING) >= 0) {
            android.util.Log.w("cp-ToastUtils", "message == null , stackTrace: \n" + android.util.Log.getStackTraceString(new Exception()));
        }
    }

    public static void showToast(Context context, String message) {
        showToast(context, message, false, Gravity.CENTER);
    }

    /**
     * The string is resolved on the calling thread, so an unknown resId throws there rather than
     * inside the posted task.
     */
    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId), false, Gravity.CENTER);
    }
}
