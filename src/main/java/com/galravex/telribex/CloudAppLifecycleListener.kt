/*
 * Reacts only to CloudPlayerActivity. Every other Activity passes through untouched, and the
 * started, paused, stopped and save-state hooks do nothing.
 */
package com.galravex.telribex

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.sq.sdk.cloudgame.ui.CloudPlayerActivity
import com.galravex.telribex.view.TelriBexFloatPopup
import sdk.common.Logger2
import sdk.common.SdkState

/**
 * 云机界面的生命周期：云机界面在前台时，弹窗挂在它上面（context）、控制台菜单从它的界面中查找（view）；
 * 云机界面销毁后切回游戏界面，释放挂在它上面的弹窗，用户中心下次打开时刷新。
 */
internal class CloudAppLifecycleListener : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity !is CloudPlayerActivity) return
        SDKTelriBexManager.context = activity
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity !is CloudPlayerActivity) return
        SDKTelriBexManager.context = activity
        SDKTelriBexManager.view = activity.window.decorView
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity !is CloudPlayerActivity) return
        Logger2.d("SDKTelriBex", "CloudPlayerActivity destroyed")
        val current = SDKTelriBexManager.context
        // A different CloudPlayerActivity already holds context, so destroying this older one
        // leaves that state and its popups alone.
        if (current is CloudPlayerActivity && current !== activity) return
        // context falls back to the game Activity only when cloud SDK init has succeeded;
        // otherwise it becomes null.
        if (SDKTelriBexManager.context === activity) {
            SDKTelriBexManager.context = if (SDKTelriBexManager.initSuccess) SdkState.activity else null
        }
        SDKTelriBexManager.view = null
        // Each popup is dismissed and its reference nulled, so nothing later touches the destroyed
        // Activity's window.
        SDKTelriBexManager.mcloudGameFailedPop?.dismissPopWindow()
        SDKTelriBexManager.mcloudGameFailedPop = null
        SDKTelriBexManager.mcloudGameFailedConfigurationWebPop?.dismissPopWindow()
        SDKTelriBexManager.mcloudGameFailedConfigurationWebPop = null
        SDKTelriBexManager.mCloudGameAfkWebPop?.dismissPopWindow()
        SDKTelriBexManager.mCloudGameAfkWebPop = null
        val gameActivity = SdkState.activity
        // The reload flag is set only when init succeeded and SdkState still holds the game
        // Activity.
        if (SDKTelriBexManager.initSuccess && gameActivity != null) {
            TelriBexFloatPopup.getInstance(gameActivity).setNeedReload()
        }
    }
}
