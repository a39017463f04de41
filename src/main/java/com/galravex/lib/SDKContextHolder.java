package com.galravex.lib;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Holds the game's Activity (set by SDKConfigure.init or SDKSecurityManager.initSecurity) and the
 * application context (set by SDKConfigure.preInit, else taken from the Activity).
 */
public class SDKContextHolder {

    private static WeakReference<Activity> sActivity;
    private static Context sApplicationContext;

    public static void setSDKContext(Activity activity) {
        sActivity = new WeakReference<>(activity);
        if (activity != null) {
            sApplicationContext = activity.getApplicationContext();
        }
    }

    public static void setApplicationContext(Context context) {
        if (context != null) {
            sApplicationContext = context.getApplicationContext();
        }
    }

    /**
     * The game's Activity, or null before it is set or after it was collected.
     */
    public static Context getContext() {
        return sActivity == null ? null : sActivity.get();
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }
}
