/*
 * Grants the "control" right to the one stream token given at construction when the confirm button
 * is clicked.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.app.AlertDialog;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.ui.CloudPlayerDialog;

/** The anchor grants control to the member whose token this listener carries. */
public class AuthUserConfirmListener implements CloudPlayerDialog.DialogListener {
    public final TphdControlBar controlBar;
    public final String streamToken;

    public AuthUserConfirmListener(TphdControlBar bar, String streamToken) {
        this.controlBar = bar;
        this.streamToken = streamToken;
    }

    @Override
    public void onClick(AlertDialog dialog) {
        Log.i("TphdControlBar", "authUser ==> " + streamToken);
        // The array holds just this listener's token.
        CloudAppClient.rightsAdd("control", new String[]{streamToken});
    }
}
