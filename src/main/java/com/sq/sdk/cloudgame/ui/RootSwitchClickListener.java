package com.sq.sdk.cloudgame.ui;

import android.view.View;

import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.Log;

/**
 * Root button of the menu. A selected button means root is on, so a click asks for the opposite:
 * rootStatus 1 opens root and 0 closes it. RootSwitchCallback handles the reply.
 */
public class RootSwitchClickListener implements View.OnClickListener {
    public final CloudPlayerActivity host;
    public View view;
    public boolean isRootOn;
    public int rootStatus;

    public RootSwitchClickListener(CloudPlayerActivity host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        view = v;
        isRootOn = v.isSelected();
        rootStatus = isRootOn ? 0 : 1;
        Log.d(host.TAG, "clicked root, rootStatus " + rootStatus);
        CloudSdk.getInstance().root(rootStatus, new RootSwitchCallback(this));
    }
}
