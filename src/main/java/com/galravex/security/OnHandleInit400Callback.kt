package com.galravex.security

import android.util.Log
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean

/**
 * The answer to the SDK data sent after a 400; not sent again on failure.
 */
internal class OnHandleInit400Callback : AbsBaseRequest.CallBack<ResponseBean<Int?>?>() {
    override fun onRequestSuccess(data: ResponseBean<Int?>?) {
        onRiskAnswer(data)
    }

    override fun onRequestDefeat(data: ResponseBean<*>?) {
        Log.d("SDKConfigure", "易盾sdkData上报失败 code=${data?.code} msg=${data?.msg}")
    }
}
