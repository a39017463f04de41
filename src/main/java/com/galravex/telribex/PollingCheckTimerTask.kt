/*
 * Each tick posts through mainHandler and either rechecks the online time with false as the third
 * argument or, once cloud init has succeeded, stops polling.
 */
package com.galravex.telribex

import android.app.Activity
import com.galravex.telribex.bean.SDKLoginResultBean
import java.util.TimerTask

/**
 * 轮询校验时段开启（onlineTimeCheckForPeriod）；云机已开启时停止轮询。
 */
internal class PollingCheckTimerTask(
    private val gameActivity: Activity,
    private val loginResultBean: SDKLoginResultBean
) : TimerTask() {

    override fun run() {
        SDKTelriBexManager.mainHandler.post {
            if (SDKTelriBexManager.initSuccess) {
                // Cancels the whole Timer, not just this task, and nulls it so no further ticks
                // run.
                SDKTelriBexManager.pollingTimer?.cancel()
                SDKTelriBexManager.pollingTimer = null
            } else {
                SDKTelriBexManager.checkSDKOnlineTime(gameActivity, loginResultBean, false)
            }
        }
    }
}
