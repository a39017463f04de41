// Stand-in for the closed "playerextra" library (com.sqtech.client.playerextra), which no registry
// serves: it keeps the player's extra state in step with the cloud device. This replacement only
// mirrors the system-UI visibility the cloud sends and reports the local state back.
package com.sqtech.client.playerextra;

import android.content.Context;

import org.json.JSONObject;

public class PlayerExtra {

    public interface Callback {
        void onSendMessage(JSONObject json);

        void onSystemUiVisibilityChanged(boolean visible);
    }

    private final Context context;
    private final Callback callback;
    private boolean systemUiVisible = true;

    public PlayerExtra(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Sends the local state (system-UI visibility and screen density) to the cloud.
     */
    public void refresh() {
        try {
            JSONObject state = new JSONObject();
            state.put("funcName", "playerExtraState");
            state.put("systemUiVisible", systemUiVisible);
            state.put("density", context.getResources().getDisplayMetrics().density);
            callback.onSendMessage(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies data sent by the cloud; a change of "systemUiVisible" is passed on.
     */
    public void handleData(JSONObject data) {
        if (data == null || !data.has("systemUiVisible")) {
            return;
        }
        boolean visible = data.optBoolean("systemUiVisible", systemUiVisible);
        if (visible != systemUiVisible) {
            systemUiVisible = visible;
            callback.onSystemUiVisibilityChanged(visible);
        }
    }
}
