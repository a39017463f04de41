/*
 * Drives the queue dialog UI from queue events. Join, switch, failure and turn events become
 * Bundles tagged with a "handle" key and are passed to AcsQueueDialogActivity.handleQueueEvent.
 * Playing and queuing updates can instead go out as a "com.sqtech.queue.action" broadcast. The
 * mBackground flag is set by onQueuingBackground and cleared on a non-fast join, on switch and on
 * quit, and it suppresses queuing updates while set. Polling, quitting, refusing, switching and
 * starting play are forwarded to a private CloudAppQueueHelper.
 */
package com.zallevan.client.api;

import android.content.Intent;
import android.os.Bundle;

import com.zallevan.client.queue.AcsQueueDialogActivity;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;


public class CloudAppDefaultQueueUiListener extends CloudAppQueueListener {

    private static final String TAG = "AcsDefaultQueueUiListener";
    private final CloudAppQueueHelper mQueueHelper = new CloudAppQueueHelper();
    /**
     * When true, onQueuing sends its update as a broadcast instead of calling the dialog handler
     * directly; within this class only setRegisterStatus changes it.
     */
    private final AtomicBoolean mBroadcastRegister = new AtomicBoolean(false);
    /**
     * True while queuing runs in the background; onQueuing then drops its updates entirely.
     */
    private final AtomicBoolean mBackground = new AtomicBoolean(false);

    private void handleDialog(Bundle bundle) {
        AcsQueueDialogActivity.handleQueueEvent(bundle);
    }

    private final void setRegisterStatus(boolean status) {
        this.mBroadcastRegister.set(status);
    }

    /**
     * Closes the dialog by a broadcast with handle "onPlaying" rather than through handleDialog,
     * so it reaches only receivers registered for that action.
     */
    public void dismissDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("handle", "onPlaying");
        Intent intent = new Intent("com.sqtech.queue.action");
        intent.putExtras(bundle);
        AppContext.getContext().sendBroadcast(intent);
    }

    @Override
    public void onFailure(int code, String msg) {
        super.onFailure(code, msg);
        Log.info(TAG, "==onFailure====code==" + code + "==message==" + msg);
        Bundle bundle = new Bundle();
        bundle.putString("handle", "failure");
        bundle.putInt("code", code);
        bundle.putString("message", msg);
        handleDialog(bundle);
    }

    @Override
    public void onJoinQueue(Bundle data) {
        // A fast-launch join shows no dialog and leaves mBackground unchanged.
        boolean fastLaunch = data.getBoolean("fastLaunch");
        if (fastLaunch) {
            Log.info(TAG, new StringBuilder("====== onJoinQueue fast launch no handle====").append(Thread.currentThread().toString()).toString());
            return;
        }
        this.mBackground.set(false);
        Log.info(TAG, "==onJoinQueue==" + data.toString());
        data.putString("handle", "join");
        handleDialog(data);
    }

    @Override
    public void onPlaying() {
        super.onPlaying();
        Log.info(TAG, "==onPlaying==");
        dismissDialog();
    }

    @Override
    public void onQueueTurn(Bundle data, boolean optimal, boolean fastLaunch) {
        Log.info(TAG, new StringBuilder("==onQueueTurn==").append(data.toString()).append("==optimal==").append(optimal).append("==immediately==").append(fastLaunch).toString());
        // Fast launch skips the turn prompt and starts play at once with the fragment from
        // Utils.getPlayerFragment.
        if (fastLaunch) {
            startPlay(Utils.getPlayerFragment());
            return;
        }
        Bundle dialogData = new Bundle();
        dialogData.putString("handle", "onTurn");
        dialogData.putBoolean("optimal", optimal);
        handleDialog(dialogData);
    }

    @Override
    public void onQueuing(Bundle data, int position) {
        Log.info(TAG, new StringBuilder("==onQueuing==").append(data.toString()).append("==queueIndex==").append(position).toString());
        // The caller's Bundle is tagged with handle and index before the background check, so it
        // is modified even when the update is then dropped.
        data.putString("handle", "queuing");
        data.putInt("index", position);
        Intent intent = new Intent("com.sqtech.queue.action");
        intent.putExtras(data);
        if (this.mBackground.get()) {
            return;
        }
        if (this.mBroadcastRegister.get()) {
            AppContext.getContext().sendBroadcast(intent);
        } else {
            handleDialog(data);
        }
    }

    public void onQueuingBackground() {
        this.mBackground.set(true);
    }

    @Override
    public void onQuitQueue(Bundle data) {
        super.onQuitQueue(data);
        this.mBackground.set(false);
    }

    @Override
    public void onSwitchQueue(Bundle data) {
        this.mBackground.set(false);
        Log.info(TAG, "==onSwitchQueue==" + data.toString());
        data.putString("handle", "switch");
        handleDialog(data);
    }

    public final void pollingQueue() {
        this.mQueueHelper.pollingQueue();
    }

    public final void quitQueue() {
        quitQueue(true);
    }

    public final void refusedQueue() {
        this.mQueueHelper.refusedQueue();
    }

    public final void startPlay(PlayerFragment queueFragment) {
        this.mQueueHelper.startPlay(queueFragment);
    }

    public final void switchQueue(Bundle bundle) {
        this.mQueueHelper.switchQueue(bundle);
    }

    /**
     * The refused value is passed unchanged to the helper; the no-argument quitQueue passes true.
     */
    public final void quitQueue(boolean refused) {
        this.mQueueHelper.quitQueue(refused);
    }
}
