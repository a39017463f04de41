/*
 * Caches the device console guide from the server, then opens the console if a click was waiting
 * on this fetch. FloatUiEventListener sets SDKTelriBexManager.deviceConsoleRequest before asking
 * for this data.
 */
package com.galravex.telribex

import com.galravex.telribex.base.network.AbsBaseRequest
import com.galravex.telribex.bean.DeviceConsoleGuideDataBean
import com.galravex.lib.network.net.bean.ResponseBean
import sdk.common.SdkState

internal class AfkInfoCallback : AbsBaseRequest.CallBack<ResponseBean<DeviceConsoleGuideDataBean>?>() {
    override fun onRequestDefeat(data: ResponseBean<*>?) {
        SDKTelriBexManager.deviceConsoleRequest = false
    }

    override fun onRequestSuccess(data: ResponseBean<DeviceConsoleGuideDataBean>?) {
        data?.data?.let {
            SdkState.deviceConsoleGuide = it
        }
        // This runs even when the payload was null, so setDeviceConsole may use a guide cached
        // earlier.
        if (SDKTelriBexManager.deviceConsoleRequest) {
            SDKTelriBexManager.deviceConsoleRequest = false
            SDKTelriBexManager.setDeviceConsole()
        }
    }
}
