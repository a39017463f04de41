package com.zallevan.client.utils.notch;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;

/**
 * Lets the player draw under a display cutout, and keeps given views clear of it.
 */
public class NotchScreenManager {
    private static final NotchScreenManager INSTANCE = new NotchScreenManager();

    public static NotchScreenManager getInstance() {
        return INSTANCE;
    }

    private NotchScreenManager() {
    }

    /**
     * The window's content then also covers the cutout, on its short edges.
     */
    public void setDisplayInNotch(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity != null) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * Pads the view by the cutout's safe insets, so what it draws is not hidden.
     */
    public void adjustDrawRect(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || view == null) {
            return;
        }
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                v.setPadding(left + cutout.getSafeInsetLeft(), top + cutout.getSafeInsetTop(),
                        right + cutout.getSafeInsetRight(), bottom + cutout.getSafeInsetBottom());
            } else {
                v.setPadding(left, top, right, bottom);
            }
            return insets;
        });
        view.requestApplyInsets();
    }
}
