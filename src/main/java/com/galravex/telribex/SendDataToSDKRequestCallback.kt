/*
 * Forwards a game data report's result to an optional SendDataToSDKCallback; with a null callback
 * both outcomes are ignored.
 */
package com.galravex.telribex

import com.galravex.telribex.base.network.AbsBaseRequest
import com.galravex.telribex.callback.SendDataToSDKCallback
import com.galravex.lib.network.net.bean.ResponseBean

/**
 * 游戏数据上报结果，转给游戏的回调
 */
internal class SendDataToSDKRequestCallback(
    private val callback: SendDataToSDKCallback?
) : AbsBaseRequest.CallBack<ResponseBean<*>?>() {

    override fun onRequestSuccess(data: ResponseBean<*>?) {
        callback?.onSuccess()
    }

    override fun onRequestDefeat(data: ResponseBean<*>?) {
        // Only msg is forwarded; the failure code is not passed on.
        callback?.onFail(data?.msg)
    }
}
