package com.sq.sdk.cloudgame.ui;

import android.app.AlertDialog;

import com.sq.sdk.cloudgame.Log;

/** Cancel on the exit dialog shown while loading: loading goes on. */
public class ExitCancelListener implements CloudPlayerDialog.DialogListener {
    public final CloudPlayerActivity host;

    public ExitCancelListener(CloudPlayerActivity host) {
        this.host = host;
    }

    @Override
    public void onClick(AlertDialog dialog) {
        Log.d(host.TAG, "exit canceled, keep loading");
        if (host.dialog == dialog) {
            host.dialog = null;
        }
    }
}
