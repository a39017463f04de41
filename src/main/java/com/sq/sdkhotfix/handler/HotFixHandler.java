/*
 * Creates one shared instance that prepares the hot-fix components for the Application, looks up a
 * FixInfo per config name and removes a patch's files from the app's files directory. init must
 * run first: it sets the context in HotfixManager that cleanUpdate reads, and it creates
 * fixInfoManager, which getFixInfo needs. Until then both lookups and cleanup return null or
 * false. cleanUpdate uses getFixInfo to learn which jar, jni and skin entries to delete.
 * notifyListener sends callbacks one at a time under a shared lock.
 */
package com.sq.sdkhotfix.handler;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.zallevan.client.api.ExceptionMessageHelper;
import com.sq.base.pub.SdkUtil;
import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.consts.HotFixConstants;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.listener.IHotFixListener;
import com.sq.sdkhotfix.skin.SkinManager;

import java.io.File;

import me.weishu.reflection.Reflection;


/**
 * 热更新管理类
 */
public class HotFixHandler {

    /**
     * Used only by notifyListener, so no two listener callbacks made through it run at the same
     * time.
     */
    public final Object lock = new Object();

    /**
     * Volatile so that a thread skipping the lock in getInstance never sees a partly built
     * instance.
     */
    public volatile static HotFixHandler instance;

    /**
     * Stays null if init never runs or throws before this is assigned, and then every getFixInfo
     * call returns null.
     */
    public FixInfoManager fixInfoManager;

    /**
     * Ends true only when unseal returned 0 and every step of init finished without throwing.
     */
    public boolean initialized = false;
    public String fixDirName;

    public static HotFixHandler getInstance() {
        if (instance == null) {
            synchronized (HotFixHandler.class) {
                // The second check is needed because two threads may both see null before one of
                // them takes the lock.
                if (instance == null)
                    instance = new HotFixHandler();
            }
        }
        return instance;
    }

    /**
     * Returns null for an empty name, before init has created fixInfoManager, or when the lookup
     * throws.
     */
    public FixInfo getFixInfo(String configName) {
        if (TextUtils.isEmpty(configName)) {
            SdkUtil.logDebug("getFixInfo configName is empty");
            return null;
        }
        if (fixInfoManager == null) {
            SdkUtil.logDebug("getFixInfo mFixInfoHandler is null");
            return null;
        }
        try {
            FixInfo fixInfo = fixInfoManager.getFixInfo(configName);
            SdkUtil.logInfo("getFixInfo configName="+configName+",fixInfo="+fixInfo);
            return fixInfo;
        } catch (Exception e) {
            SdkUtil.logError(ExceptionMessageHelper.appendExceptionMessage(e, new StringBuilder("HotFixHandler getFixInfo fail ")));
        }
        return null;
    }

    /**
     * For example "p1" gives "p1.json"; a null or empty name gives HotFixConstants.PATCH_CONFIG.
     */
    public final String configFileName(String configName) {
        if (TextUtils.isEmpty(configName)) {
            return HotFixConstants.PATCH_CONFIG;
        } else {
            return configName + ".json";
        }
    }

    public final void init(Application application) {
        try {
            // The code treats 0 as success in lifting hidden API limits. On failure the rest of
            // init still runs, but initialized ends false.
            int result = Reflection.unseal(application);
            if (result == 0) {
                SdkUtil.logDebug("Apply for hidden api success");
            } else {
                SdkUtil.logDebug("Apply for hidden api fail");
                initialized = false;
            }
            // cleanUpdate reads its context from HotfixManager, which is set here.
            HotfixManager.getInstance().init(application);
            // 皮肤库初始化
            SkinManager.getInstance().init(application, false);
            fixInfoManager = new FixInfoManager();
            HotFixUpdater.getInstance().init(application);
            // This sets the final value even after the failure branch above, so the flag reflects
            // only the unseal result once all steps succeed.
            initialized = result == 0;
        } catch (Throwable e) {
            SdkUtil.logError(new StringBuilder("HotFixHandler init fail ").append(e.getMessage()).toString());
            initialized = false;
        }
    }

    public void notifyListener(IHotFixListener listener, SdkHotFixEventCode event, String msg) {
        synchronized (lock) {
            // A null listener is skipped. The callback runs while the lock is held, so a slow
            // listener holds up every other notification.
            if (listener != null) {
                listener.onFixed(event, msg);
            }
        }
    }

    /**
     * configName is both the patch folder name and the config name. Returns true when the folder
     * does not exist. Returns false if FixInfo is missing, any delete fails, or an exception
     * occurs. A failed delete does not stop the remaining deletes.
     */
    public boolean cleanUpdate(String configName) {
        if (TextUtils.isEmpty(configName)) {
            SdkUtil.logDebug("cleanUpdate configName is empty");
            return false;
        }
        Context context = HotfixManager.getInstance().appContext;
        if (context == null) {
            SdkUtil.logDebug("cleanUpdate context is null");
            return false;
        }
        boolean result = true;
        try {
            // For example, with configName "p1" this is files/p1. A missing folder means there is
            // nothing to clean, which counts as success.
            File patchDir = new File(context.getFilesDir() + "/" + configName);
            if (!patchDir.exists()) {
                return true;
            }
            // patch dir check
            FixInfo fixInfo = getFixInfo(configName);
            if (fixInfo == null) {
                SdkUtil.logDebug("getFixInfo fail " + configName);
                return false;
            }

            // configFile
            File configFile = new File(context.getFilesDir() + "/" + configName + "/" + configFileName(configName));
            if (configFile.delete()) {
                SdkUtil.logDebug("delete configFile success " + configFile.getAbsolutePath());
            } else {
                SdkUtil.logDebug("delete configFile fail " + configFile.getAbsolutePath());
                // Marks the file for removal when the JVM exits. The result stays false, because
                // the file is still present for now.
                configFile.deleteOnExit();//JVM退出时删除
                result = false;
            }
            // sdkFixJar
            if (fixInfo.getSdkFixJar() != null && !fixInfo.getSdkFixJar().isEmpty()) {
                File fixJar = new File(context.getFilesDir() + "/" + configName + "/" + fixInfo.getSdkFixJar());
                if (fixJar.delete()) {
                    SdkUtil.logDebug("delete jar success " + fixJar.getAbsolutePath());
                } else {
                    SdkUtil.logDebug("delete jar fail " + fixJar.getAbsolutePath());
                    fixJar.deleteOnExit();//JVM退出时删除
                    result = false;
                }
            }
            // so
            if (fixInfo.getSdkFixJniLibs() != null) {
                // The whole jni tree is removed whenever the jni entry is non-null, even if it is
                // empty. Success is judged by whether the folder still exists afterwards.
                File jniDir = new File(context.getFilesDir() + "/" + configName + "/jni");
                SdkUtil.deleteDir(jniDir);
                if (jniDir.exists()){
                    SdkUtil.logDebug("delete jniDir fail " + jniDir.getAbsolutePath());
                    // 手动标记文件
                    jniDir.deleteOnExit();
                    result = false;
                }else {
                    SdkUtil.logDebug("delete jniDir success " + jniDir.getAbsolutePath());
                }
            }
            // skin
            if (fixInfo.getSdkFixSkin() != null && !fixInfo.getSdkFixSkin().isEmpty()) {
                File fixSkin = new File(context.getFilesDir() + "/" + configName + "/" + fixInfo.getSdkFixSkin());
                if (fixSkin.delete()) {
                    SdkUtil.logDebug("delete skin success " + fixSkin.getAbsolutePath());
                } else {
                    SdkUtil.logDebug("delete skin fail " + fixSkin.getAbsolutePath());
                    fixSkin.deleteOnExit();//JVM退出时删除
                    result = false;
                }

            }
            // Only the listed entries are removed. The patch folder and any other files in it stay
            // in place.
            return result;
        } catch (Exception e) {
            SdkUtil.logError(ExceptionMessageHelper.appendExceptionMessage(e, new StringBuilder("HotFixHandler cleanUpdate fail ")));
        }
        return false;
    }

    /**
     * Creates files/name/ and any missing parents. A failure is only logged, so callers cannot
     * detect it.
     */
    public final void makePatchDir(Context context, String name) {
        try {
            String dirPath = context.getFilesDir() + "/" + name + "/";
            File fileDir = new File(dirPath);
            if (!fileDir.exists()) {
                if (fileDir.mkdirs()) {
                    SdkUtil.logDebug("makePatchDir success , path : " + dirPath);
                } else {
                    SdkUtil.logDebug("makePatchDir fail , path : " + dirPath);
                }
            }
        } catch (Exception e) {
            SdkUtil.logError(ExceptionMessageHelper.appendExceptionMessage(e, new StringBuilder("makePatchDir error , msg : ")));
        }
    }

}
