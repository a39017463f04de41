/*
 * Entry point for the SDK's own hot-fix state. Most calls forward to SdkHotFixHandler or to the
 * hot-fix module's HotFixHandler singleton, keyed by LOCAL_CARD_KEY; update checks go to
 * SdkPatchUpgradeHelper. The version getters read the current FixInfo and fall back to "" or 0
 * when none is registered. checkHotFixSign compares the config's sign with one computed by
 * reflectively creating the configured class. uploadHotFixError flags the current patch version as
 * bad and sends a HOTFIX trace. getCrashZipFiles gathers the module's crash reports into a single
 * zip.
 */
package com.sq.sdk.cloudgame.handler;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.trace.TraceType;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.SdkPatchUpgradeHelper;
import com.sq.sdk.cloudgame.Utils;
import com.sq.sdk.cloudgame.trace.TraceHelper;
import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.bean.PatchTaskParam;
import com.sq.sdkhotfix.listener.CrashHandlerListener;
import com.sq.sdkhotfix.listener.OnGetPatchTaskListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SDK 自身的热更新入口：以 SDK 的补丁标识调用 SdkHotFixHandler（补丁、错误标志、崩溃、换肤资源）
 * 与 SdkPatchUpgradeHelper（检查更新）。
 */
public final class HotFixHandler {
    private static final String TAG = "HotFixHandler";

    /**
     * SDK 的补丁标识：补丁解压到 files/libUnionCloud，配置为 libUnionCloud.json。
     */
    public static final String LOCAL_CARD_KEY = "libUnionCloud";

    /**
     * 当前生效的补丁配置：热更模块登记的补丁配置，无补丁时为基础包配置（assets/sdk_hotfix_config.json）；
     * 热更模块未初始化（未调用 CloudSdkSuper.onAppCreate）时为 null。
     */
    public static FixInfo getFixInfo() {
        // Callers in this class treat null as no fix info: checkHotFixSign returns false, and the
        // version getters return "" or 0.
        return com.sq.sdkhotfix.handler.HotFixHandler.getInstance().getFixInfo(LOCAL_CARD_KEY);
    }

    /**
     * 补丁配置的 hotFixSign 须等于配置所指签名类（由当前类加载器加载）的 getHotFixSign()，
     * 不一致说明加载的代码与配置不符（配置错误或补丁未生效）。
     */
    public static boolean checkHotFixSign() {
        try {
            FixInfo fixInfo = getFixInfo();
            if (fixInfo == null) {
                Log.e(TAG, "checkHotFixSign no fix info");
                return false;
            }
            String sign = fixInfo.getHotFixSign();
            String classPath = fixInfo.getHotFixSignClassPath();
            if (TextUtils.isEmpty(sign) || TextUtils.isEmpty(classPath)) {
                Log.e(TAG, "checkHotFixSign sign or class path is empty");
                return false;
            }
            // The class must have a public no-arg constructor and a public getHotFixSign() that
            // returns a String. A missing member, a wrong return type or any thrown error ends in
            // the catch, which returns false.
            Class<?> signClass = Class.forName(classPath, true, HotFixHandler.class.getClassLoader());
            Object signObject = signClass.getConstructor().newInstance();
            String classSign = (String) signClass.getMethod("getHotFixSign").invoke(signObject);
            Log.d(TAG, "checkHotFixSign fixInfoSign " + sign + ", classSign " + classSign);
            // sign is non-empty at this point, so a null classSign just compares unequal.
            return sign.equals(classSign);
        } catch (Throwable t) {
            Log.e(TAG, "checkHotFixSign error " + t);
            return false;
        }
    }

    /**
     * 记录当前补丁出错（之后不再安装同一补丁版本），并上报轨迹。
     */
    public static void uploadHotFixError(Context context, String message) {
        Log.e(TAG, "uploadHotFixError " + message);
        // The error is recorded against the APK path from sourceDir and the current fix version
        // code, which is 0 when there is no fix info.
        SdkHotFixHandler.setHotFixError(LOCAL_CARD_KEY, true, context.getApplicationInfo().sourceDir,
                getSdkFixVersionCode());
        Bundle bundle = new Bundle();
        bundle.putString("sdkFixVersion", getSdkFixVersion());
        bundle.putLong("sdkFixVersionCode", getSdkFixVersionCode());
        bundle.putString("sdkVersion", getSdkVersion());
        bundle.putLong("sdkVersionCode", getSdkVersionCode());
        bundle.putString("isHotFixError", "true");
        // The trace uses code 400 and an empty userId; the bundle carries both the patch and the
        // base SDK versions.
        TraceHelper.traceLog(TraceType.HOTFIX, "SdkApi", 400, message, "", bundle);
    }

    // -- 版本

    public static String getSdkFixVersion() {
        return getFixInfo() == null ? "" : getFixInfo().getSdkFixVersion();
    }

    /**
     * 0 为基础包。
     */
    public static int getSdkFixVersionCode() {
        // 0 is also returned when the hot-fix module has no fix info.
        return getFixInfo() == null ? 0 : getFixInfo().getSdkFixVersionCode();
    }

    public static String getSdkVersion() {
        return getFixInfo() == null ? "" : getFixInfo().getSdkVersion();
    }

    public static int getSdkVersionCode() {
        return getFixInfo() == null ? 0 : getFixInfo().getSdkVersionCode();
    }

    /**
     * 热更模块的版本。
     */
    public static String getVersion() {
        return SdkHotFixHandler.getVersion();
    }

    // -- 更新

    public static void checkSdkHotFixUpdate(Context context, String subChannelSuffix, String userId, String accessToken) {
        SdkPatchUpgradeHelper.checkSdkHotFixUpdate(context, subChannelSuffix, userId, accessToken);
    }

    public static void startUpdate(Context context, PatchTaskParam patchTaskParam, OnGetPatchTaskListener listener) {
        // Keyed by LOCAL_CARD_KEY, so the patch task targets the SDK's own patch slot.
        SdkHotFixHandler.startUpdate(context, LOCAL_CARD_KEY, patchTaskParam, listener);
    }

    /**
     * 清除补丁，回到基础包。
     */
    public static void clearUpdate() {
        SdkHotFixHandler.clearUpdate(LOCAL_CARD_KEY);
    }

    // -- 错误标志

    public static boolean getSpIsHotFixError() {
        return SdkHotFixHandler.getSpIsHotFixError(LOCAL_CARD_KEY);
    }

    public static String getSpHotFixErrorVersion() {
        return SdkHotFixHandler.getSpHotFixErrorVersion(LOCAL_CARD_KEY);
    }

    public static int getSpHotFixErrorVersionCode() {
        return SdkHotFixHandler.getSpHotFixErrorVersionCode(LOCAL_CARD_KEY);
    }

    public static void cleanHotFixErrorSp() {
        SdkHotFixHandler.cleanHotFixErrorSp(LOCAL_CARD_KEY);
    }

    // -- 崩溃

    public static void addCrashHandlerListener(CrashHandlerListener listener) {
        SdkHotFixHandler.addCrashHandlerListener(listener);
    }

    /**
     * 把崩溃报告打成一个 zip（cache/crash_report.zip）。
     *
     * @return {zip 路径}；没有崩溃报告时为 null
     */
    public static String[] getCrashZipFiles(Context context) {
        String[] reports = SdkHotFixHandler.getCrashReportFiles();
        // Returns null, not an empty array, to mean there is nothing to upload. The same happens
        // when none of the listed files exists or when zipping fails.
        if (reports == null || reports.length == 0) {
            return null;
        }
        List<String> paths = new ArrayList<>();
        for (String report : reports) {
            if (TextUtils.isEmpty(report)) {
                continue;
            }
            File file = new File(report);
            // Relative report paths are resolved against the app's files directory; for example,
            // "crash/a.log" becomes filesDir/crash/a.log.
            if (!file.isAbsolute()) {
                file = new File(context.getFilesDir(), report);
            }
            if (file.exists()) {
                paths.add(file.getAbsolutePath());
            }
        }
        if (paths.isEmpty()) {
            return null;
        }
        // The name is fixed inside the cache directory, so every call targets the same zip path.
        String zipPath = new File(context.getCacheDir(), "crash_report.zip").getAbsolutePath();
        try {
            // If Utils.zipFiles returns false or throws, the method ends in null.
            if (Utils.zipFiles(paths, zipPath)) {
                return new String[]{zipPath};
            }
        } catch (Exception e) {
            Log.e(TAG, "getCrashZipFiles error " + e.getMessage());
        }
        return null;
    }

    // -- 换肤资源

    public static String getString(int resId) {
        return SdkHotFixHandler.getString(resId);
    }

    public static int getColor(int resId) {
        return SdkHotFixHandler.getColor(resId);
    }

    /**
     * 按名称查找 mipmap 资源 id，找不到为 0。
     */
    public static int getMipmap(Context context, String name) {
        // The lookup uses the host context's package name, so the mipmap must belong to that
        // package.
        return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }
}
