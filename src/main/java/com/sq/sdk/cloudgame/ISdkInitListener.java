package com.sq.sdk.cloudgame;

/**
 * 初始化回调：onInitResult 为 init 结果，onMessage 为未启动云机时的 SDK 消息。
 */
public interface ISdkInitListener {
    void onInitResult(int code, String message);

    boolean onMessage(int code, String message);
}
