/*
 * Wraps an AlertDialog built by its Builder with a title, message, optional icon and one positive
 * button that calls the listener. With a timer, a 10 s CountDownTimer starts on show(), rewrites
 * the message every second with the seconds left, and on finishing dismisses the dialog and calls
 * the listener as if confirmed. Cancelling the dialog, or calling dismiss(), stops the timer
 * without calling the listener.
 */
package com.zallevan.client.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;

/**
 * 确认对话框; 带计时的内容每秒刷新剩余秒数, 计时结束时自动确认
 */
public final class ConfirmDialog {
    private static final long TIMER_MS = 10000L;
    private final AlertDialog dialog;
    /**
     * Null unless the content was set with haveTimer true.
     */
    private CountDownTimer timer;

    public interface OnDialogListener {
        void onConfirm();
    }

    private ConfirmDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
        // The countdown starts at show, not at build, so time before the dialog appears does not
        // count.
        if (timer != null) {
            timer.start();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (timer != null) {
            timer.cancel();
        }
        dialog.dismiss();
    }

    public static class Builder {
        private final Activity activity;
        private int icon;
        private String title;
        private String content;
        private boolean haveTimer;
        private String confirmText;
        private boolean cancelable = true;
        private OnDialogListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content, boolean haveTimer) {
            this.content = content;
            this.haveTimer = haveTimer;
            return this;
        }

        public Builder setConfirmText(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public Builder setListener(OnDialogListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ConfirmDialog build() {
            // One-slot holder: the dialog listeners are created before the ConfirmDialog exists,
            // and reach it through this array once it is filled below.
            final ConfirmDialog[] built = new ConfirmDialog[1];
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(haveTimer ? content + " (" + TIMER_MS / 1000 + "s)" : content)
                    .setCancelable(cancelable)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            // Cancelling only stops the countdown; the listener is not called.
                            if (built[0].timer != null) {
                                built[0].timer.cancel();
                            }
                        }
                    })
                    .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // Stopping the timer first keeps onFinish from confirming a second
                            // time.
                            if (built[0].timer != null) {
                                built[0].timer.cancel();
                            }
                            confirm();
                        }
                    });
            if (icon != 0) {
                builder.setIcon(icon);
            }
            final ConfirmDialog confirmDialog = new ConfirmDialog(builder.create());
            // Filled before the dialog can be shown, so any listener reading built[0] finds it
            // set.
            built[0] = confirmDialog;
            if (haveTimer) {
                confirmDialog.timer = new CountDownTimer(TIMER_MS, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rounds up: 9001 ms left shows "10s", 8999 shows "9s".
                        confirmDialog.dialog.setMessage(content + " (" + (millisUntilFinished + 999) / 1000 + "s)");
                    }

                    @Override
                    public void onFinish() {
                        // dismiss() also cancels this finished timer, then the listener runs as a
                        // confirm.
                        confirmDialog.dismiss();
                        confirm();
                    }
                };
            }
            return confirmDialog;
        }

        /**
         * Without a listener, confirming only closes the dialog.
         */
        private void confirm() {
            if (listener != null) {
                listener.onConfirm();
            }
        }
    }
}
