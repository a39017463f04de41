/*
 * Host-set options for the floating button and its menu: layouts, icon look, network-delay colors,
 * popup handling and device-list switching. Two listener interfaces let the host take over menu
 * events and device changes.
 */
package com.sq.sdk.cloudgame;

import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 悬浮按钮与悬浮菜单的定制项；0 或 null 表示使用默认样式。
 */
public class FloatUIConfig {
    // -- 布局
    public int[] customizeViewIds;
    public int danmukLayoutResId;
    public int floatMenuLayoutResId;
    public int floatMenuLayoutBackgroundResId;
    public int floatMenuGravity;
    public int qualityListLayoutResId;
    public int customizeNaviBarLayoutResId;

    // -- 悬浮按钮
    public Drawable floatIconDrawable;
    public int floatIconResId;
    /**
     * {x, y}，两项都要有。
     */
    public int[] floatIconLocation;
    /**
     * 按网络延迟（好、中、差）显示的颜色，至少 3 项。
     */
    public String[] menuNetRTTColors;
    public Drawable[] floatBtnNetRTTImgDrawables;
    public int[] floatBtnNetRTTImgResId;
    /**
     * android.util.Size needs API 21 or later.
     */
    public Size floatBtnSize;
    public boolean isAutoOpenFloatWindow;
    public boolean enableBlurBackground;

    // -- 二级弹窗与设备列表
    public boolean customizeSecPopupWinLocation;
    public FloatUIEventListener floatUIEventListener;
    public int deviceListMainLayoutResId;
    public int deviceListItemLayoutResId;
    public int deviceListLayoutBackgroundResId;
    /**
     * When set, LaunchHelper.actionChangeDevice sends device switches here instead of to the
     * StartConfig callback.
     */
    public DeviceListItemSwitchListener deviceListItemSwitchListener;

    // -- 行为
    public boolean enableRestartGameOnResolutionChanged = true;

    /**
     * None of the three methods has a default, so an implementation must provide all of them.
     */
    public interface FloatUIEventListener {
        /**
         * 默认菜单项的当前值（JSON）。
         */
        void notifyMenuValueInDefault(String menuValue);

        void clickedView(View view);

        /**
         * customizeSecPopupWinLocation 为 true 时由业务层显示二级弹窗。
         */
        void showPopupWindow(PopupWindow popupWindow, View anchor);
    }

    /**
     * Gets the tapped position and the matching name from StartConfig.getDeviceNameList, or ""
     * when the position is out of range.
     */
    public interface DeviceListItemSwitchListener {
        void switchDevice(int position, String deviceName);
    }
}
