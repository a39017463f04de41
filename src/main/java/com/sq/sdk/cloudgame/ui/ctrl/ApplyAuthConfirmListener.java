/*
 * Sends one rights request through the client for the "control" right, with the stored token and
 * the APPLICANT role.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.app.AlertDialog;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.ui.CloudPlayerDialog;

/** An audience member confirms the request for control; the anchor then audits it. */
public class ApplyAuthConfirmListener implements CloudPlayerDialog.DialogListener {
    public final TphdControlBar controlBar;
    public final String token;

    public ApplyAuthConfirmListener(TphdControlBar bar, String token) {
        this.controlBar = bar;
        this.token = token;
    }

    @Override
    public void onClick(AlertDialog dialog) {
        Log.i("TphdControlBar", "applyUserAuth " + token);
        // The dialog argument and the stored bar are not used by this click.
        CloudAppClient.rightsApply(token, "control", "APPLICANT");
    }
}
