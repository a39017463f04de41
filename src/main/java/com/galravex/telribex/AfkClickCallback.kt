/*
 * Handles the server's reply to the idle-mode button, using the Boolean payload to pick between
 * two paths. True opens a web popup at the device console guide's open-app URL, reusing one
 * CloudGameAfkWebPop held on SDKTelriBexManager. False reports a bind-phone event, shows the
 * bind-phone float window and stops the cloud session. Both paths depend on
 * SdkState.deviceConsoleGuide already being loaded, and they do nothing if its needed URL is
 * empty. On failure, only the server message is shown.
 */
package com.galravex.telribex

import android.app.Activity
import android.text.TextUtils
import com.sq.sdk.cloudgame.CloudSdk
import com.galravex.telribex.base.network.AbsBaseRequest
import com.galravex.telribex.view.CloudGameAfkWebPop
import com.galravex.telribex.view.TelriBexFloatPopup
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.util.GMToastUtils
import sdk.common.SdkState

internal class AfkClickCallback : AbsBaseRequest.CallBack<ResponseBean<*>>() {
    override fun onRequestDefeat(data: ResponseBean<*>?) {
        if (data != null) {
            GMToastUtils.showLength(data.msg)
        }
    }

    override fun onRequestSuccess(data: ResponseBean<*>?) {
        if (data == null) return
        // A missing payload ends handling here; otherwise the payload is read as a Boolean.
        val isBan = (data.data ?: return) as Boolean
        if (isBan) {
            val context = SDKTelriBexManager.context
            if (context == null) return
            val deviceConsoleGuideInfo = SdkState.deviceConsoleGuide
            // Without a cached guide or an open-app URL, nothing is shown, and the URL is later
            // passed with a non-null assertion.
            if (deviceConsoleGuideInfo == null || TextUtils.isEmpty(deviceConsoleGuideInfo.openAppPageUrl))
                return
            // One popup instance is kept on SDKTelriBexManager and reused. An existing one is
            // dismissed first so it is not shown twice. context must be an Activity or the cast
            // throws.
            if (SDKTelriBexManager.mCloudGameAfkWebPop == null)
                SDKTelriBexManager.mCloudGameAfkWebPop = CloudGameAfkWebPop(context as Activity)
            else if (SDKTelriBexManager.mCloudGameAfkWebPop != null)
                SDKTelriBexManager.mCloudGameAfkWebPop!!.dismissPopWindow()

            if (SDKTelriBexManager.mCloudGameAfkWebPop != null)
                SDKTelriBexManager.mCloudGameAfkWebPop!!.showPopWindow(context as Activity, deviceConsoleGuideInfo.openAppPageUrl!!)
        } else {
            //未绑定手机号用户
            val map = hashMapOf<String, Any>(
                "page_name" to "绑定手机号页面",
                "is_bind_phone_number" to "否",
                "page_source" to "云手机控制台"
            )
            // The event is reported before the activity and URL checks, so it is sent even when no
            // window follows.
            SDKTelriBexManager.telriBexEventDataReport(map, "c_enter_bind_phone_number_page")
            val activity = SdkState.activity
            if (activity == null)
                return
            else {
                val deviceConsoleGuideInfo = SdkState.deviceConsoleGuide
                if (deviceConsoleGuideInfo == null || TextUtils.isEmpty(
                        deviceConsoleGuideInfo.bindPhonePageUrl
                    )
                )
                    return
                // The flag is set before the window opens and the cloud session is stopped.
                SdkState.showingBindPhoneGuide = true
                TelriBexFloatPopup.getInstance(activity)!!.showUserTelriBexWindowNew()
                SDKTelriBexManager.context?.let {
                    CloudSdk.getInstance().stop(it)
                }
            }
        }
    }

}
