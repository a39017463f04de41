package com.cylara.acsdk.media;

import android.os.Message;

/**
 * Receives what a view player cannot handle itself: 105 (width, height, Surface) when a surface is
 * ready for the renderer, 106 when it is destroyed and 101 when a decoder lost its surface.
 */
public interface PlayerHost {
    boolean handlePlayerMessage(String player, Message msg);
}
