/*
 * Loads a skin package from the app's files directory as a separate Resources object. loadSkin
 * builds filesDir/skinDir/skinName and returns HOT_FIX_SKIN_NOT_FOUND at once when no file is
 * there. Otherwise it reads the package name, adds the file to a new AssetManager by reflection,
 * and wraps it with the app's display metrics and configuration. Outcomes reach the caller's
 * listener through a logging wrapper, and registered SkinUpdateListeners are notified after a
 * success. The load fails while SkinManager.appContext is null.
 */
package com.sq.sdkhotfix.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.sq.base.pub.BaseUtils;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.skin.SkinManager;
import com.sq.sdkhotfix.skin.listener.SkinLoadListener;
import com.sq.sdkhotfix.skin.listener.SkinUpdateListener;

import java.io.File;
import java.util.List;


public class SkinFileChecker {

    /**
     * Absolute path of the app's internal files directory, captured once at construction.
     */
    public final String filesDir;
    public final String skinDir;
    public final String skinName;


    public SkinFileChecker(Context applicationContext, String skinDir, String skinName) {
        this.filesDir = applicationContext.getFilesDir().getAbsolutePath();
        this.skinDir = skinDir;
        this.skinName = skinName;
    }

    public SdkHotFixEventCode loadSkin(SkinLoadListener listener) {
        final String skinPath = filesDir + "/" + skinDir + "/" + skinName;
        boolean update = true;
        BaseUtils.logDebug("checkSkinInFileExist");
        // Same path as skinPath; only existence is checked here, not whether the file is a valid
        // package.
        File file = new File(filesDir + "/" + skinDir + "/" + skinName);
        if (file.exists()) {
            BaseUtils.logDebug("Skin File exists:" + file.getAbsolutePath());
        } else {
            BaseUtils.logDebug("Skin File not found");
            update = false;
        }
        if (!update) {
            BaseUtils.logDebug("There are no skin pack " + skinPath);
            // The listener, if any, hears onLoadFailed (HOT_FIX_SKIN_FAIL for a HotFixSkinListener)
            // while the method returns HOT_FIX_SKIN_NOT_FOUND.
            if (listener != null) {
                listener.onLoadFailed("There are no skin pack ");
            }
            return SdkHotFixEventCode.HOT_FIX_SKIN_NOT_FOUND;
        }

        SkinManager skinManager = SkinManager.getInstance();
        // Wraps the caller's listener so every outcome is logged even when listener is null, and
        // failure messages get a common prefix.
        SkinLoadListener skinListener = new SkinLoadListener() {
            @Override
            public void onLoadSuccess(String sdkModelName, Resources resources) {
                BaseUtils.logDebug("Skin pack loaded successfully");
                if (listener != null) {
                    listener.onLoadSuccess(sdkModelName, resources);
                }
            }

            @Override
            public void onLoadFailed(String error) {
                BaseUtils.logDebug("Failed to load skin pack " + error);
                if (listener != null) {
                    listener.onLoadFailed("Failed to load skin pack " + error);
                }
            }
        };

        // 加载皮肤资源包
        boolean loaded = true;
        try {
            // Each failing branch below reports through skinListener and clears loaded, so the
            // return value and the callback agree.
            if (skinManager.appContext == null) {
                BaseUtils.logError("context is null");
                skinListener.onLoadFailed("context is null, skin is not init!");
                loaded = false;
            } else if (!new File(skinPath).exists()) {
                skinListener.onLoadFailed("There are no skin pack");
                loaded = false;
            } else {
                // getPackageArchiveInfo returns null when the file cannot be parsed as a package,
                // and that case is reported as a failure instead of being loaded.
                PackageInfo packageArchiveInfo = skinManager.appContext.getPackageManager()
                        .getPackageArchiveInfo(skinPath, PackageManager.GET_ACTIVITIES);
                if (packageArchiveInfo != null) {
                    // 通过反射调用 addAssetPath 将皮肤包加入资源
                    AssetManager assetManager = AssetManager.class.newInstance();
                    // addAssetPath is not public API, so it is looked up and invoked by
                    // reflection; any failure in the lookup or the call lands in the catch below.
                    assetManager.getClass().getMethod("addAssetPath", String.class).invoke(assetManager, skinPath);
                    Resources appResources = skinManager.appContext.getResources();
                    Resources skinResources = new Resources(assetManager, appResources.getDisplayMetrics(),
                            appResources.getConfiguration());
                    // The reported name comes from the package file itself, not from skinName.
                    skinListener.onLoadSuccess(packageArchiveInfo.packageName, skinResources);
                    List<? extends SkinUpdateListener> updateListeners = skinManager.listeners;
                    if (updateListeners != null) {
                        for (SkinUpdateListener updateListener : updateListeners) {
                            // Runs in list order on the calling thread, after onLoadSuccess has
                            // already been delivered.
                            updateListener.onSkinUpdate();
                        }
                    }
                } else {
                    skinListener.onLoadFailed("Failed to obtain skin bag name");
                    loaded = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            skinListener.onLoadFailed(e.getMessage());
            loaded = false;
        }
        return loaded ? SdkHotFixEventCode.HOT_FIX_SKIN_SUCCESS : SdkHotFixEventCode.HOT_FIX_SKIN_FAIL;
    }
}
