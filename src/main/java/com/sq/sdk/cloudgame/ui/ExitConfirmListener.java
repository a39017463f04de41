package com.sq.sdk.cloudgame.ui;

import android.app.AlertDialog;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.pro.CloudPluginSdk;

/**
 * Confirm on the exit dialog shown while loading. It leaves the same way as a second back press:
 * the keeping time goes to the client in multiplexing mode, the plugin stops and the host finishes.
 */
public class ExitConfirmListener implements CloudPlayerDialog.DialogListener {
    public final CloudPlayerActivity host;

    public ExitConfirmListener(CloudPlayerActivity host) {
        this.host = host;
    }

    @Override
    public void onClick(AlertDialog dialog) {
        Log.d(host.TAG, "exit confirmed while loading");
        host.exiting = true;
        if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
            CloudAppClient.setKeepingTime(host.keepingTime);
        }
        CloudPluginSdk.getInstance().stop();
        host.finish();
    }
}
