/*
 * Implemented by HotFixSkinListener, which stores the Resources when loading succeeds.
 */
package com.sq.sdkhotfix.skin.listener;

import android.content.res.Resources;

/**
 * 皮肤包加载回调
 */
public interface SkinLoadListener {
    void onLoadSuccess(String sdkModelName, Resources resources);

    void onLoadFailed(String error);
}
