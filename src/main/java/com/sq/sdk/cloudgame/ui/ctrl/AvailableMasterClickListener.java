package com.sq.sdk.cloudgame.ui.ctrl;

import android.view.View;

/**
 * Tap on the anchor placeholder that stands in when no admin is in the room. Like the anchor
 * itself, it toggles the other avatars.
 */
public class AvailableMasterClickListener implements View.OnClickListener {
    public final TphdControlBar controlBar;

    public AvailableMasterClickListener(TphdControlBar bar) {
        this.controlBar = bar;
    }

    @Override
    public void onClick(View v) {
        TphdControlBar.toggleUserAvatar(controlBar);
    }
}
