/*
 * Eager singleton. Its stop ends the current stream through CloudAppClient, but only once CloudSdk
 * reports that it is initialized; otherwise it only logs.
 */
package com.sq.sdk.cloudgame.pro;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.Log;

/**
 * 云机界面使用的插件入口：退出或连接失败时停止串流。
 */
public final class CloudPluginSdk {
    private static final String TAG = "CloudPluginSdk";
    private static final CloudPluginSdk INSTANCE = new CloudPluginSdk();

    public static CloudPluginSdk getInstance() {
        return INSTANCE;
    }

    private CloudPluginSdk() {
    }

    /**
     * 停止当前串流；未初始化时不处理。
     */
    public void stop() {
        // Before init, stop does nothing, so callers need no init check of their own.
        if (!CloudSdk.getInstance().isInited()) {
            Log.d(TAG, "stop, sdk not inited");
            return;
        }
        Log.d(TAG, "stop");
        CloudAppClient.stop();
    }
}
