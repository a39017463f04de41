package com.cylara.acsdk.helper;

import android.os.Handler;

/**
 * The handler of the session that is playing, for helpers that post into it.
 */
public final class PlayerHelper {
    private static Handler handler;

    private PlayerHelper() {
    }

    public static synchronized void setHandler(Handler h) {
        handler = h;
    }

    public static synchronized Handler getHandler() {
        return handler;
    }
}
