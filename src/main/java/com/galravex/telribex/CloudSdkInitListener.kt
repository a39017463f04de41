/*
 * Receives the cloud SDK's init result and its early messages. The shared flags and the result and
 * msg strings are written at once on the calling thread, while the reporting and the callbacks run
 * later through mainHandler posts.
 */
package com.galravex.telribex

import android.app.Activity
import com.sq.sdk.cloudgame.ISdkInitListener
import com.galravex.telribex.bean.SDKLoginResultBean
import com.galravex.telribex.view.TelriBexFloatPopup
import sdk.common.Logger2

/**
 * 云机SDK初始化结果：成功后标记 initSuccess，显示悬浮球并上报；未启动云机时的SDK消息交给 onHandleMessage。
 */
internal class CloudSdkInitListener(
    private val loginResultBean: SDKLoginResultBean,
    private val gameActivity: Activity
) : ISdkInitListener {

    override fun onInitResult(code: Int, message: String?) {
        Logger2.d(TAG, "onInitResult code=$code message=$message uid=${loginResultBean.uid}")
        if (code == 200) {
            // 在线时长与轮询可能先后开启，只处理第一次成功
            if (SDKTelriBexManager.initSuccess) return
            // Set before the post, so a second result arriving in the meantime is ignored by both
            // branches.
            SDKTelriBexManager.initSuccess = true
            // Later popups use the game Activity until a CloudPlayerActivity replaces context.
            SDKTelriBexManager.context = gameActivity
            SDKTelriBexManager.initResult = "成功"
            SDKTelriBexManager.initMsg = message ?: ""
            SDKTelriBexManager.initDeviceRegionIdCache()
            SDKTelriBexManager.mainHandler.post {
                // The report reads the stored result fields when the post runs, not values
                // captured here.
                SDKTelriBexManager.initSDKReport(SDKTelriBexManager.initResult, SDKTelriBexManager.initMsg)
                TelriBexFloatPopup.getInstance(gameActivity).show()
                SDKTelriBexManager.telriBexInitCallback?.initSuccess()
            }
        } else {
            // A failure after a success is dropped, so it cannot overwrite the success result or
            // call initError.
            if (SDKTelriBexManager.initSuccess) return
            SDKTelriBexManager.initResult = "失败"
            SDKTelriBexManager.initMsg = message ?: ""
            SDKTelriBexManager.mainHandler.post {
                SDKTelriBexManager.initSDKReport(SDKTelriBexManager.initResult, SDKTelriBexManager.initMsg)
                SDKTelriBexManager.telriBexInitCallback?.initError(code, message ?: "cloudSDKInitError")
            }
        }
    }

    override fun onMessage(code: Int, message: String?): Boolean {
        SDKTelriBexManager.mainHandler.post { SDKTelriBexManager.onHandleMessage(code, message) }
        return true
    }

    companion object {
        private const val TAG = "SDKTelriBex"
    }
}
