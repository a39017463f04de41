/*
 * Holds the optional custom view shown while a cloud device is starting.
 */
package com.sq.sdk.cloudgame;

import com.zallevan.client.widget.BaseStartLoadingView;

/**
 * 启动加载界面的定制项；startLoadingView 为空时使用默认加载界面。
 */
public class LoadingUIConfig {
    public BaseStartLoadingView startLoadingView;
}
