/*
 * Has a single method, so HotFixUpdater passes a lambda per patch.
 */
package com.sq.sdkhotfix.listener;

import com.sq.sdkhotfix.consts.SdkHotFixEventCode;

/**
 * 补丁加载结果回调
 */
public interface IHotFixListener {
    void onFixed(SdkHotFixEventCode event, String msg);
}
