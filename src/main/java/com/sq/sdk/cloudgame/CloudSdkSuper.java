/*
 * Early entry point the host calls from Application.onCreate. It initializes the hot-fix handler
 * with the Application object and can load the streaming native libraries ahead of time. Two
 * volatile flags record what ran, so later SDK initialization on another thread can see it.
 */
package com.sq.sdk.cloudgame;

import android.app.Application;
import android.content.Context;

import com.cylara.acsdk.AcsSdk;

/**
 * 宿主 Application.onCreate 中调用 onAppCreate；未调用时 CloudSdk.init 失败。
 */
public final class CloudSdkSuper {
    private static final String TAG = "CloudSdkSuper";

    /**
     * Read by init to decide whether the host made the early call.
     */
    public static volatile boolean isInitOnAppCreate;
    /**
     * 串流 so 已在 onAppCreate 中加载，init 时告知 ACS 不再加载。
     */
    public static volatile boolean isLoadedSo;

    /**
     * 初始化热更新（补丁类加载、换肤资源），补丁类须在 SDK 类首次使用前加载。
     *
     * @param isLoadSo 是否提前加载串流 so
     */
    public static void onAppCreate(Context context, boolean isLoadSo) {
        // A null context returns before isInitOnAppCreate is set, so the later init still sees the
        // early call as missing.
        if (context == null) {
            Log.e(TAG, "onAppCreate context is null");
            return;
        }
        // The application context is taken because an Activity passed in is not the Application
        // that hot fix needs.
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            com.sq.sdkhotfix.handler.HotFixHandler.getInstance().init((Application) appContext);
        } else {
            // Without an Application, the method still goes on to load natives and marks itself as
            // called.
            Log.e(TAG, "onAppCreate without application, hot fix not init");
        }
        // isLoadedSo keeps a second call from loading the natives again.
        if (isLoadSo && !isLoadedSo) {
            AcsSdk.loadNatives();
            isLoadedSo = true;
        }
        // Set last, so the flag is true only after the hot-fix and native steps have run.
        isInitOnAppCreate = true;
        Log.d(TAG, "onAppCreate isLoadedSo " + isLoadedSo);
    }
}
