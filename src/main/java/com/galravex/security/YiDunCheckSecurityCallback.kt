package com.galravex.security

import android.util.Log
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean

/** data of a report answer: 1 means the environment is abnormal and the player is kicked. */
internal const val RISK_KICK = 1

/** A report answered 400 asks for the SDK data in data, sent back by onHandleInit400. */
internal const val CODE_NEED_SDK_DATA = 400

internal fun onRiskAnswer(data: ResponseBean<Int?>?) {
    if (data?.data == RISK_KICK) {
        Log.d("SDKConfigure", "易盾检测环境异常")
        SDKSecurityManager.showKickDialog()
    }
}

internal fun onReportDefeat(data: ResponseBean<*>?) {
    Log.d("SDKConfigure", "易盾上报失败 code=${data?.code} msg=${data?.msg}")
    if (data?.code == CODE_NEED_SDK_DATA) {
        SDKSecurityManager.onHandleInit400(data.data?.toString() ?: "")
    }
}

/**
 * The answer to a scene check (postSceneDataCheck).
 */
internal class YiDunCheckSecurityCallback : AbsBaseRequest.CallBack<ResponseBean<Int?>?>() {
    override fun onRequestSuccess(data: ResponseBean<Int?>?) {
        onRiskAnswer(data)
    }

    override fun onRequestDefeat(data: ResponseBean<*>?) {
        onReportDefeat(data)
    }
}
