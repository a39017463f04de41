/*
 * Receives events from the cloud player's floating console. Menu clicks open the device console,
 * either right away or after fetching its guide. Button clicks are routed by view id to restart,
 * return, copy, exit and idle-mode actions on SDKTelriBexManager.
 */
package com.galravex.telribex

import android.view.View
import android.widget.PopupWindow
import com.sq.sdk.cloudgame.CloudSdk
import com.sq.sdk.cloudgame.FloatUIConfig
import com.sq.sdk.cloudgame.ui.CloudPlayerActivity
import sdk.common.ClipboardUtil
import sdk.common.Logger2
import sdk.common.SdkState

class FloatUiEventListener : FloatUIConfig.FloatUIEventListener {
    //回调自定义的菜单按钮值
    override fun notifyMenuValueInDefault(menuValue: String?) {
        Logger2.d("SDKTelriBex", "notifyMenuValueInDefault:$menuValue")
        // With no cached guide, the pending flag and fetch let AfkInfoCallback open the console
        // once the data arrives.
        if (SdkState.deviceConsoleGuide != null) {
            SDKTelriBexManager.setDeviceConsole()
        } else {
            SDKTelriBexManager.deviceConsoleRequest = true
            SDKTelriBexManager.getSdkAFKInfo()
        }
    }

    // 控制台自定义按钮：重启、返回游戏、复制设备id、退出云机、高端挂机
    override fun clickedView(view: View?) {
        // A null view or context ends handling, and ids not listed below are ignored.
        val context = view?.context ?: return
        when (view.id) {
            R.id.restartLayout -> {
                SDKTelriBexManager.telriBexConsoleBtnReport("重启")
                // Restarts the phone in currentUserPhoneId, the same id the copy button places on
                // the clipboard.
                SDKTelriBexManager.restartDevice(SDKTelriBexManager.currentUserPhoneId)
            }
            R.id.backGameLayout -> {
                SDKTelriBexManager.telriBexBackReport("返回游戏")
                SDKTelriBexManager.closeSDK()
            }
            R.id.cpCopyIc -> {
                ClipboardUtil.copyToClipboard(SDKTelriBexManager.currentUserPhoneId, context)
            }
            R.id.sq_cloudplay_ctrl_panel_btn_exit -> {
                SDKTelriBexManager.telriBexBackReport("退出云机")
                // The safe cast passes null when the context is not a CloudPlayerActivity.
                CloudSdk.getInstance().stop(SDKTelriBexManager.context as? CloudPlayerActivity)
            }
            R.id.ll_afk -> {
                // The server answer is handled by AfkClickCallback.
                SDKTelriBexManager.afkClick()
            }
        }
    }

    override fun showPopupWindow(popWindow: PopupWindow?, view: View?) {
        // Only logs; no popup is changed here.
        Logger2.d("SDKTelriBex", "popWindow:$popWindow")
    }
}
