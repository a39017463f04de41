/*
 * Wraps an AlertDialog that a fluent Builder creates in build from the collected icon, texts,
 * cancelable flag, orientation and confirm callback. show displays the dialog, then resizes its
 * window from the screen width and the stored orientation; dismiss closes it. The confirm listener
 * receives the created AlertDialog itself, so it can act on the dialog it was clicked in.
 */
package com.zallevan.client.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 播放页的提示/确认对话框
 */
public final class PlayerDialog {
    private final AlertDialog dialog;
    private final int orientation;

    public interface OnConfirmListener {
        void onClick(AlertDialog dialog);
    }

    private PlayerDialog(AlertDialog dialog, int orientation) {
        this.dialog = dialog;
        this.orientation = orientation;
    }

    /**
     * In portrait (orientation 1) the dialog takes 80% of the screen width, otherwise half.
     */
    public void show() {
        dialog.show();
        // When the dialog has no window, it keeps its default width.
        if (dialog.getWindow() != null) {
            DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // On a 1080-pixel-wide screen, orientation 1 gives 864 and any other value gives 540.
            params.width = (int) (metrics.widthPixels * (orientation == 1 ? 0.8f : 0.5f));
            dialog.getWindow().setAttributes(params);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private int icon;
        private String title;
        private String message;
        private String negativeText;
        private String positiveText;
        private boolean cancelable = true;
        /**
         * -1 means no orientation was set, so show uses half the screen width.
         */
        private int orientation = -1;
        private OnConfirmListener confirmListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setOnConfirmListener(OnConfirmListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public PlayerDialog build() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable);
            // 0 means no icon, so none is set on the dialog.
            if (icon != 0) {
                builder.setIcon(icon);
            }
            if (negativeText != null) {
                // With a null listener the negative button only closes the dialog, since
                // AlertDialog dismisses on button clicks.
                builder.setNegativeButton(negativeText, null);
            }
            // The positive listener is made before the dialog exists, so it reads the dialog from
            // this one-slot array. The array is filled below, before any click can happen.
            final AlertDialog[] created = new AlertDialog[1];
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Without a confirm listener, the positive button just closes the dialog.
                        if (confirmListener != null) {
                            confirmListener.onClick(created[0]);
                        }
                    }
                });
            }
            created[0] = builder.create();
            return new PlayerDialog(created[0], orientation);
        }
    }
}
