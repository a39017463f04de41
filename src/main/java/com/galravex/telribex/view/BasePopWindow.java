package com.galravex.telribex.view;

import android.app.Activity;
import android.view.Gravity;
import android.widget.PopupWindow;

/**
 * Base of the SDK's pops: shown centred over the activity's decor view; web pops load their url
 * and register the JS bridge under getJsObjectName().
 */
public class BasePopWindow extends PopupWindow {

    /** H5 调用原生方法的 JS 对象名 */
    public String getJsObjectName() {
        return "SDKTelriBex";
    }

    public void showPopWindow(Activity activity, String url) {
        if (!isShowing() && !activity.isFinishing()) {
            showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Dismisses when showing; a window whose activity is already gone is only logged.
     */
    public void dismissPopWindow() {
        try {
            if (isShowing()) {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
