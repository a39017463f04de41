/*
 * Events an AcsPlayerDaemon session reports to its owner; PlayerServiceBase implements it and
 * hands itself to setup, and requestPermissions gives the owner a PermissionListener to answer
 * with.
 */
package com.cylara.acsdk.player;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.widget.PermissionListener;

/**
 * What the owner of an AcsPlayerDaemon hears about its session.
 */
public interface PlayerCallback {
    void onInitialized();

    void onTerminated();

    void onFirstFrame();

    void onSample(int type, StreamSample sample);

    void onChat(ChatMessage chat);

    void onError(int code, String msg);

    void onOrientationChanged(int orientation);

    void onMtuChanged();

    void requestPermissions(PermissionListener listener, String[] permissions);
}
