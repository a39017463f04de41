package com.galravex.telribex

import android.view.View
import android.widget.PopupWindow
import com.sq.sdk.cloudgame.FloatUIConfig
import sdk.common.Logger2
import sdk.common.SdkState

class FloatUiEventListener : FloatUIConfig.FloatUIEventListener {
    //回调自定义的菜单按钮值
    override fun notifyMenuValueInDefault(menuValue: String?) {
        Logger2.d("SDKTelriBex", "notifyMenuValueInDefault:$menuValue")
        // With the guide cached, the console opens at once. Otherwise the flag is set before the
        // request, so AfkInfoCallback opens the console when the response arrives.
        if (SdkState.deviceConsoleGuide != null) {
            SDKTelriBexManager.setDeviceConsole()
        } else {
            SDKTelriBexManager.deviceConsoleRequest = true
            SDKTelriBexManager.getSdkAFKInfo()
        }
    }

    override fun clickedView(view: View?) {
    }

    override fun showPopupWindow(popWindow: PopupWindow?, view: View?) {
        Logger2.d("SDKTelriBex", "popWindow:$popWindow")
    }
}
