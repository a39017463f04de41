/*
 * Sorts the builder's permissions into granted and pending. If none are pending, the step
 * finishes. Otherwise it either hands the pending list to a registered handler or asks the builder
 * to request them.
 */
package sdk.permission

import sdk.util.PermissionChecker

class PermissionCheckStep(permissionBuilder: PermissionBuilder) : PermissionStep(permissionBuilder) {
    override fun checkPendingPermissions() {
        val pendingPermission: ArrayList<String> = arrayListOf()
        builder.permissions.forEach {
            if (PermissionChecker.isHasPermissions(builder.context, it)) {
                builder.grantedPermissions.add(it)
            } else {
                pendingPermission.add(it)
            }
        }
        if (pendingPermission.isEmpty()) {
            finish()
            return
        }
        // The flag is cleared before the handler runs, so the handler path is taken at most once
        // and later checks go to builder.request.
        if (builder.isPendingRequest) {
            builder.handler?.also { handler ->
                builder.isPendingRequest = false
                builder.pendingPermissions.addAll(pendingPermission)
                handler.onRequest(builder.requestCode, pendingPermission, true)
                return
            }
        }
        builder.request(builder.permissions, this)
    }

    override fun requestPermissions(permissions: List<String>) {
        // Merges the already granted permissions with the given ones. For example, granted {A}
        // plus [B] requests {A, B}.
        val pendingPermissions = HashSet(builder.grantedPermissions)
        pendingPermissions.addAll(permissions)
        if (pendingPermissions.isNotEmpty()) {
            builder.request(pendingPermissions, this)
        } else {
            finish()
        }
    }
}
