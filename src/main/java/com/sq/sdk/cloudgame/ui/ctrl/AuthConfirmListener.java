/*
 * Sends the approval for one request when the confirm button is clicked; the bar, the token and
 * the user pair are fixed at construction.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.app.AlertDialog;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.SPlatform;
import com.sq.sdk.cloudgame.ui.CloudPlayerDialog;

import org.json.JSONObject;

/**
 * The anchor approves a control request ("from" asks, "to" is asked). CPC audits through the
 * share-device API, other platforms through the client.
 */
public class AuthConfirmListener implements CloudPlayerDialog.DialogListener {
    public final TphdControlBar controlBar;
    public final String token;
    public final JSONObject from;
    public final JSONObject to;

    public AuthConfirmListener(TphdControlBar bar, String token, JSONObject from, JSONObject to) {
        this.controlBar = bar;
        this.token = token;
        this.from = from;
        this.to = to;
    }

    @Override
    public void onClick(AlertDialog dialog) {
        Log.i("TphdControlBar", "onMasterProducerAcquireAuth pass " + token);
        if (SPlatform.isCpcPlatform()) {
            // The CPC helper gets the from/to pair and true; AuthCancelListener makes the same
            // call with false.
            TphdControlBar.callAuditPermissionCpcApi(controlBar, from, to, true);
        } else {
            // Off CPC the token given to the constructor is sent with result 1, not the token
            // inside from.
            CloudAppClient.rightsAudit("control", token, 1, "APPLICANT");
        }
    }
}
