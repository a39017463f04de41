/*
 * Shows a full-width pop holding a web view that loads a given URL, centred over the activity's
 * window. The constructor inflates the layout, installs the WebViewClient and registers the
 * JavaScript bridge before anything is shown. showPopWindow then hands the activity to the web
 * view, shows the pop and loads the URL. The client cancels on certificate errors, dismisses the
 * pop when the main frame fails, and lets openOutside decide every navigation.
 */
package com.galravex.telribex.view

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.galravex.telribex.R

import sdk.common.Logger2

/**
 * 挂机托管弹窗，显示页面
 * @property activity Activity
 * @property mWebView TelriBexWebView
 */
class CloudGameAfkWebPop(var activity: Activity) : BasePopWindow() {
    /**
     * Assigned once by initView during construction; every later method relies on it already being
     * set.
     */
    private lateinit var mWebView: TelriBexWebView

    init {
        initView()
    }

    private fun initView() {
        isClippingEnabled = true
        animationStyle = R.style.popCPUpStyle
        // Outside-touchable plus focusable lets a tap outside dismiss the pop and lets the page
        // receive key input.
        isOutsideTouchable = true
        isFocusable = true
        width = WindowManager.LayoutParams.MATCH_PARENT
        contentView = LayoutInflater.from(activity)
            .inflate(R.layout.cp_pop_game_failed_web_configuration, null)
        // The !! makes a layout without this id fail at construction rather than on first use.
        mWebView = contentView.findViewById(R.id.gameWebFailed)!!
        mWebView.setBackgroundColor(Color.TRANSPARENT)
        setWebViewClient()
        // Registered before any loadUrl, so the first page loaded by showPopWindow can already
        // reach the bridge.
        mWebView.addJavascriptInterface(
            SDKTelriBexJSObject(), getJsObjectName()
        )
    }

    private fun setWebViewClient() {
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // This callback also fires for failed subresources on newer WebView versions, so
                // only a failure of the main frame closes the whole pop.
                if (request?.isForMainFrame == true) {
                    dismissPopWindow()
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // 证书校验失败时不继续加载
                handler.cancel()
            }

            // Returning true keeps the WebView from loading the URL itself; false lets it navigate
            // in place, and openOutside's result picks which.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest
            ): Boolean {
                return mWebView.openOutside(request.url.toString())
            }
        }
    }

    override fun showPopWindow(activity: Activity, url: String) {
        // While the pop is showing, a second call is ignored entirely, including its url.
        if (!isShowing) {
            // Set before loadUrl so the activity is in place when the page starts loading.
            mWebView.setActivity(activity)
            showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
            Logger2.log("SDKTelriBex", "showPopWindow:$url")
            mWebView.loadUrl(url)
        }
    }

}
