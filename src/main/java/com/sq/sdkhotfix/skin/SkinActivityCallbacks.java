/*
 * Tracks, per activity, the views whose attributes follow the skin, and reapplies those attributes
 * when the skin changes. lifecycleCallbacks adds an activity to skinViews when it is created and
 * drops it when it is destroyed. addDynamicViews records a view's attributes and applies them at
 * once. onSkinUpdate reapplies every recorded attribute on the main thread. Every access to
 * skinViews is synchronized on the map itself.
 */
package com.sq.sdkhotfix.skin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sq.base.pub.SdkUtils;
import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.handler.HotFixHandler;
import com.sq.sdkhotfix.skin.config.SkinConfig;
import com.sq.sdkhotfix.skin.entity.DynamicAttr;
import com.sq.sdkhotfix.skin.listener.SkinChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 换肤的界面登记：登记的界面里动态添加的 View 属性，在皮肤包加载后按皮肤资源重新设置。
 * SkinConfig.enabled 为 true 或界面在补丁配置的 sdkSkinActivityList 中时，界面创建即登记。
 */
public class SkinActivityCallbacks implements SkinChangeListener {
    public Application application;
    /**
     * Each inner LinkedHashMap keeps views in the order they were first registered, which is the
     * order onSkinUpdate reapplies them.
     */
    public final Map<Activity, Map<View, List<DynamicAttr>>> skinViews = new WeakHashMap<>();

    /**
     * These callbacks take effect only once registered with the Application. SkinConfig.enabled is
     * checked first, so the config scan in isSkinActivity runs only when skinning is off globally.
     */
    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (SkinConfig.enabled || isSkinActivity(activity)) {
                addActivity(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (skinViews) {
                skinViews.remove(activity);
            }
        }
    };

    public static boolean isSkinActivity(Activity activity) {
        HotFixHandler handler = HotFixHandler.getInstance();
        if (handler.fixInfoManager == null) {
            return false;
        }
        for (FixInfo fixInfo : handler.fixInfoManager.getAllFixInfos()) {
            // Matching uses the fully qualified class name: com.x.PayActivity matches an entry
            // com.x.PayActivity but not an entry PayActivity.
            if (fixInfo.getSdkSkinActivityList() != null
                    && Arrays.asList(fixInfo.getSdkSkinActivityList()).contains(activity.getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    public void addActivity(Activity activity) {
        synchronized (skinViews) {
            // An activity that is already tracked keeps its map, so calling this again does not
            // lose registered views.
            if (!skinViews.containsKey(activity)) {
                skinViews.put(activity, new LinkedHashMap<>());
            }
        }
    }

    /**
     * 登记 View 的换肤属性并立即按当前皮肤设置
     */
    public void addDynamicViews(Activity activity, View view, List<DynamicAttr> attrs) {
        // Adds the activity if needed, so its map is there for the lookup below.
        addActivity(activity);
        synchronized (skinViews) {
            Map<View, List<DynamicAttr>> views = skinViews.get(activity);
            List<DynamicAttr> viewAttrs = views.get(view);
            if (viewAttrs == null) {
                viewAttrs = new ArrayList<>();
                views.put(view, viewAttrs);
            }
            // Attributes are appended, not replaced. Registering the same attribute twice lists it
            // twice, and onSkinUpdate then applies it twice.
            viewAttrs.addAll(attrs);
        }
        // Applies only the attributes just given, outside the lock and on the caller's thread.
        applyAttrs(view, attrs);
    }

    @Override
    public void onSkinUpdate() {
        Runnable update = () -> {
            List<Map<View, List<DynamicAttr>>> all;
            synchronized (skinViews) {
                // Takes a snapshot of the per-activity maps under the lock, so an activity added
                // or destroyed during the loop does not change the list being walked.
                all = new ArrayList<>(skinViews.values());
            }
            for (Map<View, List<DynamicAttr>> views : all) {
                for (Map.Entry<View, List<DynamicAttr>> entry : views.entrySet()) {
                    applyAttrs(entry.getKey(), entry.getValue());
                }
            }
        };
        // View changes belong on the main thread: when called there the update runs at once, and
        // otherwise it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update.run();
        } else {
            new Handler(Looper.getMainLooper()).post(update);
        }
    }

    public static void applyAttrs(View view, List<DynamicAttr> attrs) {
        SkinManager skinManager = SkinManager.getInstance();
        for (DynamicAttr attr : attrs) {
            try {
                // The type name comes from the view's own Resources and is passed to getDrawable
                // along with the id. An id those Resources do not know throws here, and only this
                // attribute is skipped.
                String type = view.getResources().getResourceTypeName(attr.refResId);
                // textColor and text need a TextView, src needs an ImageView, and background works
                // on any View. A mismatch, such as src on a TextView, ends in the unsupported
                // warning.
                if ("textColor".equals(attr.attrName) && view instanceof TextView) {
                    ((TextView) view).setTextColor(skinManager.getColorStateList(attr.refResId));
                } else if ("text".equals(attr.attrName) && view instanceof TextView) {
                    ((TextView) view).setText(skinManager.getString(attr.refResId));
                } else if ("src".equals(attr.attrName) && view instanceof ImageView) {
                    ((ImageView) view).setImageDrawable(skinManager.getDrawable(attr.refResId, type));
                } else if ("background".equals(attr.attrName)) {
                    view.setBackground(skinManager.getDrawable(attr.refResId, type));
                } else {
                    SdkUtils.logWarn("unsupported skin attr " + attr);
                }
            } catch (Exception e) {
                SdkUtils.logError("apply skin attr error " + attr + " " + e.getMessage());
            }
        }
    }
}
