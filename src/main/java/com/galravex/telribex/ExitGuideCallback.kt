/*
 * Fetches the exit-guide setting while racing a timeout posted on SDKTelriBexManager.mainHandler.
 * The AtomicBoolean is shared with that timeout, so whichever side sets it first answers the
 * CloudExitGuideCallback and the others do nothing. The winning response also removes the pending
 * timeout.
 */
package com.galravex.telribex

import com.galravex.telribex.base.network.AbsBaseRequest
import com.galravex.telribex.bean.ExitGuideBean
import com.galravex.telribex.callback.CloudExitGuideCallback
import com.galravex.lib.network.net.bean.ResponseBean
import sdk.common.SdkState
import java.util.concurrent.atomic.AtomicBoolean

internal class ExitGuideCallback(
    val isHandled: AtomicBoolean,
    val timeoutRunnable: Runnable,
    val callback: CloudExitGuideCallback
): AbsBaseRequest.CallBack<ResponseBean<ExitGuideBean>?>() {
    override fun onRequestDefeat(data: ResponseBean<*>?) {
        if (isHandled.compareAndSet(false, true)) {
            SDKTelriBexManager.mainHandler.removeCallbacks(timeoutRunnable)
            callback.isShowPop(false)
        }
    }

    override fun onRequestSuccess(data: ResponseBean<ExitGuideBean>?) {
        if (isHandled.compareAndSet(false, true)) {
            SDKTelriBexManager.mainHandler.removeCallbacks(timeoutRunnable)
            val exitGuideBean = data?.data
            // Stored even when null, which replaces any earlier setting.
            SdkState.exitGuideBean = exitGuideBean
            // The popup is allowed only when isOpen is 1 and canShowExitPop agrees; a null bean or
            // any other value answers false.
            if (exitGuideBean?.isOpen == 1) {
                if (SDKTelriBexManager.canShowExitPop()) {
                    callback.isShowPop(true)
                } else {
                    callback.isShowPop(false)
                }
            } else {
                callback.isShowPop(false)
            }
        }
    }
}
