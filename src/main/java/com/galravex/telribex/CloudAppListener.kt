/*
 * One listener per started cloud session; its log lines are tagged with the device name and phone
 * id.
 */
package com.galravex.telribex

import com.sq.sdk.cloudgame.ICloudSdkListener
import sdk.common.Logger2

/**
 * 云机会话（启动后）的消息，交给 SDKTelriBexManager.onHandleMessage 在主线程处理
 */
internal class CloudAppListener(
    private val userPhoneId: String,
    private val deviceName: String
) : ICloudSdkListener {

    override fun onMessage(code: Int, message: String?): Boolean {
        Logger2.d("SDKTelriBex", "[$deviceName/$userPhoneId] onMessage:$code")
        SDKTelriBexManager.mainHandler.post { SDKTelriBexManager.onHandleMessage(code, message) }
        // Returns true for every code, without waiting for the posted handling to run.
        return true
    }
}
