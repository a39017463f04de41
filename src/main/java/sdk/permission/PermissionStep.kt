/*
 * Subclasses check and request the permissions; finish hands control back to the builder, which
 * clears its step and reports.
 */
package sdk.permission

/**
 * 权限申请的一步：先检查待申请的权限，再申请；结束时把结果交给 builder。
 */
abstract class PermissionStep(val builder: PermissionBuilder) {

    abstract fun checkPendingPermissions()

    abstract fun requestPermissions(permissions: List<String>)

    fun finish() {
        builder.onStepFinished()
    }
}
