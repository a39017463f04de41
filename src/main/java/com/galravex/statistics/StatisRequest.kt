package com.galravex.statistics

import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.HttpConstant

/**
 * A request to the statistics service, signed with the statistics app's own id and key.
 */
internal class StatisRequest(
    private val path: String,
    private val appId: String,
    private val appKey: String
) : AbsBaseRequest() {

    override fun getUrl(): String = HttpConstant.STATIS_HOST + path

    override fun getAppId(): String = appId

    override fun getSignKey(): String = appKey

    companion object {
        const val INIT_PATH = "/statis/api/sdk/init"
        const val EVENT_PATH = "/statis/api/sdk/event"
    }
}
