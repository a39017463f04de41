/*
 * Renders a room's member list as one TextView row per JSON object. init takes over the given
 * LinearLayout as its only child, remembers the handler and the user's own slot, and can draw a
 * first list. addUsers and addUsersOld differ only in the array key they read. Both go through
 * show, which rebuilds all rows on the handler when one is set, or directly otherwise. Each row
 * shows the uid with admin and control tags, in yellow for the user's own row.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylara.acsdk.core.Slot;
import com.cylara.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 房间成员列表: 每个成员一行, 标出自己、房主和控制权. Rows come from the room's slots info, the
 * current format ("members") and the older one ("slots").
 */
public class AuthLayout extends FrameLayout {
    private static final String TAG = "AuthLayout";
    private Handler handler;
    private LinearLayout userListView;
    private Slot userSlot;

    public AuthLayout(Context context) {
        this(context, null);
    }

    public AuthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The list view is moved into this layout; slotsInfo, when given, fills it at once.
     */
    public void init(Handler handler, LinearLayout userListView, Slot userSlot, JSONObject slotsInfo) {
        this.handler = handler;
        this.userListView = userListView;
        this.userSlot = userSlot;
        // A view can have only one parent, so it is detached first; addView would throw otherwise.
        if (userListView.getParent() instanceof ViewGroup) {
            ((ViewGroup) userListView.getParent()).removeView(userListView);
        }
        // Removes any earlier list view, so init can run again.
        removeAllViews();
        addView(userListView);
        if (slotsInfo != null) {
            addUsers(slotsInfo);
        }
    }

    public void addUsers(JSONObject slotsInfo) {
        // A missing "members" array gives null, which show logs and ignores, so the previous rows
        // stay.
        show(slotsInfo.optJSONArray("members"));
    }

    public void addUsersOld(JSONObject slotsInfo) {
        show(slotsInfo.optJSONArray("slots"));
    }

    private void show(final JSONArray users) {
        if (userListView == null || users == null) {
            Log.info(TAG, "no list or no users");
            return;
        }
        // Posting moves the rebuild onto the handler's thread. Without a handler it runs on the
        // caller's thread.
        Runnable render = new Runnable() {
            @Override
            public void run() {
                userListView.removeAllViews();
                // Entries that are not JSON objects are skipped.
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.optJSONObject(i);
                    if (user != null) {
                        userListView.addView(row(user));
                    }
                }
            }
        };
        if (handler != null) {
            handler.post(render);
        } else {
            render.run();
        }
    }

    private TextView row(JSONObject user) {
        // Uses "uid" first, then "userId", and gives "" when neither is present.
        String uid = user.optString("uid", user.optString("userId"));
        JSONObject permissions = user.optJSONObject("permissions");
        // Control is shown only when permissions.control is exactly 1.
        boolean control = permissions != null && permissions.optInt("control") == 1;
        // The row is the user's own when either the uid matches the slot's userId or the token
        // matches; a missing "token" reads as "".
        boolean self = userSlot != null && (uid.equals(userSlot.userId) || user.optString("token").equals(userSlot.token));
        StringBuilder text = new StringBuilder(uid);
        if (user.optBoolean("admin")) {
            text.append(" [admin]");
        }
        if (control) {
            text.append(" [control]");
        }
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(self ? Color.YELLOW : Color.WHITE);
        return view;
    }
}
