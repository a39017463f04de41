/*
 * A process-wide singleton that resolves strings, colors, drawables and color state lists, using a
 * same-named entry from a registered skin Resources when one exists. Each getter reads the app's
 * own value first. If hasSkin() is true, it takes the resource's entry name and searches
 * skinResources by name and type through findSkinResource. The app value is replaced only when a
 * skin entry is found and can be read. init must run first; until appContext is set, the getters
 * log and return a fallback: an empty string, black, or null.
 */
package com.sq.sdkhotfix.skin;

import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;

import com.sq.base.pub.SdkUtils;
import com.sq.sdkhotfix.skin.config.SkinConfig;
import com.sq.sdkhotfix.skin.listener.SkinChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkinManager {
    /**
     * volatile is needed for the double-checked locking in getInstance, so no thread can see a
     * partly constructed instance.
     */
    public static volatile SkinManager instance;
    /**
     * Maps a skin package name to its Resources. hasSkin() is true only when the map is non-empty,
     * and each key is passed as the package to getIdentifier.
     */
    public Map<String, Resources> skinResources = new HashMap<>();
    public List<SkinChangeListener> listeners;
    public Context appContext;
    public SkinActivityCallbacks activityCallbacks;

    public static SkinManager getInstance() {
        if (instance == null) {
            synchronized (SkinManager.class) {
                if (instance == null) {
                    instance = new SkinManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Application application, boolean skinEnabled) {
        if (application == null) {
            SdkUtils.logWarn("application is null");
            return;
        }
        // 上下文初始化
        this.appContext = application;
        // Stored in a static SkinConfig field, so the most recent init call decides the value.
        SkinConfig.enabled = skinEnabled;

        //换肤逻辑设置
        activityCallbacks = new SkinActivityCallbacks();
        activityCallbacks.application = application;
        application.registerActivityLifecycleCallbacks(activityCallbacks.lifecycleCallbacks);
        // Listeners go on the singleton's list, which is this same object when init is called
        // through getInstance().
        SkinManager manager = getInstance();
        if (manager.listeners == null) {
            manager.listeners = new ArrayList<>();
        }
        // contains compares against the callbacks object created just above, so each init call
        // adds its own entry.
        if (!manager.listeners.contains(activityCallbacks)) {
            manager.listeners.add(activityCallbacks);
        }
    }


    /**
     * 获取string
     */
    public String getString(@StringRes int resId) {
        if (appContext == null) {
            SdkUtils.logWarn("context is null, skin is not init!");
            return "";
        }
        String trueStr = appContext.getResources().getString(resId);

        // 判断是否需要换肤
        if (hasSkin()) {
            // Matching goes by entry name: e.g. R.string.title becomes title, which is then looked
            // up as type string in each skin package.
            String resName = appContext.getResources().getResourceEntryName(resId);
            SdkUtils.logVerbose("getString resName " + resName);
            // 通过名字和类型从皮肤包获取皮肤包资源id
            Pair<Resources, Integer> skinResource = findSkinResource(resName, "string");
            Resources skinRes = skinResource.first;
            int trueResId = skinResource.second;
            SdkUtils.logVerbose("getString trueResId " + trueResId);
            // skinRes is null when no skin package defines the name, and the app string is then
            // kept.
            if (skinRes != null) {
                try {
                    // 替换皮肤资源
                    trueStr = skinRes.getString(trueResId);
                    SdkUtils.logVerbose("getString trueStr " + trueStr);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return trueStr;
    }


    // 获取皮肤包中的颜色
    public int getColor(@ColorRes int resId) {
        if (appContext == null) {
            SdkUtils.logWarn("context is null, skin is not init!");
            return Color.BLACK;
        }
        int trueColor = appContext.getResources().getColor(resId);

        // 判断是否需要换肤
        if (hasSkin()) {
            // 获取皮肤包中资源文件名
            String resName = appContext.getResources().getResourceEntryName(resId);
            // 通过名字和类型从皮肤包获取皮肤包资源id
            Pair<Resources, Integer> skinResource = findSkinResource(resName, "color");
            Resources skinRes = skinResource.first;
            int trueResId = skinResource.second;
            try {
                // Throwing here sends the missing-skin case into the same catch, which leaves
                // trueColor at the app's value.
                if (skinRes == null) {
                    throw new Resources.NotFoundException();
                }
                // 替换皮肤资源
                trueColor = ResourcesCompat.getColor(skinRes, trueResId, appContext.getTheme());
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return trueColor;
    }

    /**
     * defType is the resource type to match in the skin package, e.g. drawable or mipmap.
     */
    public final Drawable getDrawable(@DrawableRes int resId, String defType) {
        if (appContext == null) {
            SdkUtils.logWarn("context is null, skin is not init!");
            return null;
        }
        Drawable trueDrawable = ResourcesCompat.getDrawable(appContext.getResources(), resId, appContext.getTheme());
        if (hasSkin()) {
            // 获取皮肤包中资源文件名
            String resName = appContext.getResources().getResourceEntryName(resId);
            // 通过名字和类型从皮肤包获取皮肤包资源id
            Pair<Resources, Integer> skinResource = findSkinResource(resName, defType);
            Resources skinRes = skinResource.first;
            int trueResId = skinResource.second;
            try {
                if (skinRes == null) {
                    throw new Resources.NotFoundException();
                }
                // 替换皮肤资源
                trueDrawable = ResourcesCompat.getDrawable(skinRes, trueResId, appContext.getTheme());
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return trueDrawable;
    }


    // 获取皮肤包中的颜色
    public ColorStateList getColorStateList(@ColorRes int resId) {
        if (appContext == null) {
            SdkUtils.logWarn("context is null, skin is not init!");
            return null;
        }

        // Unlike the other getters, this one tolerates a missing app value: trueColorList stays
        // null, and that alone triggers the skin lookup below.
        ColorStateList trueColorList = null;
        String resName = appContext.getResources().getResourceEntryName(resId);
        try {
            Resources resources = appContext.getResources();
            Resources.Theme theme = appContext.getTheme();
            if (resources == null) {
                throw new Resources.NotFoundException();
            }
            trueColorList = ResourcesCompat.getColorStateList(resources, resId, theme);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            SdkUtils.logError("resName = " + resName + " NotFoundException :" + e.getMessage());
        }

        // 判断是否需要换肤
        if (hasSkin() || trueColorList == null) {
            // 通过名字和类型从皮肤包获取皮肤包资源id
            Pair<Resources, Integer> skinResource = findSkinResource(resName, "color");
            Resources skinRes = skinResource.first;
            int trueResId = skinResource.second;
            try {
                if (skinRes == null) {
                    throw new Resources.NotFoundException();
                }
                // 替换皮肤资源
                trueColorList = ResourcesCompat.getColorStateList(skinRes, trueResId, appContext.getTheme());
                SdkUtils.logVerbose("trueColorList = " + trueColorList);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                SdkUtils.logError("resName = " + resName + " NotFoundException :" + e.getMessage());
                // The fallback list has one state set holding a single 0, paired with the app's
                // plain color for resId.
                int[][] states = new int[1][1];
                int defaultColor = appContext.getResources().getColor(resId);
                trueColorList = new ColorStateList(states, new int[]{defaultColor});
            }
        }
        return trueColorList;
    }


    // 判断是不是使用皮肤
    public boolean hasSkin() {
        return !skinResources.isEmpty();
    }


    /**
     * @param resName  皮肤包资源名
     * @param defType  皮肤包类型
     */
    public final Pair<Resources, Integer> findSkinResource(String resName, String defType) {
        SdkUtils.logVerbose("getIdentifier resName = " + resName + " defType = " + defType + " mSkinCache = " + skinResources.size());
        // HashMap iteration order is unspecified, so when several skins define the same name,
        // which one wins is not fixed.
        for (String skinPackageName : skinResources.keySet()) {
            Resources resources = skinResources.get(skinPackageName);
            if (resources != null) {
                int skinResId = resources.getIdentifier(resName, defType, skinPackageName);
                // getIdentifier returns 0 when the name is absent in that package, so 0 means the
                // next package is tried.
                if (skinResId != 0) {
                    return new Pair<>(resources, skinResId);
                }
            }
        }
        // -1 marks no match; callers test the null Resources rather than this id.
        return new Pair<>(null, -1);
    }
}
