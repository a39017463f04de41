/*
 * Builds an AlertDialog with an optional icon, title, message and up to two buttons, and sizes its
 * width to the cloud device's orientation. Builder collects texts and listeners, and build() wires
 * them onto a new dialog. show() adjusts the width only after the dialog is shown. The back key
 * reaches the same cancel listener as the negative button, while a touch outside never closes the
 * dialog.
 */
package com.sq.sdk.cloudgame.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

/**
 * 云机播放界面的提示框：图标、标题、内容，加上取消/确认两个按钮。按钮点击后对话框先关闭，再回调监听
 */
public class CloudPlayerDialog extends AlertDialog {
    /**
     * 与云机方向一致：1 为竖屏，0 为横屏；未指定（-1）时保持系统默认宽度
     */
    public int orientation = -1;

    public CloudPlayerDialog(Context context) {
        super(context);
    }

    /**
     * Receives the CloudPlayerDialog itself rather than a DialogInterface, so a listener can
     * compare it with a dialog field it holds.
     */
    public interface DialogListener {
        void onClick(AlertDialog dialog);
    }

    @Override
    public void show() {
        // The width is changed only after super.show(), on the window the dialog is shown in; a
        // negative orientation leaves the system width.
        super.show();
        Window window = getWindow();
        if (window != null && orientation >= 0) {
            // 竖屏占屏宽的 80%，横屏占 50%
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = window.getAttributes();
            // Example: on a 1080 px wide screen, portrait (1) gives 864 px and any other value of
            // 0 or more gives 540 px; the cast drops the fraction.
            params.width = (int) (metrics.widthPixels * (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 0.8f : 0.5f));
            window.setAttributes(params);
        }
    }

    public static class Builder {
        private final Context context;
        private int icon;
        private String title;
        private String content;
        private String cancel;
        private String confirm;
        private DialogListener cancelListener;
        private DialogListener confirmListener;
        private DialogInterface.OnDismissListener dismissListener;
        /**
         * Defaults to -1, so a dialog built without orientation() skips the width change in
         * show().
         */
        private int orientation = -1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder icon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder cancel(String cancel) {
            this.cancel = cancel;
            return this;
        }

        public Builder confirm(String confirm) {
            this.confirm = confirm;
            return this;
        }

        public Builder cancelListener(DialogListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder confirmListener(DialogListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder orientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * A button shows only when its text is set. Without any text the dialog can only be
         * dismissed with back, which counts as cancel.
         */
        public CloudPlayerDialog build() {
            final CloudPlayerDialog dialog = new CloudPlayerDialog(context);
            dialog.orientation = orientation;
            if (icon != 0) {
                dialog.setIcon(icon);
            }
            if (!TextUtils.isEmpty(title)) {
                dialog.setTitle(title);
            }
            dialog.setMessage(content);
            // Only outside touches are ignored; the back key still cancels and so still reaches
            // the cancel listener.
            dialog.setCanceledOnTouchOutside(false);
            if (!TextUtils.isEmpty(cancel)) {
                // The lambdas read cancelListener and confirmListener from the builder at click
                // time, so listeners set on the builder after build() still take effect.
                dialog.setButton(BUTTON_NEGATIVE, cancel, (d, which) -> {
                    if (cancelListener != null) {
                        cancelListener.onClick(dialog);
                    }
                });
            }
            if (!TextUtils.isEmpty(confirm)) {
                dialog.setButton(BUTTON_POSITIVE, confirm, (d, which) -> {
                    if (confirmListener != null) {
                        confirmListener.onClick(dialog);
                    }
                });
            }
            // The back key runs the same cancelListener as the negative button, even when no
            // cancel text was set and no negative button exists.
            dialog.setOnCancelListener(d -> {
                if (cancelListener != null) {
                    cancelListener.onClick(dialog);
                }
            });
            // The dismiss listener runs after every close, whether by a button, the back key or
            // dismiss().
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            return dialog;
        }
    }
}
