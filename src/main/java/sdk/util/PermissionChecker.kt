/*
 * Asks the Context whether the current process, identified by its own pid and uid, holds one named
 * permission.
 */
package sdk.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

object PermissionChecker {

    /** 本进程是否已获得该权限 */
    @JvmStatic
    fun isHasPermissions(context: Context, permission: String): Boolean {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) ==
                PackageManager.PERMISSION_GRANTED
    }
}
