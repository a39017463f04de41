package com.sq.sdk.cloudgame.ui.shortcut;

/**
 * 创建桌面快捷方式的结果回调
 */
public interface IShortcutPermissionListener {
    /**
     * 有权限时回调：是否已发起创建
     */
    void onCreateShortcut(boolean success);

    /**
     * 无权限时回调，2 为未授权
     */
    void onPermissionResult(int permission);
}
