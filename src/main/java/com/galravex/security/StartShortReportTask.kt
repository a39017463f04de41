package com.galravex.security

/**
 * A report of the short (1 min) schedule.
 */
internal class StartShortReportTask(roleId: String, roleName: String, serverId: Int) :
    StartPostSceneDataTask(roleId, roleName, serverId)
