/*
 * Shows a full-screen transparent pop whose WebView hosts the JS bridge. A main-page load failure
 * dismisses the pop and calls exitGame on the callback. Links are routed through the WebView's
 * openOutside. Each successful show starts the load and raises the stored show count by one.
 */
package com.galravex.telribex.view

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.http.SslError
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.galravex.telribex.R
import com.galravex.telribex.callback.CloudExitGuideCallback

import sdk.common.Logger2
import sdk.common.SdkPrefs

/**
 * 退出引导弹窗（H5）。每次展示计入当日次数；页面加载失败时关闭弹窗并直接退出游戏。
 */
class CloudsdkGuidePop(var activity: Activity, private val guide: CloudExitGuideCallback?) : BasePopWindow() {

    /**
     * Built with the construction activity. showPopWindow rebinds it to the activity it is shown
     * over.
     */
    private val mWebView: TelriBexWebView = TelriBexWebView(activity)

    init {
        isClippingEnabled = true
        animationStyle = R.style.cpBasicDialogAnim
        isOutsideTouchable = false
        isFocusable = true
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mWebView.setBackgroundColor(Color.TRANSPARENT)
        // This client replaces the one TelriBexWebView installs, so link routing is restated below
        // to keep the same-host rule.
        mWebView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Failed images or scripts are ignored. Only a main-document failure ends the
                // guide, and dismissal comes before exitGame.
                if (request?.isForMainFrame == true) {
                    dismissPopWindow()
                    guide?.exitGame()
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // 证书校验失败时不继续加载
                handler.cancel()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                return mWebView.openOutside(request.url.toString())
            }
        }
        // The bridge is registered before any page loads, so the first page can already call it.
        mWebView.addJavascriptInterface(SDKTelriBexJSObject(), getJsObjectName())
        contentView = mWebView
    }

    override fun showPopWindow(activity: Activity, url: String?) {
        // Returning here on an empty url or a finishing activity means nothing is shown and the
        // count is not raised.
        if (isShowing || TextUtils.isEmpty(url) || activity.isFinishing) return
        mWebView.setActivity(activity)
        showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        Logger2.d("SDKTelriBex", "CloudsdkGuidePop:$url")
        mWebView.loadUrl(url!!)
        // The count goes up by one per show, for example from 2 to 3, after the load has started.
        SdkPrefs.setShowTime(activity, SdkPrefs.getShowTime(activity) + 1)
    }
}
