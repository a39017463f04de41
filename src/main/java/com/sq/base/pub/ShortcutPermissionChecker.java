/*
 * Vendor-specific probes for whether the app may add home-screen shortcuts, each returning one of
 * the three constants. Xiaomi and Vivo ask AppOps through a reflected hidden call, and Vivo falls
 * back to the manifest permission when AppOps cannot tell. Huawei uses only the manifest
 * permission, and Oppo reads a secure-settings row. Every exception maps to PERMISSION_UNKNOWN,
 * while checkLauncherPermission answers only granted or denied.
 */
package com.sq.base.pub;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 各厂商桌面快捷方式权限检查：0 已授权，1 已拒绝，2 无法判断
 */
public class ShortcutPermissionChecker {
    private static final String TAG = "ShortcutPermission";
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_DENIED = 1;
    public static final int PERMISSION_UNKNOWN = 2;

    /**
     * 系统创建快捷方式的 AppOps 操作码（OP_INSTALL_SHORTCUT）
     */
    private static final int OP_INSTALL_SHORTCUT = 10017;

    public static int checkHuawei(Context context) {
        return checkLauncherPermission(context);
    }

    public static int checkXiaomi(Context context) {
        return checkOp(context, OP_INSTALL_SHORTCUT);
    }

    public static int checkVivo(Context context) {
        // The fallback runs only on unknown, so an explicit AppOps deny is kept even when the
        // manifest permission is granted.
        int result = checkOp(context, OP_INSTALL_SHORTCUT);
        return result == PERMISSION_UNKNOWN ? checkLauncherPermission(context) : result;
    }

    /**
     * Oppo 把每个包的开关存在 launcher_shortcut_permission_settings 里，形如 "pkg, 1"
     */
    public static int checkOppo(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Uri.parse("content://settings/secure/launcher_shortcut_permission_settings"),
                    null, null, null, null);
            // A null cursor or an empty result means the setting cannot be read, reported as
            // unknown.
            if (cursor == null || !cursor.moveToFirst()) {
                return PERMISSION_UNKNOWN;
            }
            // getColumnIndex gives -1 when there is no value column, and the getString that
            // follows throws; the catch turns that into unknown.
            String value = cursor.getString(cursor.getColumnIndex("value"));
            String pkg = context.getPackageName();
            // The package must appear in the value at all before its flag is looked at.
            if (value == null || !value.contains(pkg)) {
                return PERMISSION_UNKNOWN;
            }
            // These are plain substring tests: with value "com.a.b, 1", package com.a.b matches ",
            // 1" and is reported as granted.
            if (value.contains(pkg + ", 1")) {
                return PERMISSION_GRANTED;
            }
            return value.contains(pkg + ", 0") ? PERMISSION_DENIED : PERMISSION_UNKNOWN;
        } catch (Exception e) {
            Log.w(TAG, "checkOppo error " + e.getMessage());
            return PERMISSION_UNKNOWN;
        } finally {
            // The cursor is closed on every path, including the early returns inside try.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static int checkLauncherPermission(Context context) {
        int result = context.getPackageManager().checkPermission(
                "com.android.launcher.permission.INSTALL_SHORTCUT", context.getPackageName());
        // Any result other than PackageManager.PERMISSION_GRANTED is reported as denied.
        return result == PackageManager.PERMISSION_GRANTED ? PERMISSION_GRANTED : PERMISSION_DENIED;
    }

    /**
     * AppOpsManager.checkOpNoThrow(int, int, String) 是隐藏接口，只能反射调用
     */
    public static int checkOp(Context context, int op) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Looked up on each call; if this system lacks the method, NoSuchMethodException drops
            // to unknown.
            Method method = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            // Checks the app's own uid and package; the cast unboxes the Integer returned by
            // invoke.
            int mode = (int) method.invoke(manager, op, context.getApplicationInfo().uid, context.getPackageName());
            Log.d(TAG, "checkOp " + op + " mode " + mode);
            if (mode == AppOpsManager.MODE_ALLOWED) {
                return PERMISSION_GRANTED;
            }
            // MODE_IGNORED counts as denied; MODE_ERRORED, MODE_DEFAULT and any other mode are
            // reported as unknown.
            return mode == AppOpsManager.MODE_IGNORED ? PERMISSION_DENIED : PERMISSION_UNKNOWN;
        } catch (Exception e) {
            Log.w(TAG, "checkOp error " + e.getMessage());
            return PERMISSION_UNKNOWN;
        }
    }
}
