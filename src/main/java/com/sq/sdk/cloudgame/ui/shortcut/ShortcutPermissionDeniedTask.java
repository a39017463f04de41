/*
 * Shows a dialog asking the user to turn on the shortcut permission by hand. Confirming sends the
 * user to the permission settings through the helper. It must be run on the main thread with an
 * Activity as its context.
 */
package com.sq.sdk.cloudgame.ui.shortcut;

import android.app.Activity;
import android.content.Context;

import com.sq.sdk.cloudgame.ui.CloudPlayerDialog;
import com.galravex.telribex.R;

/**
 * 没有快捷方式权限且无人监听时，在界面上提示用户去系统设置里手动打开
 */
public class ShortcutPermissionDeniedTask implements Runnable {
    /**
     * Supplies skipToPermissionSetting for the confirm button.
     */
    public final ShortcutHelper helper;
    public final Context context;

    public ShortcutPermissionDeniedTask(ShortcutHelper helper, Context context) {
        this.helper = helper;
        this.context = context;
    }

    @Override
    public void run() {
        // The context must be an Activity, because any other Context fails this cast with a
        // ClassCastException.
        Activity activity = (Activity) context;
        // A finishing activity skips the dialog, so no window is shown on an activity that is
        // going away.
        if (activity.isFinishing()) {
            return;
        }
        new CloudPlayerDialog.Builder(activity)
                .content(activity.getString(R.string.unisdk_dialog_msg_manual_shortcut_permission))
                .cancel(activity.getString(R.string.unisdk_dialog_cloudplay_cancel))
                .confirm(activity.getString(R.string.unisdk_dialog_cloudplay_confirm))
                .confirmListener(dialog -> helper.skipToPermissionSetting(activity))
                .build()
                .show();
    }
}
