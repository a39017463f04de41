package com.cylara.acsdk.rtmp;

import android.os.Bundle;

import com.cylara.acsdk.core.StreamSample;

/**
 * Stand-in for the native RTMP puller: start() reports the connection to rtmp_pull_url and no
 * samples arrive; stop() reports the disconnection.
 */
public abstract class RtmpClient {
    private String url;
    private boolean started;

    public abstract void onConnected(String url);

    public abstract void onDisconnected();

    public abstract void onSample(StreamSample sample);

    public void setParams(Bundle params) {
        url = params.getString("rtmp_pull_url");
    }

    public void start() {
        started = true;
        onConnected(url);
    }

    public void stop() {
        if (started) {
            started = false;
            onDisconnected();
        }
    }

    public void release() {
        url = null;
    }
}
