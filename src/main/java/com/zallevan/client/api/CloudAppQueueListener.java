package com.zallevan.client.api;

import android.os.Bundle;

import com.cylara.utils.Log;

/**
 * Queue events of a launch, reported by QueueManager (join, position, turn, failure) and by
 * CloudAppQueueHelper (switch, quit). Subclasses override what they show.
 */
public abstract class CloudAppQueueListener {
    private static final String TAG = "CloudAppQueueListener";

    public void onJoinQueue(Bundle data) {
        Log.info(TAG, "onJoinQueue " + data);
    }

    public void onQueuing(Bundle data, int position) {
        Log.info(TAG, "onQueuing " + position);
    }

    public void onQueueTurn(Bundle data, boolean optimal, boolean fastLaunch) {
        Log.info(TAG, "onQueueTurn optimal " + optimal + ", fastLaunch " + fastLaunch);
    }

    public void onSwitchQueue(Bundle data) {
        Log.info(TAG, "onSwitchQueue " + data);
    }

    public void onQuitQueue(Bundle data) {
        Log.info(TAG, "onQuitQueue " + data);
    }

    public void onPlaying() {
        Log.info(TAG, "onPlaying");
    }

    public void onFailure(int code, String msg) {
        Log.info(TAG, "onFailure " + code + ", " + msg);
    }
}
