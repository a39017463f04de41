/*
 * Full-screen transparent pop whose WebView hosts the JS bridge and closes on outside touch.
 * Whether it shows the bind-phone page is decided once, from shared state at construction. The
 * page loads on the first show and after setNeedReload(true), so repeat shows keep the earlier
 * page.
 */
package com.galravex.telribex.view

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager

import com.galravex.telribex.R
import com.galravex.telribex.util.TelriBexUrlConstant

import sdk.common.Logger2
import sdk.common.SdkState

/**
 * 用户中心弹窗（H5），由悬浮球打开。
 * 创建时若正在展示绑定手机号引导，则加载绑定手机号页面，关闭时清除该状态。
 */
open class UserTelriBexPop(var activity: Activity) : BasePopWindow() {

    protected val mWebView: TelriBexWebView = TelriBexWebView(activity)
    /**
     * Starts true so the first show loads. It is cleared only after a non-empty url is loaded.
     */
    private var mNeedReload = true
    /**
     * Captured once at construction, so later changes to the shared flag do not switch this pop's
     * page.
     */
    private val bindPhoneGuide = SdkState.showingBindPhoneGuide

    init {
        isClippingEnabled = true
        animationStyle = R.style.popCPUpStyle
        isOutsideTouchable = true
        isFocusable = true
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mWebView.setBackgroundColor(Color.TRANSPARENT)
        mWebView.addJavascriptInterface(SDKTelriBexJSObject(), getJsObjectName())
        contentView = mWebView
        setOnDismissListener {
            if (bindPhoneGuide) {
                // Only a pop created during the guide clears the flag, so dismissing another pop
                // leaves it alone.
                SdkState.showingBindPhoneGuide = false
            }
        }
    }

    protected open fun getPageUrl(): String? {
        // Null when no console guide is stored, in which case loadUrl skips the load.
        return if (bindPhoneGuide) SdkState.deviceConsoleGuide?.bindPhonePageUrl else TelriBexUrlConstant.h5Url
    }

    /**
     * The page is loaded on the first show and again after setNeedReload(true).
     */
    fun showPopWindow(activity: Activity) {
        if (isShowing || activity.isFinishing) return
        this.activity = activity
        mWebView.setActivity(activity)
        showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        if (mNeedReload) {
            loadUrl()
        }
    }

    fun loadUrl() {
        val url = getPageUrl()
        // Returning early leaves mNeedReload true, so the next show tries again.
        if (TextUtils.isEmpty(url)) {
            Logger2.d("SDKTelriBex", "UserTelriBexPop url empty")
            return
        }
        mNeedReload = false
        mWebView.loadUrl(url!!)
    }

    fun setNeedReload(needReload: Boolean) {
        mNeedReload = needReload
    }

    /**
     * 竖屏全屏页关闭后屏幕方向已恢复，按当前方向重新显示
     */
    fun onHandleCustomerFullScreenExit() {
        if (isShowing) {
            // Dismissing runs the dismiss listener, so a pop in bind-phone mode clears the shared
            // flag even though it is shown again at once.
            dismiss()
            // Showing again recomputes placement and size for the restored orientation.
            showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        }
    }
}
