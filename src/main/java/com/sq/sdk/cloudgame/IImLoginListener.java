package com.sq.sdk.cloudgame;

/**
 * 直播互动 IM 登录回调，loginWithIM 只保存它。
 */
public interface IImLoginListener {
}
