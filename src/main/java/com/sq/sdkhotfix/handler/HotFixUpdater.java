/*
 * Loads installed patches at startup. init registers the base config from assets and then calls
 * loadPatch for each name PatchRecordStore holds. loadPatch reads the config in files/{name}/ and
 * skips a version already marked as failed. It then loads native libraries before the jar, and
 * registers the config only when the jar load did not fail. Every loader event goes through
 * onEvent, which logs it and passes it to the listener of the HotFixInfo being loaded.
 */
package com.sq.sdkhotfix.handler;

import android.app.Application;

import com.sq.base.pub.PubUtils;
import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.bean.HotFixInfo;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.listener.IHotFixListener;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;

/**
 * 启动时加载补丁：登记 assets 中的基础配置，再按 PatchRecordStore 的记录逐个加载补丁目录
 * files/{name}/ 的配置、so、dex jar 与皮肤包。
 */
public class HotFixUpdater {
    /**
     * Volatile, so the double-checked creation in getInstance hands other threads a fully built
     * instance.
     */
    public static volatile HotFixUpdater instance;
    /**
     * Set by init; loadPatch and writeInstallResult use its files directory, so init has to run
     * before them.
     */
    public Application application;

    public static HotFixUpdater getInstance() {
        if (instance == null) {
            synchronized (HotFixUpdater.class) {
                if (instance == null) {
                    instance = new HotFixUpdater();
                }
            }
        }
        return instance;
    }

    public void init(Application application) {
        this.application = application;
        HotFixErrorManager.getInstance().init(application);
        HotFixHandler handler = HotFixHandler.getInstance();
        // The base config file name comes from configFileName with an empty name. It is registered
        // before any patch, so the clean-up branch of a failing patch can put back what was
        // registered under its name.
        FixInfo baseFixInfo = handler.fixInfoManager.fromAssets(application.getResources(), handler.configFileName(""));
        if (baseFixInfo != null) {
            handler.fixInfoManager.putFixInfo(baseFixInfo.getConfigName(), baseFixInfo);
        }
        // getNames returns a HashSet copy, so patches load in no fixed order, and each load gets
        // its own HotFixInfo.
        for (String name : PatchRecordStore.getInstance().getNames()) {
            loadPatch(new HotFixInfo(name, null));
        }
    }

    /**
     * 加载一个补丁。so 先拷到 getDir(name)（补丁类加载器的 so 目录），再加载 jar；签名校验失败的补丁
     * 不登记并记为出错，已记为出错的同一版本不再加载。
     *
     * @return 补丁配置是否已登记
     */
    public boolean loadPatch(HotFixInfo info) {
        String name = info.getConfigName();
        HotFixHandler handler = HotFixHandler.getInstance();
        File configFile = new File(application.getFilesDir(), name + "/" + handler.configFileName(name));
        if (!configFile.exists()) {
            PubUtils.logDebug("loadPatch no config " + configFile.getAbsolutePath());
            return false;
        }
        FixInfo fixInfo = handler.fixInfoManager.fromPath(configFile.getAbsolutePath());
        if (fixInfo == null) {
            return false;
        }
        HotFixErrorManager errorManager = HotFixErrorManager.getInstance();
        // A failure is remembered per name together with the version code that failed. A recorded
        // 5 with a config at 5 is skipped; a recorded 5 with a config at 6 loads again.
        if (errorManager.isHotFixError(name) && errorManager.getHotFixErrorVersionCode(name) == fixInfo.getSdkFixVersionCode()) {
            PubUtils.logWarn("loadPatch skip, hot fix error version " + name + " " + fixInfo.getSdkFixVersionCode());
            return false;
        }
        // Wraps the events of the so and jar loaders so they are reported against this patch's
        // HotFixInfo.
        IHotFixListener listener = (event, msg) -> onEvent(info, event, msg);
        String[] jniLibs = fixInfo.getSdkFixJniLibs();
        if (jniLibs != null && jniLibs.length > 0) {
            new HotFixSoLoader(application, name, jniLibs).loadSos(false, listener);
        }
        SdkHotFixEventCode jarResult = new HotFixLoader(application, name, fixInfo.getSdkFixJar(),
                fixInfo.getHotFixSignClassPath(), fixInfo.getHotFixSign(),
                info.getLoadPatchConfig().getLoadJarType()).loadClassFromJar(listener);
        // Any jar result other than HOT_FIX_JAR_FAIL counts as loaded.
        boolean fixed = jarResult != SdkHotFixEventCode.HOT_FIX_JAR_FAIL;
        if (fixed) {
            handler.fixInfoManager.putFixInfo(name, fixInfo);
        } else {
            // Marks the name as failed with this version code, so the check above skips the same
            // version on the next start.
            errorManager.setHotFixError(name, true, application.getApplicationInfo().sourceDir,
                    fixInfo.getSdkFixVersionCode(), fixInfo.getSdkFixVersion());
            if (fixInfo.isHotFixErrorClean()) {
                // cleanUpdate finds the files through the registered config; the base config stays
                FixInfo baseFixInfo = handler.fixInfoManager.getFixInfo(name);
                handler.fixInfoManager.putFixInfo(name, fixInfo);
                handler.cleanUpdate(name);
                handler.fixInfoManager.putFixInfo(name, baseFixInfo);
            }
        }
        // The skin package loads for a working patch, and after a failed jar only when the patch's
        // load config asks for it.
        if (fixed || info.getLoadPatchConfig().isLoadSkinAfterFail()) {
            new SkinFileChecker(application, name, fixInfo.getSdkFixSkin()).loadSkin(new HotFixSkinListener(this, info));
        }
        // The time is read and cleared in one step, so only the first load after record() writes a
        // result. The early returns above leave the time stored for a later load that gets this
        // far.
        long installTime = PatchRecordStore.getInstance().takeInstallTime(name);
        if (installTime > 0) {
            writeInstallResult(name, fixInfo, fixed, jarResult.name(), installTime);
        }
        return fixed;
    }

    /**
     * 安装后首次加载的结果追加到 files/{name}/hotFixTraceLog.log（一行一个 JSON），
     * 由 SDK 检查更新时上报（reportSdkInstallResult，按 recordId 去重）
     */
    public void writeInstallResult(String name, FixInfo fixInfo, boolean fixed, String message, long installTime) {
        try {
            JSONObject result = new JSONObject();
            // The id joins name, version code and install time: name a, version code 12 and time
            // 1000 give a_12_1000.
            result.put("recordId", name + "_" + fixInfo.getSdkFixVersionCode() + "_" + installTime);
            result.put("sdkVersion", fixInfo.getSdkVersion());
            result.put("sdkVersionCode", fixInfo.getSdkVersionCode());
            result.put("sdkFixVersion", fixInfo.getSdkFixVersion());
            result.put("sdkFixVersionCode", fixInfo.getSdkFixVersionCode());
            result.put("installResult", fixed ? 1 : 0);
            result.put("message", message);
            JSONObject line = new JSONObject();
            line.put("code", fixed ? 200 : 400);
            line.put("message", "patch load " + message);
            line.put("userId", "");
            line.put("reportSdkInstallResult", result);
            // The file is opened in append mode, so each install adds one line. Any failure here
            // is only logged and never reaches loadPatch.
            try (FileWriter writer = new FileWriter(new File(application.getFilesDir(), name + "/hotFixTraceLog.log"), true)) {
                writer.write(line + "\n");
            }
        } catch (Exception e) {
            PubUtils.logError("writeInstallResult error " + e.getMessage());
        }
    }

    public void onEvent(HotFixInfo source, SdkHotFixEventCode event, String msg) {
        PubUtils.log("hotfix", source.getConfigName(), event, msg);
        HotFixHandler.getInstance().notifyListener(source.getListener(), event, msg);
    }
}
