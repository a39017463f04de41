/*
 * Reuses the user-centre pop and changes only the page it loads, taking the customer-service
 * address from the stored login result.
 */
package com.galravex.telribex.view

import android.app.Activity

import sdk.common.SdkState

/**
 * 客服弹窗（H5），加载登录结果中的客服地址
 */
class UserCustomerPop(activity: Activity) : UserTelriBexPop(activity) {

    override fun getPageUrl(): String? {
        // Null when there is no login result; loadUrl then logs and skips the load.
        return SdkState.loginResult?.h5CustomerUrl
    }
}
