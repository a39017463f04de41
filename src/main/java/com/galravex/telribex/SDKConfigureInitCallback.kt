/*
 * Passed to SDKConfigure.init as its (Boolean) -> Unit callback. A failure only logs and leaves
 * SDKConfigure_inited false, so events stay held in unReportMap.
 */
package com.galravex.telribex

import android.app.Activity
import sdk.common.Logger2

/**
 * 统计SDK初始化结果：成功后标记 SDKConfigure_inited，补设登录用户id，并补报初始化前缓存的事件。
 */
internal class SDKConfigureInitCallback(private val gameActivity: Activity) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        Logger2.d("SDKTelriBex", "SDKConfigure init:$success")
        if (!success) return
        gameActivity.runOnUiThread {
            SDKTelriBexManager.SDKConfigure_inited = true
            if (SDKTelriBexManager.needLoginReport) {
                SDKTelriBexManager.needLoginReport = false
                SDKTelriBexManager.setDataReportUserId()
            }
            // Iterating over a copy leaves unReportMap free to change while the held events are
            // resent.
            val pending = HashMap(SDKTelriBexManager.unReportMap)
            SDKTelriBexManager.unReportMap.clear()
            for (entry in pending.entries) {
                SDKTelriBexManager.eventDataReport(entry.key, entry.value)
            }
        }
    }
}
