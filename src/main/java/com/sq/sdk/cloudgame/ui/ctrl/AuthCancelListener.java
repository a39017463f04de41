/*
 * Sends the refusal for one request, choosing the channel by platform.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.app.AlertDialog;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.SPlatform;
import com.sq.sdk.cloudgame.ui.CloudPlayerDialog;

import org.json.JSONObject;

/** The anchor rejects a control request; the mirror of AuthConfirmListener. */
public class AuthCancelListener implements CloudPlayerDialog.DialogListener {
    public final TphdControlBar controlBar;
    public final JSONObject from;
    public final JSONObject to;

    public AuthCancelListener(TphdControlBar bar, JSONObject from, JSONObject to) {
        this.controlBar = bar;
        this.from = from;
        this.to = to;
    }

    @Override
    public void onClick(AlertDialog dialog) {
        Log.i("TphdControlBar", "onMasterProducerAcquireAuth reject " + from);
        if (SPlatform.isCpcPlatform()) {
            TphdControlBar.callAuditPermissionCpcApi(controlBar, from, to, false);
        } else {
            // Off CPC the token comes from the requester object and the result is 0, whereas
            // AuthConfirmListener sends 1 with a token passed in separately.
            CloudAppClient.rightsAudit("control", from.optString("token"), 0, "APPLICANT");
        }
    }
}
