/*
 * Two fixed loggers with their own tags wrap android.util.Log at info level. The dev check asks
 * ChannelSdk on every call, so it follows whatever config init has loaded.
 */
package com.calvevia.sdk.log;

import android.util.Log;

import com.calvevia.sdk.ChannelSdk;

/**
 * debug() always logs; dev() logs only when the channel config has debug on.
 */
public class Logger {

    private static final Logger DEV = new Logger("CalveviaDev", true);
    private static final Logger DEBUG = new Logger("CalveviaSdk", false);

    private final String tag;
    private final boolean devOnly;

    private Logger(String tag, boolean devOnly) {
        this.tag = tag;
        this.devOnly = devOnly;
    }

    public static Logger dev() {
        return DEV;
    }

    public static Logger debug() {
        return DEBUG;
    }

    public void i(String msg) {
        if (!devOnly || ChannelSdk.getInstance().isDebug()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    /**
     * Prefixes the code in brackets, e.g. code 3 and "x" log "[3] x", and goes through the same
     * debug gate as i.
     */
    public void log(int code, String msg) {
        i("[" + code + "] " + msg);
    }
}
