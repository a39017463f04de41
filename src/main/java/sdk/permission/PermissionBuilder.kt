/*
 * Tracks one permission request under a single request code. request passes the permissions to the
 * Activity and keeps the step. onRequestPermissionsResult records the grants and finishes that
 * step, and the step's finish calls back onStepFinished, which reports to the handler. When the
 * context is not an Activity, or the API level is below 23, no dialog is shown and the step
 * finishes at once.
 */
package sdk.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * 一次权限申请：要申请的权限、已授予与待申请的权限、申请码与回调。
 * 系统的申请结果由 Activity.onRequestPermissionsResult 转给 onRequestPermissionsResult。
 */
class PermissionBuilder(
    val context: Context,
    val permissions: List<String>,
    val requestCode: Int,
    var handler: Handler? = null
) {
    val grantedPermissions = LinkedHashSet<String>()
    val pendingPermissions = LinkedHashSet<String>()
    /** 为 true 时，先把待申请的权限交给 handler.onRequest（例如先向用户说明），由它再调用 requestPermissions */
    var isPendingRequest = false
    private var currentStep: PermissionStep? = null

    interface Handler {
        fun onRequest(requestCode: Int, permissions: List<String>, pending: Boolean)
        fun onResult(requestCode: Int, granted: List<String>, denied: List<String>)
    }

    fun request(permissions: Collection<String>, step: PermissionStep) {
        val activity = context as? Activity
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            step.finish()
            return
        }
        currentStep = step
        activity.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results that carry another code are ignored, and the current step stays unfinished.
        if (requestCode != this.requestCode) return
        permissions.forEachIndexed { i, permission ->
            if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission)
                pendingPermissions.remove(permission)
            }
        }
        currentStep?.finish()
    }

    internal fun onStepFinished() {
        currentStep = null
        // Denied is every entry of permissions that was not granted, whether or not it was part of
        // this request.
        handler?.onResult(requestCode, grantedPermissions.toList(), permissions.filter { it !in grantedPermissions })
    }
}
