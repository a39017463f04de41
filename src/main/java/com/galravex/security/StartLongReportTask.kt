package com.galravex.security

/**
 * A report of the long (10 min) schedule.
 */
internal class StartLongReportTask(roleId: String, roleName: String, serverId: Int) :
    StartPostSceneDataTask(roleId, roleName, serverId)
