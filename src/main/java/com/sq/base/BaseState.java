/*
 * Clears the screenshot state held on the shared ScreenshotHelper instance and empties the
 * screenshot update-time history.
 */
package com.sq.base;

import com.sq.sdk.cloudgame.ScreenshotHelper;
import com.sq.sdk.cloudgame.callback.ScreenshotHistory;

/**
 * SDK 跨会话保留的状态；init、fini 与崩溃时重置，使下次调用不受上次残留影响。
 */
public final class BaseState {

    public static void reset() {
        ScreenshotHelper screenshotHelper = ScreenshotHelper.Holder.INSTANCE;
        // 等待中的 SDK 通道截图请求会阻塞之后的请求
        if (screenshotHelper.handler != null) {
            screenshotHelper.handler.removeMessages(ScreenshotHelper.MSG_SCREENSHOT_TIMEOUT);
        }
        // Dropping the listener and target device leaves no earlier session's receiver attached to
        // the helper.
        screenshotHelper.screenshotListener = null;
        screenshotHelper.targetDeviceId = null;
        // Clearing the history means the next session starts with no recorded update times.
        ScreenshotHistory.updateTimes.clear();
    }
}
