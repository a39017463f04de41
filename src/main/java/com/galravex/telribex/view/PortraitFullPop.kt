/*
 * Full-screen white pop whose WebView hosts the JS bridge. showPopWindow records the activity's
 * requested orientation and switches to portrait through the manager, then shows and loads. The
 * dismiss listener writes the recorded orientation back and tells the manager the full-screen page
 * has closed.
 */
package com.galravex.telribex.view

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.WindowManager

import com.galravex.telribex.SDKTelriBexManager

/**
 * 竖屏全屏H5页（如客服）。展示时切到竖屏，关闭时恢复原方向并通知用户中心重新布局。
 */
class PortraitFullPop(var activity: Activity) : BasePopWindow() {

    private val mWebView: TelriBexWebView = TelriBexWebView(activity)
    /**
     * The value taken at construction is replaced on each show, so dismiss restores the
     * orientation captured at the latest show.
     */
    private var lastOrientation = activity.requestedOrientation

    init {
        isClippingEnabled = true
        isFocusable = true
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
        mWebView.addJavascriptInterface(SDKTelriBexJSObject(), getJsObjectName())
        contentView = mWebView
        setOnDismissListener {
            // this.activity is used so that the activity from the latest show gets its orientation
            // back.
            this.activity.requestedOrientation = lastOrientation
            SDKTelriBexManager.onHandleCustomerFullScreenExit()
        }
    }

    override fun showPopWindow(activity: Activity, url: String) {
        if (isShowing || activity.isFinishing) return
        this.activity = activity
        // Must be read before setScreenOrientation changes it, or dismiss would restore portrait.
        lastOrientation = activity.requestedOrientation
        SDKTelriBexManager.setScreenOrientation(0, activity)
        mWebView.setActivity(activity)
        // NO_GRAVITY at 0,0 with match-parent size covers the window from its top-left corner.
        showAtLocation(activity.window.decorView, Gravity.NO_GRAVITY, 0, 0)
        mWebView.loadUrl(url)
    }
}
