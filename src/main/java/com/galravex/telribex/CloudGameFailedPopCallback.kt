/*
 * Each button of the failed-launch popup first reports its label and then acts.
 */
package com.galravex.telribex

import com.galravex.telribex.callback.CloudGameFailedConfigCallback
import com.galravex.lib.util.GMToastUtils
import sdk.common.Logger2

/**
 * 拉起失败弹窗：暂不体验则关闭云机界面；去体验则打开应用市场的云手机应用页
 */
internal class CloudGameFailedPopCallback : CloudGameFailedConfigCallback {

    override fun exitGame() {
        SDKTelriBexManager.eventFailedPageClickReport("暂不体验")
        SDKTelriBexManager.closeSDK()
    }

    override fun jumpToPage() {
        SDKTelriBexManager.eventFailedPageClickReport("去体验")
        // Any exception from jumpToMarket is logged and turned into a toast, so the click does not
        // crash.
        try {
            SDKTelriBexManager.jumpToMarket()
        } catch (e: Exception) {
            Logger2.d("SDKTelriBex", "jumpToMarket:${e.message}")
            GMToastUtils.showLength("未找到应用市场")
        }
    }
}
