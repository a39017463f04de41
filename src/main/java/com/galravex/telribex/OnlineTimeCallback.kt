/*
 * Handles the online-time check done after login. It caches the result, persists the minutes and
 * acts on the open code. Code 0 may start a timer that checks again, and code 1 starts the cloud
 * SDK and cancels polling.
 */
package com.galravex.telribex

import android.app.Activity
import android.content.Context
import com.galravex.telribex.base.network.AbsBaseRequest
import com.galravex.telribex.bean.SDKLoginResultBean
import com.galravex.telribex.bean.SDKOnlineTimeResultBean
import com.galravex.lib.network.net.bean.ResponseBean
import sdk.common.Logger2
import sdk.common.SdkState

private const val TAG = "SDKTelriBex"

internal class OnlineTimeCallback(
    val gameActivity: Activity,
    val loginResultBean: SDKLoginResultBean,
    val checkOnlineTimes: Boolean
) : AbsBaseRequest.CallBack<ResponseBean<SDKOnlineTimeResultBean>?>() {
    /**
     * Failure only logs; no state changes and nothing retries.
     */
    override fun onRequestDefeat(data: ResponseBean<*>) {
        Logger2.d(TAG, "sdkCheckOnlineTimeRequest onRequestDefeat")
    }

    override fun onRequestSuccess(data: ResponseBean<SDKOnlineTimeResultBean>?) {
        if (data == null) return
        val bean = data.data ?: return
        Logger2.d(TAG, "sdkCheckOnlineTimeRequest onRequestSuccess-open-$bean")
        SdkState.onlineTimeResult = bean
        // A null onlineMinute counts as 0 minutes.
        SDKTelriBexManager.onlineTime = bean.onlineMinute?.toInt() ?: 0

        // commit writes synchronously, so the stored minutes match onlineTime before the branch
        // below runs.
        val preferences = gameActivity.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE)
        val edit = preferences.edit()
        edit.putInt("KEY_SDK_ONLINE_TIME", SDKTelriBexManager.onlineTime)
        edit.commit()

        // Codes: -1 closed, 0 not yet open, 1 open; any other value is only logged.
        when (bean.open) {
            -1 -> {
                Logger2.d(TAG, "sdkCheckOnlineTimeRequest cpSDK is closed")
            }
            0 -> {
                // A null threshold becomes 0.
                SDKTelriBexManager.showIconNeedMinute = (bean.showIconNeedMinute?.toInt() ?: 0)
                // checkOnlineTimes decides only whether the timer starts; the threshold is saved
                // either way.
                if (checkOnlineTimes) {
                    SDKTelriBexManager.startOnlineTimeTimer(gameActivity, loginResultBean)
                }
                Logger2.d(
                    TAG,
                    "sdkCheckOnlineTimeRequest showIconNeedMinute= " + SDKTelriBexManager.showIconNeedMinute
                )

            }
            1 -> {
                //开启
                SDKTelriBexManager.sdkIconShowReportDesc = bean.openReason ?: ""
                SDKTelriBexManager.initCloudSDK(gameActivity, loginResultBean)
                // Polling stops once the SDK has started, so the check does not repeat.
                if (SDKTelriBexManager.pollingTimer != null) {
                    SDKTelriBexManager.pollingTimer?.cancel()
                    SDKTelriBexManager.pollingTimer = null
                }
            }
            else -> {
                //open 其他任何值不生效
                Logger2.d(TAG, "sdkCheckOnlineTimeRequest cpSDK open= " + bean.open)
            }
        }

    }
}
