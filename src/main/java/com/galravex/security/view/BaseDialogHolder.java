/*
 * Keeps at most one notice dialog per holder. show builds it lazily on the UI thread, and later
 * calls reuse it with new text. Dismissing it clears the field, so the next show builds a fresh
 * dialog and the callback fires each time.
 */
package com.galravex.security.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * A plain, non-cancelable notice dialog on the given Activity; the callback hears when it is
 * dismissed.
 */
public class BaseDialogHolder {

    public interface DialogHolderCallback {
        void onDismiss();
    }

    private final Activity activity;
    /**
     * Null until the first show and again after each dismiss; it is only read or written inside
     * the UI-thread runnable and the dismiss listener.
     */
    private Dialog dialog;
    private DialogHolderCallback dialogHolderCallback;

    public BaseDialogHolder(Activity activity) {
        this.activity = activity;
    }

    public void setDialogHolderCallback(DialogHolderCallback callback) {
        this.dialogHolderCallback = callback;
    }

    /**
     * Shows content on the UI thread; a dialog already showing just gets the new text.
     */
    public void show(final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the Activity is finishing, the content is dropped, not queued, and no
                // dismiss callback follows.
                if (activity.isFinishing()) {
                    return;
                }
                if (dialog == null) {
                    dialog = new AlertDialog.Builder(activity)
                            .setMessage(content)
                            .setCancelable(false)
                            .create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            // Cleared before the callback, so a show called from onDismiss builds
                            // a new dialog instead of reusing the dismissed one.
                            dialog = null;
                            if (dialogHolderCallback != null) {
                                dialogHolderCallback.onDismiss();
                            }
                        }
                    });
                } else {
                    ((AlertDialog) dialog).setMessage(content);
                }
                dialog.show();
            }
        });
    }
}
