package com.cylara.acsdk.player;

import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.acsdk.AcsSdk;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.media.ResultCallback;

import org.json.JSONObject;

/**
 * The daemon as a service runs it: prepare() sets it up with the service as its callback, every
 * native event passes handleNativeNotify first, and subscriptions get the cloud's messages by
 * action.
 */
public abstract class PlayerServiceBase extends AcsPlayerDaemon implements PlayerCallback {
    private volatile boolean retryPaused;

    /**
     * A retry waits while the player is paused (its screen in the background); a new retry
     * request clears the flag.
     */
    public boolean isRetryPaused() {
        return retryPaused;
    }

    public void setRetryPaused(boolean paused) {
        retryPaused = paused;
    }

    @Override
    public void handlePlayerPause(boolean pause, int mediaBits) {
        setRetryPaused(pause);
        super.handlePlayerPause(pause, mediaBits);
    }

    /**
     * The session joins a shared room: the last launch named one.
     */
    public boolean isRoomMode() {
        return !TextUtils.isEmpty(AcsSdk.getInstance().getOptions().roomId);
    }

    public boolean prepare(Bundle bundle) {
        return setup(this, null);
    }

    public void stop() {
        close();
    }

    /**
     * Ends the session and lets go of the view.
     */
    public void release() {
        bindView(null);
        close();
    }

    @Override
    public final void handleEvent(int streamId, int type, AcsPlayer.AcsArgs args) {
        handleNativeNotify(streamId, type, args);
    }

    public void handleNativeNotify(int streamId, int type, AcsPlayer.AcsArgs args) {
        super.handleEvent(streamId, type, args);
    }

    public void subscribe(String action, ResultCallback<JSONObject> callback) {
        sendRequest(action, callback);
    }

    public void setTouchListener(PlayerTouchListener listener) {
        setExtUiCallback(listener);
    }
}
