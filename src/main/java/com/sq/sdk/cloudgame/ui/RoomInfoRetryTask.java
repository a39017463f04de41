package com.sq.sdk.cloudgame.ui;

import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.ui.ctrl.TphdControlBar;

import org.json.JSONObject;

/**
 * Second pass over a room update, 3 s after the first. The bar resolves the local user only once;
 * if the client did not know it yet, the same members are drawn again now that it may.
 */
public class RoomInfoRetryTask implements Runnable {
    public final CloudAppCallback callback;
    public final String roomInfo;

    public RoomInfoRetryTask(CloudAppCallback callback, String roomInfo) {
        this.callback = callback;
        this.roomInfo = roomInfo;
    }

    @Override
    public void run() {
        TphdControlBar bar = callback.host.controlBar;
        if (bar == null || callback.host.isReleased() || bar.currentUser != null) {
            return;
        }
        try {
            Log.i(callback.host.TAG, "retry room info, current user was unknown");
            // addUsers skips a payload equal to the last one, so that memory is cleared first.
            bar.lastUserInfo = null;
            bar.addUsers(new JSONObject(roomInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
