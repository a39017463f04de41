package com.cylara.acsdk.media.play;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.cylara.acsdk.media.MediaManager;
import com.cylara.acsdk.media.PlayerHost;

/**
 * A video module drawing into a view. Messages it posts go through the main looper, messages it
 * sends are handled before sendMessage returns; what the player does not handle goes to the host.
 * owner is whoever the player works for (the host, or the session's callback).
 */
public abstract class BaseViewPlayer implements MediaManager.Module, Handler.Callback {
    public final String TAG;
    public final PlayerHost host;
    public Object owner;
    public Bundle config;
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    public BaseViewPlayer(String tag, PlayerHost host) {
        this.TAG = tag;
        this.host = host;
        this.owner = host;
    }

    @Override
    public abstract void setView(View view);

    public abstract String getViewDescription();

    public void refreshSurface() {
    }

    public void postMessage(Message msg) {
        handler.sendMessage(msg);
    }

    public void sendMessage(int what) {
        handleMessage(Message.obtain(handler, what));
    }

    @Override
    public boolean handleMessage(Message msg) {
        return host != null && host.handlePlayerMessage(TAG, msg);
    }

    @Override
    public int getTrackId() {
        return 2;
    }

    @Override
    public void open(Bundle params) {
        config = params;
        refreshSurface();
    }

    @Override
    public void close() {
    }

    @Override
    public void release() {
        close();
        setView(null);
    }
}
