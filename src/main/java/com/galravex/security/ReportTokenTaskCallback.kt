package com.galravex.security

import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean

/**
 * The answer to a timed report. SUCCESS_COUNT answers in a row in short mode switch to the long
 * period; MAX_ERROR_COUNT_REPORT failures in a row in long mode switch back to the short one.
 */
internal class ReportTokenTaskCallback(
    private val roleId: String,
    private val roleName: String,
    private val serverId: Int
) : AbsBaseRequest.CallBack<ResponseBean<Int?>?>() {

    override fun onRequestSuccess(data: ResponseBean<Int?>?) {
        SDKSecurityManager.YiDun_Error_Count = 0
        onRiskAnswer(data)
        if (!SDKSecurityManager.currentReportLong && SDKSecurityManager.reportTimer != null) {
            SDKSecurityManager.SHORT_REPORT_SUCCESS_COUNT++
            if (SDKSecurityManager.SHORT_REPORT_SUCCESS_COUNT >= SDKSecurityManager.SUCCESS_COUNT) {
                SDKSecurityManager.startLongReport(roleId, roleName, serverId)
            }
        }
    }

    override fun onRequestDefeat(data: ResponseBean<*>?) {
        onReportDefeat(data)
        SDKSecurityManager.SHORT_REPORT_SUCCESS_COUNT = 0
        SDKSecurityManager.YiDun_Error_Count++
        if (SDKSecurityManager.currentReportLong && SDKSecurityManager.reportTimer != null &&
            SDKSecurityManager.YiDun_Error_Count >= SDKSecurityManager.MAX_ERROR_COUNT_REPORT
        ) {
            SDKSecurityManager.YiDun_Error_Count = 0
            SDKSecurityManager.startShortReport(roleId, roleName, serverId)
        }
    }
}
