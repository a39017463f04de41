package com.sq.sdkhotfix.skin.listener;

/**
 * SkinManager 登记的换肤监听：皮肤包加载后由 SkinFileChecker 通知
 */
public interface SkinChangeListener extends SkinUpdateListener {
}
