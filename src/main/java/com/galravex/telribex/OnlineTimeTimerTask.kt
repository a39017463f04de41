/*
 * Each run posts its work through mainHandler, so the counter and SharedPreferences are updated
 * there, not on the Timer thread.
 */
package com.galravex.telribex

import android.app.Activity
import android.content.Context
import com.galravex.telribex.bean.SDKLoginResultBean
import sdk.common.Logger2
import java.util.TimerTask

/**
 * 每个周期累计在线时长（分钟）并保存；达到显示图标所需时长后停止计时并重新校验。云机已开启时停止计时。
 */
internal class OnlineTimeTimerTask(
    private val gameActivity: Activity,
    private val loginResultBean: SDKLoginResultBean
) : TimerTask() {

    override fun run() {
        SDKTelriBexManager.mainHandler.post {
            if (SDKTelriBexManager.initSuccess) {
                // cancel() stops only this task, not its Timer.
                cancel()
                return@post
            }
            SDKTelriBexManager.onlineTime += SDKTelriBexManager.ONLINE_TIME_PERIOD
            // commit, unlike apply, writes to disk before returning.
            gameActivity.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE).edit()
                .putInt("KEY_SDK_ONLINE_TIME", SDKTelriBexManager.onlineTime)
                .commit()
            Logger2.d("SDKTelriBex", "onlineTime=${SDKTelriBexManager.onlineTime}, need=${SDKTelriBexManager.showIconNeedMinute}")
            // Example: with a period of 5 and 28 stored minutes, this run saves 33, and if 30 are
            // needed, the timer is stopped.
            if (SDKTelriBexManager.onlineTime >= SDKTelriBexManager.showIconNeedMinute
                && SDKTelriBexManager.onlineTimeTimer != null
            ) {
                SDKTelriBexManager.stopOnlineTimeTimer(gameActivity, loginResultBean)
            }
        }
    }
}
