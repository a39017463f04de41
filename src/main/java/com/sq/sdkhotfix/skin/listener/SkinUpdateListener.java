/*
 * Has one callback, implemented by SkinActivityCallbacks to reapply skin attributes.
 */
package com.sq.sdkhotfix.skin.listener;

/**
 * 皮肤资源更新后回调
 */
public interface SkinUpdateListener {
    void onSkinUpdate();
}
