package com.sq.sdkhotfix.skin.config;

/**
 * 换肤开关：为 true 时新建的界面自动登记换肤
 */
public class SkinConfig {
    public static volatile boolean enabled = false;
}
