/*
 * Static front door to the hot-fix library. startUpdateTask lazily creates one shared
 * PatchTaskHandler and runs a patch job for the given key with a logging wrapper around the
 * caller's listener. The error-flag and crash-report methods forward to the HotFixErrorManager
 * singleton. logObjects goes through PubUtils.log, so its output follows the hot-fix log switch.
 */
package com.sq.base.pub;

import android.content.Context;

import com.sq.sdkhotfix.bean.PatchTaskParam;
import com.sq.sdkhotfix.handler.HotFixErrorManager;
import com.sq.sdkhotfix.handler.PatchTaskHandler;
import com.sq.sdkhotfix.listener.OnGetPatchTaskListener;

/**
 * 热修复模块的静态入口：补丁更新任务、错误标志与崩溃报告
 */
public class HotFixTools {

    /**
     * 下载、校验并解压 key 的补丁包，各阶段先记日志再回调 listener
     */
    public static void startUpdateTask(Context context, String key, PatchTaskParam param, OnGetPatchTaskListener listener) {
        // The handler is created under the class lock so two threads starting tasks at once do not
        // each build one. Once set, the same instance serves every later task.
        synchronized (PatchTaskHandler.class) {
            if (PatchTaskHandler.instance == null) {
                PatchTaskHandler.instance = new PatchTaskHandler();
            }
        }
        // The caller's listener is wrapped so each stage is logged before the caller sees it.
        PatchTaskHandler.instance.startPatch(context, key, param, new PatchTaskHandler.LoggingListener(listener));
    }

    public static void clearHotFixError(String key) {
        HotFixErrorManager.getInstance().clearHotFixError(key);
    }

    public static boolean isHotFixError(String key) {
        return HotFixErrorManager.getInstance().isHotFixError(key);
    }

    public static String getHotFixErrorVersion(String key) {
        return HotFixErrorManager.getInstance().getHotFixErrorVersion(key);
    }

    public static int getHotFixErrorVersionCode(String key) {
        return HotFixErrorManager.getInstance().getHotFixErrorVersionCode(key);
    }

    public static String[] listCrashReportFiles() {
        return HotFixErrorManager.getInstance().listCrashReportFiles();
    }

    /**
     * Elements are joined with spaces and written at debug level.
     */
    public static void logObjects(Object[] msgs) {
        PubUtils.log(msgs);
    }
}
