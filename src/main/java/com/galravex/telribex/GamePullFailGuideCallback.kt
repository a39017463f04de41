/*
 * Asks whether a failed game pull should show the configured failure guide, given the error code.
 * The answer is cached in SdkState.showFailGuide, which selects between the configuration popup
 * and the generic failure popup.
 */
package com.galravex.telribex

import com.galravex.telribex.base.network.AbsBaseRequest
import com.galravex.telribex.bean.ShowSdkFailGuideBean
import com.galravex.lib.network.net.bean.ResponseBean
import sdk.common.SdkState

internal class GamePullFailGuideCallback(private val errorCode: Int): AbsBaseRequest.CallBack<ResponseBean<ShowSdkFailGuideBean>?>() {
    override fun onRequestDefeat(data: ResponseBean<*>?) {
        SDKTelriBexManager.showCloudGameFailedPop(SDKTelriBexManager.message)
    }

    override fun onRequestSuccess(data: ResponseBean<ShowSdkFailGuideBean>?) {
        data?.data?.let {
            SdkState.showFailGuide = it
        }

        // Reads the cached value, so a null payload reuses an earlier answer, and with none cached
        // no popup is shown.
        SdkState.showFailGuide?.let {
            if (it.showSdkFailGuide) {
                // The flag is set before the configuration popup opens for this error code.
                SDKTelriBexManager.showFailedConfigurationWebPop = true
                SDKTelriBexManager.showCloudGameFailedConfigurationPop(errorCode)
            } else {
                SDKTelriBexManager.showCloudGameFailedPop(SDKTelriBexManager.message)
            }
        }

    }
}
