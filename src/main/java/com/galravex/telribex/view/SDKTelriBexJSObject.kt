/*
 * Methods that H5 pages can call through the WebView bridge. Each is marked @JavascriptInterface
 * and forwards to SDKTelriBexManager through runOnMain, which posts the work to the manager's main
 * handler. runOnMain logs any exception rather than throwing it, so bad JSON or manager failures
 * never reach the page. JSON arguments use opt getters, so absent keys arrive as empty strings or
 * zero.
 */
package com.galravex.telribex.view

import android.webkit.JavascriptInterface
import com.galravex.telribex.SDKTelriBexManager
import org.json.JSONObject
import sdk.common.Logger2
import sdk.common.SdkState

/**
 * H5 页面调用原生的桥（注册名见 BasePopWindow.getJsObjectName）。
 * JS 回调在 WebView 的线程上执行，这里统一切到主线程再交给 SDKTelriBexManager。
 */
class SDKTelriBexJSObject {

    /**
     * The action runs later on the main thread; the JS call returns before any work is done.
     */
    private fun runOnMain(action: () -> Unit) {
        SDKTelriBexManager.mainHandler.post {
            try {
                action()
            } catch (e: Exception) {
                // Catching here means a JSONException from a malformed argument only produces a
                // log line.
                Logger2.e(TAG, "js call failed:${e.message}")
            }
        }
    }

    /** 拉起云机，参数为设备信息 JSON */
    @JavascriptInterface
    fun checkStartCloudApp(json: String) {
        // The raw argument is logged on the calling thread, before parsing, so even unparseable
        // input is recorded.
        Logger2.d(TAG, "checkStartCloudApp:$json")
        runOnMain {
            // Parsing inside the posted block keeps its errors under runOnMain's catch. A missing
            // bindStatus or regionId becomes 0.
            val obj = JSONObject(json)
            SDKTelriBexManager.checkStartCloudApp(
                obj.optString("userId"),
                obj.optString("userPhoneId"),
                obj.optInt("bindStatus"),
                obj.optString("instanceId"),
                obj.optString("deviceName"),
                obj.optString("deviceId"),
                obj.optLong("regionId"),
                obj.optString("domainName"),
                obj.optString("clientToken"),
                obj.optString("clientSecretKey")
            )
        }
    }

    @JavascriptInterface
    fun restartDevice(phoneId: String) {
        runOnMain { SDKTelriBexManager.restartDevice(phoneId) }
    }

    /** 设置云机截图回传地址，参数 JSON：phoneId、url、clientToken、clientSecretKey、fireFoxCloudUid */
    @JavascriptInterface
    fun notifyScreenshot(json: String) {
        runOnMain {
            val obj = JSONObject(json)
            SDKTelriBexManager.notifyScreenshot(
                obj.optString("phoneId"),
                obj.optString("url"),
                obj.optString("clientToken"),
                obj.optString("clientSecretKey"),
                obj.optString("fireFoxCloudUid")
            )
        }
    }

    @JavascriptInterface
    fun eventDataReport(eventName: String, jsonStr: String) {
        runOnMain { SDKTelriBexManager.eventDataReport(eventName, jsonStr) }
    }

    @JavascriptInterface
    fun sendPostRequest(baseUrl: String, requestUrl: String, jsonStr: String) {
        runOnMain { SDKTelriBexManager.sendPostRequest(baseUrl, requestUrl, jsonStr) }
    }

    @JavascriptInterface
    fun showPortraitFullPop(url: String) {
        runOnMain { SDKTelriBexManager.showPortraitFullPop(url) }
    }

    @JavascriptInterface
    fun closePortraitFullPop() {
        // If no full-screen pop is current, the safe call does nothing.
        runOnMain { SDKTelriBexManager.currentPortraitFullPop?.dismissPopWindow() }
    }

    @JavascriptInterface
    fun showUserCustomerWindow() {
        runOnMain { SDKTelriBexManager.showUserCustomerWindow() }
    }

    @JavascriptInterface
    fun showUnReadMsgView(unReadMsgSize: Int) {
        runOnMain {
            // Zero or negative counts hide the badge instead of showing it.
            if (unReadMsgSize > 0) {
                SDKTelriBexManager.showUnReadMsgView(unReadMsgSize)
            } else {
                SDKTelriBexManager.hideUnReadMsgView()
            }
        }
    }

    /** 0 竖屏，其他横屏 */
    @JavascriptInterface
    fun setScreenOrientation(screenOrientation: Int) {
        runOnMain {
            // With no current activity the call is dropped silently.
            SdkState.activity?.let { SDKTelriBexManager.setScreenOrientation(screenOrientation, it) }
        }
    }

    /** 拉起失败引导页关闭，type 为 1 时同时退出云机 */
    @JavascriptInterface
    fun closeFailedConfigurationWebPop(type: Int) {
        runOnMain { SDKTelriBexManager.closeFailedConfigurationWebPop(type) }
    }

    @JavascriptInterface
    fun closeTelriBex() {
        runOnMain { SDKTelriBexManager.closeTelriBex() }
    }

    /** 退出引导页：关闭引导 / 退出游戏 */
    @JavascriptInterface
    fun closeGuidePop() {
        runOnMain { SDKTelriBexManager.closeGuidePop() }
    }

    @JavascriptInterface
    fun exitGame() {
        runOnMain {
            // The guide is closed before the exit runs, in the same main-thread task.
            SDKTelriBexManager.closeGuidePop()
            SDKTelriBexManager.exitGame()
        }
    }

    companion object {
        private const val TAG = "SDKTelriBex"
    }
}
