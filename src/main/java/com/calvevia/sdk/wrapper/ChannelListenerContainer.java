/*
 * Keeps one process-wide game listener and passes each login or logout result to it on the main
 * thread. Results that arrive while no listener is set are dropped, not queued.
 */
package com.calvevia.sdk.wrapper;

import com.calvevia.sdk.ChannelSdkContext;

import java.util.HashMap;

/**
 * Hands login and logout results to the game's listener on the main thread.
 */
public class ChannelListenerContainer {

    public interface ChannelListener {
        void onResult(int code, String message, HashMap<String, Object> data);
    }

    private static final ChannelListenerContainer sInstance = new ChannelListenerContainer();
    private volatile ChannelListener listener;

    public static ChannelListenerContainer getInstance() {
        return sInstance;
    }

    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    public void onResult(final int code, final String message, final HashMap<String, Object> data) {
        // The volatile field is read once, so the null check and the posted call use the same
        // listener even if setListener runs in between.
        final ChannelListener current = listener;
        if (current == null) {
            return;
        }
        ChannelSdkContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                current.onResult(code, message, data);
            }
        });
    }
}
