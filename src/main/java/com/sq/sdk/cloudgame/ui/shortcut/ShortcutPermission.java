package com.sq.sdk.cloudgame.ui.shortcut;

import android.os.Build;

import java.util.Locale;

/**
 * 快捷方式权限按厂商区分
 */
public class ShortcutPermission {
    /**
     * 小写的厂商名，与 ShortcutHelper 里的小写厂商名比较
     */
    public static final String MANUFACTURER = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
}
