/*
 * Receives error-code types after a cloud game failure, caches them and picks which failure popup
 * to show. SDKTelriBexManager.errorCodeRequest marks a pending popup, and each path clears it so
 * the popup appears at most once per request.
 */
package com.galravex.telribex

import com.galravex.telribex.base.network.AbsBaseRequest
import com.galravex.telribex.bean.ErrorCodeWrap
import com.galravex.lib.network.net.bean.ResponseBean
import sdk.common.SdkState

class DiversionInfoCallback : AbsBaseRequest.CallBack<ResponseBean<ErrorCodeWrap>?>() {
    override fun onRequestDefeat(data: ResponseBean<*>?) {
        if (SDKTelriBexManager.errorCodeRequest) {
            SDKTelriBexManager.errorCodeRequest = false
            SDKTelriBexManager.showCloudGameFailedPop(SDKTelriBexManager.message)
        }
    }

    override fun onRequestSuccess(data: ResponseBean<ErrorCodeWrap>?) {
        // Counts successes before the branch, so the first two successes (count 1 and 2) open the
        // error-code popup and the third (count 3) falls to the generic one.
        SDKTelriBexManager.errorCodeRequestCount++
        data?.data?.typeList?.let {
            SdkState.errorCodes = it
        }

        if (SDKTelriBexManager.errorCodeRequestCount <= 2) {
            if (SDKTelriBexManager.errorCodeRequest) {
                SDKTelriBexManager.errorCodeRequest = false
                SDKTelriBexManager.showErrorCodePop()
            }
        } else if (SDKTelriBexManager.errorCodeRequest) {
            // From the third success on, the generic popup shows only while a request is pending.
            SDKTelriBexManager.errorCodeRequest = false
            SDKTelriBexManager.showCloudGameFailedPop(SDKTelriBexManager.message)
        }
    }
}
