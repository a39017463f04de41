/*
 * Handles the login answer. A defeat and a code-200 answer without data both end in initError with
 * code 402. A login bean is stored in SdkState and starts both the online-time check and the
 * polling timer.
 */
package com.galravex.telribex

import android.app.Activity
import com.galravex.telribex.base.network.AbsBaseRequest
import com.galravex.telribex.bean.SDKLoginResultBean
import com.galravex.telribex.callback.TelriBexInitCallback
import com.galravex.lib.network.net.bean.ResponseBean
import sdk.common.Logger2
import sdk.common.SdkState

/**
 * 登录结果：成功时保存登录信息，再开始在线时长校验与轮询（开启后初始化云机SDK）；失败时回调 initError。
 */
internal class InitCallback(
    private val gameActivity: Activity,
    private val channelType: Int,
    private val initCallback: TelriBexInitCallback?
) : AbsBaseRequest.CallBack<ResponseBean<SDKLoginResultBean>?>() {

    override fun onRequestDefeat(data: ResponseBean<*>?) {
        Logger2.d(TAG, "login onRequestDefeat channelType=$channelType msg=${data?.msg}")
        initCallback?.initError(LOGIN_ERROR, data?.msg ?: "登录失败")
    }

    override fun onRequestSuccess(data: ResponseBean<SDKLoginResultBean>?) {
        val bean = data?.data
        // Falls back to a default text when the server sends no msg.
        if (bean == null) {
            initCallback?.initError(LOGIN_ERROR, data?.msg ?: "登录失败")
            return
        }
        Logger2.d(TAG, "login onRequestSuccess channelType=$channelType uid=${bean.uid}")
        SdkState.loginResult = bean
        // 悬浮球提示的默认文案与展示秒数
        SdkState.floatText = bean.floatPopConfig?.floatText ?: ""
        // popHiddenSeconds stays nullable, so a login without a float config overwrites any
        // earlier value with null.
        SdkState.popHiddenSeconds = bean.floatPopConfig?.popHiddenSeconds
        // 统计未初始化完成时，由 SDKConfigureInitCallback 补设用户id
        if (SDKTelriBexManager.SDKConfigure_inited) {
            SDKTelriBexManager.setDataReportUserId()
        } else {
            SDKTelriBexManager.needLoginReport = true
        }
        // Both start on every successful login. Either may bring up cloud SDK init, and
        // CloudSdkInitListener keeps only the first success.
        SDKTelriBexManager.checkSDKOnlineTime(gameActivity, bean)
        SDKTelriBexManager.startPollingCheckTimer(gameActivity, bean)
    }

    companion object {
        private const val TAG = "SDKTelriBex"
        private const val LOGIN_ERROR = 402
    }
}
