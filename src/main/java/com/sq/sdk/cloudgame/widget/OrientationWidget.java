package com.sq.sdk.cloudgame.widget;

import android.view.View;

/**
 * 跟随云机横竖屏切换的控件，注册到 OrientationWidgetManager
 */
public interface OrientationWidget {

    /**
     * 控件内按钮的点击回调；没有按钮的控件不需要实现
     */
    default void setClickedListener(View.OnClickListener clickedListener) {
    }

    /**
     * @param orientation 云机当前方向
     */
    void onOrientationChange(int orientation);
}
