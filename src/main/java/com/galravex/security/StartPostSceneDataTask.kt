package com.galravex.security

import java.util.TimerTask

/**
 * One timed anti-cheat report for the role.
 */
internal open class StartPostSceneDataTask(
    private val roleId: String,
    private val roleName: String,
    private val serverId: Int
) : TimerTask() {
    override fun run() {
        SDKSecurityManager.reportTask(roleId, roleName, serverId)
    }
}
