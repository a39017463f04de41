/*
 * Collects role fields into an insertion-ordered map, which StatisManager merges with extras to
 * form a role event's properties.
 */
package com.galravex.statistics.bean

/**
 * The role fields of a role event (create, enter game, role task).
 */
class RoleStatisBean {
    var role_id: String? = null
    var role_name: String? = null
    var role_level: String? = null
    var server_id: String? = null
    var server_name: String? = null
    var job_id: String? = null
    var job_name: String? = null
    var main_servid: String? = null
    var main_server_name: String? = null
    var task_id: String? = null
    var task_name: String? = null

    /**
     * The nine role fields are always present, null ones included. task_id and task_name are added
     * only when set, e.g. a bean with only task_id "7" gives ten keys.
     */
    internal fun toMap(): MutableMap<String, Any?> = linkedMapOf<String, Any?>(
        "role_id" to role_id,
        "role_name" to role_name,
        "role_level" to role_level,
        "server_id" to server_id,
        "server_name" to server_name,
        "job_id" to job_id,
        "job_name" to job_name,
        "main_servid" to main_servid,
        "main_server_name" to main_server_name
    ).also {
        if (task_id != null) it["task_id"] = task_id
        if (task_name != null) it["task_name"] = task_name
    }
}
