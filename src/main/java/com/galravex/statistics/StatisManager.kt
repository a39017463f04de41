/*
 * Checks SDKConfigure.inited and then builds one StatisRequest per event, signed with
 * SDKConfigure's app key. The user id comes from a map keyed by app id and filled by setUserId.
 * The role helpers merge a RoleStatisBean with extras, and the merged params are sent as a single
 * Gson JSON string under "properties". Nothing is queued or retried, and both callbacks only log.
 */
package com.galravex.statistics

import android.util.Log
import com.galravex.lib.network.net.AbsBaseRequest
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.statistics.bean.RoleStatisBean
import com.google.gson.Gson

/**
 * Event reporting to the statistics service. Each event goes out at once with the user id set for
 * its app; events before a successful SDKConfigure.init are dropped.
 */
object StatisManager {
    private const val TAG = "SDKConfigure"
    /**
     * Every read and write locks on the map itself.
     */
    private val userIds = HashMap<String, String>()

    @JvmStatic
    fun setUserId(userId: String, appId: String) {
        synchronized(userIds) { userIds[appId] = userId }
    }

    /**
     * An event of the app set in SDKConfigure.init.
     */
    @JvmStatic
    @JvmOverloads
    fun setOnEvent(eventName: String, params: Map<String, Any?>? = null) {
        // A null params becomes an empty map, so "properties" is sent as "{}".
        setOnEvent(eventName, SDKConfigure.appId, params ?: emptyMap())
    }

    @JvmStatic
    fun setOnEvent(eventName: String, appId: String, params: Map<String, Any?>) {
        if (!SDKConfigure.inited) {
            Log.d(TAG, "statistics not inited, drop $eventName")
            return
        }
        // An app with no setUserId call yet still reports, with an empty user id.
        val userId = synchronized(userIds) { userIds[appId] } ?: ""
        val request = StatisRequest(StatisRequest.EVENT_PATH, appId, SDKConfigure.appKey)
        request.callBack = object : AbsBaseRequest.CallBack<ResponseBean<Any?>?>() {
            override fun onRequestSuccess(data: ResponseBean<Any?>?) {
                Log.d(TAG, "event $eventName reported")
            }

            override fun onRequestDefeat(data: ResponseBean<*>?) {
                Log.d(TAG, "event $eventName failed: ${data?.code} ${data?.msg}")
            }
        }
        request.sendPostRequest(
            mapOf(
                "eventName" to eventName,
                "userId" to userId,
                "channel" to SDKConfigure.channel,
                "eventTime" to System.currentTimeMillis(),
                "properties" to Gson().toJson(params)
            )
        )
    }

    @JvmStatic
    fun setCreateRole(bean: RoleStatisBean, extras: Map<String, Any?>) {
        // Extras are put after the bean fields, so an extra with the same key, e.g. "role_id",
        // replaces the bean's value.
        setOnEvent("create_role", bean.toMap().apply { putAll(extras) })
    }

    @JvmStatic
    fun enterGame(bean: RoleStatisBean, extras: Map<String, Any?>) {
        setOnEvent("enter_game", bean.toMap().apply { putAll(extras) })
    }

    @JvmStatic
    fun setRoleTask(bean: RoleStatisBean, extras: Map<String, Any?>) {
        setOnEvent("role_task", bean.toMap().apply { putAll(extras) })
    }
}
