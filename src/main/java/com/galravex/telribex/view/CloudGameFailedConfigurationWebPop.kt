/*
 * Shows a full-width pop holding a web view that loads a given URL over the activity. The
 * constructor inflates the layout, sets the attached-dialog window type, installs the
 * WebViewClient and registers the JavaScript bridge. showPopWindow then hands the activity to the
 * web view, shows the pop centred and loads the URL, ignoring calls while it is showing. Load and
 * HTTP errors go only to the base client, so the pop stays open on failure. Certificate errors
 * cancel the load.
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

import androidx.core.widget.PopupWindowCompat

import com.galravex.telribex.R

import sdk.common.Logger2

/**
 * 显示游戏失败对应的提示窗(页面)
 * @property activity Activity
 * @property mWebView TelriBexWebView
 */
class CloudGameFailedConfigurationWebPop(var activity: Activity) : BasePopWindow() {

    init {
        initView()
    }

    /**
     * Declared after init yet usable there, because a lateinit field has no initializer to reset
     * it.
     */
    private lateinit var mWebView: TelriBexWebView

    private fun initView() {
        isClippingEnabled = true
        animationStyle = R.style.cpBasicDialogAnim
        // Takes effect when showAtLocation adds the window, so it must be set before the pop is
        // first shown.
        PopupWindowCompat.setWindowLayoutType(this, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG)
        width = WindowManager.LayoutParams.MATCH_PARENT
        contentView = LayoutInflater.from(activity)
            .inflate(R.layout.cp_pop_game_failed_web_configuration, null)
        // The !! makes a layout without this id fail during construction.
        mWebView = contentView.findViewById(R.id.gameWebFailed)!!
        mWebView.setBackgroundColor(Color.TRANSPARENT)
        setWebViewClient()
        // Registered before any loadUrl, so the first page already sees the bridge.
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

            // Only forwarded to the base client; the pop is not dismissed on a failed load.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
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

            // Returning true stops the WebView loading the URL itself; the result comes straight
            // from openOutside.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest
            ): Boolean {
                return mWebView.openOutside(request.url.toString())
            }
        }
    }

    override fun showPopWindow(activity: Activity, url: String) {
        // A call while showing is ignored, including its url.
        if (!isShowing) {
            mWebView.setActivity(activity)
            showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
            Logger2.log("SDKTelriBex", "showPopWindow:$url")
            mWebView.loadUrl(url)
        }
    }
}
