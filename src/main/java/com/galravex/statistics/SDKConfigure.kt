package com.galravex.statistics

import android.app.Activity
import android.app.Application
import android.util.Log
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.util.GMAppUtil

/**
 * Statistics set-up: preInit in Application.onCreate keeps the application context; init keeps the
 * game Activity and the statistics app, registers the device with the statistics service and tells
 * the callback whether that worked. StatisManager reports only after a successful init.
 */
object SDKConfigure {
    private const val TAG = "SDKConfigure"

    internal var appId = ""
    internal var appKey = ""
    internal var channel = ""
    @Volatile
    internal var inited = false
    @Volatile
    private var pendingInit: StatisRequest? = null

    fun preInit(application: Application) {
        SDKContextHolder.setApplicationContext(application)
    }

    fun init(
        activity: Activity,
        appId: String,
        appKey: String,
        channel: String,
        isTesting: Boolean,
        callback: (Boolean) -> Unit
    ) {
        SDKContextHolder.setSDKContext(activity)
        SDKConstant.setMAIN_APP_ID(appId)
        SDKConstant.setTesting(isTesting)
        this.appId = appId
        this.appKey = appKey
        this.channel = channel
        // events wait for this app's init, whatever an earlier one answered
        inited = false
        val request = StatisRequest(StatisRequest.INIT_PATH, appId, appKey)
        pendingInit = request
        request.callBack = object : AbsBaseRequest.CallBack<ResponseBean<Any?>?>() {
            override fun onRequestSuccess(data: ResponseBean<Any?>?) {
                if (pendingInit === request) inited = true
                Log.d(TAG, "statistics init success")
                callback(true)
            }

            override fun onRequestDefeat(data: ResponseBean<*>?) {
                Log.d(TAG, "statistics init failed: ${data?.code} ${data?.msg}")
                callback(false)
            }
        }
        request.sendPostRequest(
            mapOf(
                "channel" to channel,
                "appName" to GMAppUtil.getAppName(activity),
                "packageName" to activity.packageName
            )
        )
    }
}
