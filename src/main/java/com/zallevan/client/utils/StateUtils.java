package com.zallevan.client.utils;

import com.cylara.utils.Log;

/**
 * State of the current play session that outlives single calls: whether the player screen is
 * paused (in the background). CloudAppClientInternal.recycle resets it for the next session.
 */
public class StateUtils {
    private static volatile boolean paused;

    public static void setPaused(boolean pause) {
        Log.info("StateUtils", "setPaused " + pause);
        paused = pause;
    }

    public static void reset() {
        paused = false;
    }
}
