/*
 * Logs the outcome of an H5 request and ignores its data, so no caller learns whether it succeeded
 * or failed.
 */
package com.galravex.telribex

import com.galravex.telribex.base.network.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean
import sdk.common.Logger2

/**
 * H5 请求不回传结果，只记录
 */
internal class SdkH5RequestCallback : AbsBaseRequest.CallBack<ResponseBean<*>?>() {

    override fun onRequestSuccess(data: ResponseBean<*>?) {
        Logger2.d("SDKTelriBex", "sdkH5Request success")
    }

    override fun onRequestDefeat(data: ResponseBean<*>?) {
        Logger2.d("SDKTelriBex", "sdkH5Request defeat:${data?.msg}")
    }
}
