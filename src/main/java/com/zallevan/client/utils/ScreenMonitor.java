/*
 * Tracks whether the screen is on, through one process-wide instance. From API 20 on, isScreenOn
 * asks PowerManager directly. Below that it uses the last SCREEN_ON or SCREEN_OFF broadcast that
 * the inner ScreenReceiver saw after register, and falls back to whether a screen-off timeout is
 * set. The receiver also records the time of each screen-on and screen-off and passes each change
 * to its ScreenListener callbacks. register and unregister bracket the receiver's lifetime, and
 * unregister also drops every listener.
 */
package com.zallevan.client.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


public class ScreenMonitor {

    public interface ScreenListener {
        void onScreenChanged(boolean bOn);
    }

    private static ScreenMonitor instance;

    private static String TAG = "ScreenMonitor";

    public static String getTag() {
        return TAG;
    }


    private boolean registered;


    private ScreenMonitor() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized ScreenMonitor getInstance() {
        if (instance == null) {
            instance = new ScreenMonitor();
        }
        return instance;
    }


    /**
     * The wall-clock time of the latest SCREEN_ON broadcast; it stays 0 until the first one
     * arrives, and is also 0 if the receiver is null.
     */
    public long getScreenOnTime() {
        if (screenReceiver == null) {
            return 0;
        }
        return screenReceiver.getScreenOnTime();
    }


    public static class ScreenReceiver extends BroadcastReceiver {
        /**
         * Null until the first broadcast, so "no state yet" can be told apart from "off"; hasState
         * and isScreenOn both rely on this.
         */
        private Boolean screenOn = null;
        private long screenOnTime = 0;
        private long screenOffTime = 0;

        private ScreenReceiver() {
        }

        public boolean isScreenOn() {
            // With no broadcast seen yet, the screen is taken to be on.
            return screenOn == null || screenOn;
        }

        private List<ScreenListener> listeners;

        public void clearListeners() {
            if (listeners != null) {
                listeners = null;
            }
        }


        private void notifyListeners(boolean bOn) {
            if (listeners == null) return;
            // Iterating a copy lets a listener add or remove listeners inside its callback without
            // a ConcurrentModificationException. Null entries are skipped; removing them touches
            // only the copy.
            List<ScreenListener> tmpListeners = new ArrayList<>(listeners);
            Iterator<ScreenListener> iterator = tmpListeners.iterator();
            while (iterator.hasNext()) {
                ScreenListener listener = iterator.next();
                if (listener == null) {
                    iterator.remove();
                } else {
                    listener.onScreenChanged(bOn);
                }
            }
        }

        public boolean hasState() {
            return screenOn != null;
        }

        public void addOnScreenOffOnListener(ScreenListener listener) {
            // The list is created lazily, and clearListeners sets it back to null, so a listener
            // added after unregister starts a new list. Duplicates are kept, and a listener added
            // twice is called twice per event.
            if (listeners == null) {
                listeners = new ArrayList<ScreenListener>();
            }
            try {
                listeners.add(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOn = true;

                // Wall-clock time, so it moves if the device clock is changed.
                screenOnTime = System.currentTimeMillis();
                notifyListeners(true);
                Log.info(ScreenMonitor.getTag(), new StringBuilder("Screen ON time:").append(screenOnTime).toString());


            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
                screenOffTime = System.currentTimeMillis();
                notifyListeners(false);
                Log.info(ScreenMonitor.getTag(), new StringBuilder("Screen OFF time:").append(screenOffTime).toString());
            }
        }

        public void removeListener(ScreenListener listener) {
            if (listeners != null) {
                try {
                    listeners.remove(listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        public long getScreenOnTime() {
            return screenOnTime;
        }
    }

    private ScreenReceiver screenReceiver = new ScreenReceiver();

    public boolean isScreenOn() {


        PowerManager pm = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
        // KITKAT_WATCH is API 20; from there on, PowerManager's interactive state is the answer
        // and the receiver is not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return pm.isInteractive();
        } else {
            if (!registered) {


                // Before register there is no broadcast data, so the answer is only whether a
                // positive screen_off_timeout is set.
                return hasScreenOffTimeout();

            } else {

                // Even when registered, no broadcast may have arrived yet; the same timeout check
                // covers that gap.
                return screenReceiver.hasState() ? screenReceiver.isScreenOn() : hasScreenOffTimeout();
            }
        }

    }


    public void register() {
        // Repeat calls do nothing while registered. registered becomes true only after
        // registerReceiver returns, so a failed attempt can be retried.
        if (registered) return;

        try {
            if (screenReceiver == null) {
                screenReceiver = new ScreenReceiver();
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

            AppContext.getContext().registerReceiver(screenReceiver, intentFilter);
            registered = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void unregister() {
        try {
            if (registered) {
                AppContext.getContext().unregisterReceiver(screenReceiver);
                registered = false;
            }

            // Listeners are cleared even if the receiver was never registered.
            screenReceiver.clearListeners();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public boolean hasScreenOffTimeout() {
        // A missing setting reads as -1 and zero is treated as no timeout; only a positive value
        // gives true.
        return Settings.System.getInt(AppContext.getContext().getContentResolver(), "screen_off_timeout", -1) > 0;
    }


    public void addOnScreenOffOnListener(ScreenListener listener) {
        this.screenReceiver.addOnScreenOffOnListener(listener);
    }
}
