package com.cylara.acsdk.helper;

import com.cylara.acsdk.adapter.PlayerBase;
import com.cylara.utils.Log;

import org.json.JSONObject;

/**
 * The helper app on the cloud device: it is asked to refresh once per session, when this client
 * is the room admin or holds slot 0.
 */
public final class SessionHelper {
    private static final String TAG = "SessionHelper";
    private static boolean refreshed;

    private SessionHelper() {
    }

    public static synchronized void init() {
        refreshed = false;
    }

    public static synchronized void prepare() {
        refreshed = false;
    }

    public static synchronized void refresh() {
        if (refreshed) {
            return;
        }
        try {
            PlayerBase.getInstance().sendMessage(new JSONObject().put("action", "helperRefresh"));
            refreshed = true;
        } catch (Exception e) {
            Log.warn(TAG, "refresh: " + e);
        }
    }
}
