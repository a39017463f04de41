/*
 * Static facade over the hot-fix library that covers log switches, patch download and unzip,
 * per-key hot-fix error flags, crash listeners and skin resource lookups. Each method logs its
 * call through Log with TAG and then forwards to a library singleton or to HotFixTools. The class
 * holds no state of its own. All shared state sits in HotFixHandler, HotFixErrorManager,
 * PatchUnzipper and SkinManager, and the error-flag methods address it by the caller's
 * localCardKey. The skin methods depend on SkinManager having been initialised first: until its
 * activityCallbacks is set, activity registration is only logged and dynamic view registration
 * does nothing.
 */
package com.sq.sdk.cloudgame.handler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zallevan.client.api.ExceptionMessageHelper;
import com.sq.base.pub.HotFixTools;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.bean.PatchTaskParam;
import com.sq.sdkhotfix.handler.FixInfoManager;
import com.sq.sdkhotfix.handler.HotFixErrorManager;
import com.sq.sdkhotfix.handler.PatchUnzipper;
import com.sq.sdkhotfix.listener.CrashHandlerListener;
import com.sq.sdkhotfix.listener.OnGetPatchTaskListener;
import com.sq.sdkhotfix.listener.OnUnZipTaskListener;
import com.sq.sdkhotfix.skin.SkinActivityCallbacks;
import com.sq.sdkhotfix.skin.SkinManager;
import com.sq.sdkhotfix.skin.entity.DynamicAttr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 热修复：
 * <p>
 * 1、补丁包更新与解压，热修复错误标志；
 * <p>
 * 2、崩溃监听；
 * <p>
 * 3、动态换肤。
 */

public class SdkHotFixHandler {
    /**
     * Tag for every log line this facade writes, kept separate from the library's own HotFixLog
     * output.
     */
    public static final String TAG = "SdkHotFixHandler";

    public static void enableLog(boolean enable) {
        Log.i(TAG, "enableLog "+enable);
        // Writes straight into the library logger's shared instance, so the switch applies to all
        // later hot-fix logging process-wide, not just to calls made through this class.
        com.sq.sdkhotfix.log.HotFixLog.Holder.instance.enabled = enable;
    }

    public static void setLogLevel(int logLevel) {
        Log.i(TAG, "setLogLevel "+logLevel);
        // Sets the level on the same shared logger instance as enableLog.
        com.sq.sdkhotfix.log.HotFixLog.Holder.instance.logLevel = logLevel;
    }

    /**
     * 通过本地key清除更新信息
     */
    public static void clearUpdate(String key) {
        Log.i(TAG, "clearUpdate: " + key);
        // Delegates to the library's singleton handler, which owns the stored update info for this
        // key.
        com.sq.sdkhotfix.handler.HotFixHandler.getInstance().cleanUpdate(key);
    }

    /**
     * 执行补丁包解压任务
     */
    public static void executeUnZipPatchPkgTask(Context context, final String updatePkgPath, String zipPwd, final OnUnZipTaskListener listener) {
        Log.i(TAG, "executeUnZipPatchPkgTask: " + context + " " + updatePkgPath + " " + zipPwd + " " + listener);
        PatchUnzipper patchUnzipper;
        // 懒加载单例
        synchronized (PatchUnzipper.class) {
            if (PatchUnzipper.instance == null) {
                PatchUnzipper.instance = new PatchUnzipper();
            }
            patchUnzipper = PatchUnzipper.instance;
        }
        // The unzip call happens after the lock is released, so concurrent calls are not
        // serialised here, and its outcome is reported only through the listener.
        patchUnzipper.unZipPatchPkg(context, updatePkgPath, zipPwd, listener);
    }

    /**
     * 手动启动更新
     */
    public static void startUpdate(Context context, String localCardKey, PatchTaskParam patchTaskParam, OnGetPatchTaskListener onGetPatchTaskListener) {
        Log.i(TAG, "startUpdate: " + context + " " + localCardKey + " " + patchTaskParam.toString() + " " + onGetPatchTaskListener);
        // Update work is delegated to HotFixTools, and progress or results come back through
        // onGetPatchTaskListener rather than a return value.
        HotFixTools.startUpdateTask(context, localCardKey, patchTaskParam, onGetPatchTaskListener);
    }

    /**
     * 获取本地标志性来获取配置信息
     */
    public static FixInfo getFixInfo(String localCardKey) {
        Log.i(TAG, "getFixInfo: " + localCardKey);
        FixInfo fixInfo = com.sq.sdkhotfix.handler.HotFixHandler.getInstance().getFixInfo(localCardKey);
        Log.i(TAG, "getFixInfo: " + fixInfo.toString());
        return fixInfo;
    }

    /**
     * 获取软件版本号
     */
    public static String getVersion() {
        Log.i(TAG, "getVersion");
        // The version is a fixed literal in this method, not read from the package manifest, so it
        // only changes when this code is edited.
        final String version = "1.0.2";
        Log.i(TAG, "getVersion: " + version);
        return version;
    }

    public static int getVersionCode() {
        Log.i(TAG, "getVersionCode");
        // Fixed literal, kept next to getVersion and changed by hand.
        final int versionCode = 2;
        Log.i(TAG, "getVersionCode: " + versionCode);
        return versionCode;
    }

    //# 热修复错误标志 Start

    /**
     * 设置热修复错误标志
     */
    public static boolean setHotFixError(String localCardKey, boolean errorSign, String hotFixBaseApkPath, int hotFixVersionCode) {
        Log.i(TAG, "setHotFixError " + localCardKey+" , "+errorSign+" , "+hotFixBaseApkPath+" , "+hotFixVersionCode);
        // Returns whatever success flag HotFixErrorManager reports; this method adds nothing
        // beyond logging.
        boolean result = HotFixErrorManager.getInstance().setHotFixError(localCardKey, errorSign, hotFixBaseApkPath, hotFixVersionCode);
        Log.i(TAG, "setHotFixError: " + localCardKey+" , "+result);
        return result;
    }

    public static void cleanHotFixErrorSp(String localCardKey) {
        Log.i(TAG, "cleanHotFixErrorSp " + localCardKey);
        // Clearing goes through HotFixTools, while setting goes through HotFixErrorManager, so
        // both must address the same per-key entries.
        HotFixTools.clearHotFixError(localCardKey);
    }

    public static boolean getSpIsHotFixError(String localCardKey) {
        Log.i(TAG, "getSpIsHotFixError");
        boolean result = HotFixTools.isHotFixError(localCardKey);
        Log.i(TAG, "getSpIsHotFixError: " + localCardKey + " , " + result);
        return result;
    }

    public static String getSpHotFixErrorVersion(String localCardKey) {
        Log.i(TAG, "getSpHotFixErrorVersion");
        String result = HotFixTools.getHotFixErrorVersion(localCardKey);
        Log.i(TAG, "getSpHotFixErrorVersion: " + localCardKey + " , " + result);
        return result;
    }

    public static int getSpHotFixErrorVersionCode(String localCardKey) {
        Log.i(TAG, "getSpHotFixErrorVersionCode");
        int result = HotFixTools.getHotFixErrorVersionCode(localCardKey);
        Log.i(TAG, "getSpHotFixErrorVersionCode: " + localCardKey + " , " + result);
        return result;
    }

    public static String getSpHotFixFailBaseApkPath(String localCardKey) {
        Log.i(TAG, "getSpHotFixFailBaseApkPath");
        // Starts as "" so that an uninitialised preferences object or a failed read both return an
        // empty path instead of null.
        String result = "";
        SharedPreferences sharedPreferences = HotFixErrorManager.getInstance().preferences;
        if (sharedPreferences != null) {
            try {
                // The entry name is the card key plus a fixed suffix: for key "game1" the lookup
                // is "game1_hotFixFailBaseApkPath".
                result = sharedPreferences.getString(localCardKey + "_hotFixFailBaseApkPath", "");
            } catch (Exception e) {
                // A read failure is logged and swallowed, leaving result as "".
                HotFixTools.logObjects(new Object[]{ExceptionMessageHelper.appendExceptionMessage(e, new StringBuilder("getSpHotFixFailBaseApkPath Exception "))});
            }
        }
        Log.i(TAG, "getSpHotFixFailBaseApkPath: " + localCardKey + " , " + result);
        return result;
    }

    //# 崩溃监听 Start

    /**
     * 监听Crash的监听器
     */
    public static void addCrashHandlerListener(CrashHandlerListener listener) {
        Log.i(TAG, "addCrashHandlerListener");
        HotFixErrorManager hotFixErrorManager = HotFixErrorManager.getInstance();
        // The contains check uses the listener's equals, so registering the same listener twice
        // keeps only one entry and avoids duplicate crash callbacks.
        if (!hotFixErrorManager.crashHandlerListeners.contains(listener)) {
            hotFixErrorManager.crashHandlerListeners.add(listener);
        }
    }

    /**
     * 列举崩溃报告文件名
     */
    public static String[] getCrashReportFiles() {
        Log.i(TAG, "getCrashReportFiles");
        String[] res = HotFixTools.listCrashReportFiles();
        Log.i(TAG, "getCrashReportFiles: " + Arrays.toString(res));
        return res;
    }

    //# 动态换肤 Start

    public static void addSkinActivity(Activity activity) {
        Log.i(TAG, "addSkinActivity: " + activity);
        SkinManager skinManager = SkinManager.getInstance();
        // A null activityCallbacks means SkinManager has not been initialised. The activity is only
        // logged and dropped, not queued, so it must be added again after init.
        if (skinManager.activityCallbacks == null) {
            HotFixTools.logObjects(new Object[]{"SkinManager is not init"});
        } else {
            // Registers the activity with the skin callbacks so it takes part in skin changes.
            skinManager.activityCallbacks.addActivity(activity);
        }
    }

    /**
     * 动态获取Color
     */
    public static int getColor(int resKey) {
        Log.i(TAG, "getColor: " + resKey);
        // Resolves through SkinManager, so the value can come from the active skin rather than the
        // app's own resources.
        return SkinManager.getInstance().getColor(resKey);
    }

    public static ColorStateList getColorStateList(int resKey) {
        Log.i(TAG, "getColorStateList: " + resKey);
        return SkinManager.getInstance().getColorStateList(resKey);
    }

    /**
     * 动态获取Mipmap
     */
    public static Drawable getMipmap(int resKey) {
        Log.i(TAG, "getMipmap: " + resKey);
        // The second argument selects the resource type folder, "mipmap" here and "drawable" in
        // getDrawable, for the same integer key.
        return SkinManager.getInstance().getDrawable(resKey, "mipmap");
    }

    public static Drawable getDrawable(int resKey) {
        Log.i(TAG, "getDrawable: " + resKey);
        return SkinManager.getInstance().getDrawable(resKey, "drawable");
    }

    public static String getString(int resKey) {
        Log.i(TAG, "getString: " + resKey);
        String result = SkinManager.getInstance().getString(resKey);
        Log.i(TAG, "getString: " + result);
        return result;
    }

    /**
     * 完成View的动态加载
     */
    public static void dynamicAddView(Activity activity, View view, DynamicAttr attr) {
        Log.i(TAG, "dynamicAddView: " + activity + " " + view + " " + attr);
        SkinManager skinManager = SkinManager.getInstance();
        // Unlike addSkinActivity, an uninitialised SkinManager is skipped silently here. A single
        // attribute is wrapped in a one-element list so both overloads go through addDynamicViews.
        if (skinManager.activityCallbacks != null) {
            List<DynamicAttr> list = new ArrayList<>();
            list.add(attr);
            skinManager.activityCallbacks.addDynamicViews(activity, view, list);
        }
    }

    /**
     * 完成View的动态加载，多个参数
     */
    public static void dynamicAddView(Activity activity, View view, List<DynamicAttr> attrs) {
        Log.i(TAG, "dynamicAddView: " + activity + " " + view + " " + attrs);
        // Same uninitialised check as the single-attribute overload, with no log when it is
        // skipped.
        SkinActivityCallbacks skinDelegate = SkinManager.getInstance().activityCallbacks;
        if (skinDelegate != null) {
            skinDelegate.addDynamicViews(activity, view, attrs);
        }
    }
}
