/*
 * Routes the enter-game report answer to the shared handlers, where data 1 opens the kick dialog
 * and a failed code 400 resends SDK data.
 */
package com.galravex.security

import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean

/**
 * The answer to the enter-game data report.
 */
internal class YiDunDataReportCallback : AbsBaseRequest.CallBack<ResponseBean<Int?>?>() {
    override fun onRequestSuccess(data: ResponseBean<Int?>?) {
        onRiskAnswer(data)
    }

    override fun onRequestDefeat(data: ResponseBean<*>?) {
        onReportDefeat(data)
    }
}
