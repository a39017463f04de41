package com.sq.sdk.cloudgame.ui.ctrl;

import android.app.AlertDialog;

import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.ui.CloudPlayerDialog;

/** "Got it" on the streamer-offline notice: the notice is closed and the bar forgets it. */
public class StreamerOfflineConfirmListener implements CloudPlayerDialog.DialogListener {
    public final TphdControlBar controlBar;

    public StreamerOfflineConfirmListener(TphdControlBar bar) {
        this.controlBar = bar;
    }

    @Override
    public void onClick(AlertDialog dialog) {
        Log.i("TphdControlBar", "streamer not online, got it");
        if (controlBar.dialog == dialog) {
            controlBar.dialog = null;
        }
    }
}
