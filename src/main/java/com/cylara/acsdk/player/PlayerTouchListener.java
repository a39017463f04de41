package com.cylara.acsdk.player;

/**
 * A service's listener for touches on the played video.
 */
public interface PlayerTouchListener extends TouchCallback {
}
