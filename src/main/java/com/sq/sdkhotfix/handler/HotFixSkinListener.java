/*
 * Receives the outcome of loading one patch's skin package. On success it stores the Resources in
 * SkinManager under the module name. In both cases it reports the matching skin event through
 * HotFixUpdater for the HotFixInfo it was created with.
 */
package com.sq.sdkhotfix.handler;

import android.content.res.Resources;

import com.sq.sdkhotfix.bean.HotFixInfo;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.skin.SkinManager;
import com.sq.sdkhotfix.skin.listener.SkinLoadListener;

/**
 * 补丁皮肤包的加载结果：成功时把皮肤资源登记到 SkinManager，结果交给 HotFixUpdater 通知该补丁的监听
 */
public class HotFixSkinListener implements SkinLoadListener {
    public final HotFixUpdater callback;
    public final HotFixInfo source;

    public HotFixSkinListener(HotFixUpdater callback, HotFixInfo source) {
        this.callback = callback;
        this.source = source;
    }

    @Override
    public void onLoadSuccess(String sdkModelName, Resources resources) {
        // The resources are stored before the success event goes out, so anything reacting to that
        // event can already find them under sdkModelName.
        SkinManager.getInstance().skinResources.put(sdkModelName, resources);
        callback.onEvent(source, SdkHotFixEventCode.HOT_FIX_SKIN_SUCCESS, "load skin success " + sdkModelName);
    }

    @Override
    public void onLoadFailed(String error) {
        callback.onEvent(source, SdkHotFixEventCode.HOT_FIX_SKIN_FAIL, error);
    }
}
