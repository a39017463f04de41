/*
 * Decides between finishing the player activity at once and showing a one-button notice whose
 * closing finishes it. It bases this on the error code, the message and the activity's dialog
 * config.
 */
package com.sq.sdk.cloudgame.ui;

import android.text.TextUtils;

import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.StartConfig;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.galravex.telribex.R;

/**
 * Shows the connect failure on the UI thread. The dialog is skipped when the host disabled the
 * inner error dialog, except for the special error codes, which the user must always see. Leaving
 * the dialog finishes the player.
 */
public class ConnectFailureTask implements Runnable {
    public final CloudAppCallback callback;
    public final String message;
    public final StartConfig startConfig;
    public final int code;

    public ConnectFailureTask(CloudAppCallback callback, String message, StartConfig startConfig, int code) {
        this.callback = callback;
        this.message = message;
        this.startConfig = startConfig;
        this.code = code;
    }

    @Override
    public void run() {
        CloudPlayerActivity host = callback.host;
        // A task that runs after the activity began finishing or was released does nothing.
        if (host.isFinishing() || host.isReleased()) {
            return;
        }
        boolean special = CloudAppCallback.isSpecialError(callback, code, message);
        boolean innerDialogDisabled = host.dialogConfig != null && host.dialogConfig.isDisableInnerErrMsgDialog;
        Log.d(host.TAG, "connect failure " + code + ", special " + special + ", inner dialog disabled " + innerDialogDisabled);
        // Example: with the inner dialog disabled, an ordinary code finishes the activity at once,
        // while a special code still gets the notice.
        if (innerDialogDisabled && !special) {
            host.finish();
            return;
        }
        // host.dialog holds one dialog at a time, so a dialog still showing is closed before the
        // field is replaced.
        if (host.dialog != null && host.dialog.isShowing()) {
            host.dialog.dismiss();
        }
        // A null or empty message falls back to the service-busy text.
        String content = TextUtils.isEmpty(message) ? HotFixHandler.getString(R.string.unisdk_dialog_service_busy) : message;
        // The confirm button has no listener of its own: its click closes the dialog, and the
        // dismiss listener then finishes the activity, as the back key also does.
        host.dialog = new CloudPlayerDialog.Builder(host)
                .title(HotFixHandler.getString(R.string.unisdk_dialog_tips_title))
                .content(content)
                .confirm(HotFixHandler.getString(R.string.unisdk_dialog_cloudplay_ok))
                .orientation(host.orientation)
                .dismissListener(d -> host.finish())
                .build();
        host.dialog.show();
    }
}
