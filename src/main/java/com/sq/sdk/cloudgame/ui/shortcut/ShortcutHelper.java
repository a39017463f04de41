/*
 * Creates a home-screen shortcut that reopens an activity in this app's package with a user's
 * cached extras, checking the launcher permission first when the caller has not already confirmed
 * it. createShortcutWithPermission does all the work, and both createShortcut overloads only
 * forward to it; the short overload passes a null listener. When creation is attempted, a listener
 * gets onCreateShortcut with the outcome. When permission is missing, a listener gets
 * onPermissionResult(2); with no listener and an Activity context, a denial task is posted to the
 * UI thread. checkIsShortcutLaunch reads back the flag that the shortcut intent carries.
 */
package com.sq.sdk.cloudgame.ui.shortcut;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.zallevan.client.utils.SpUtils;
import com.sq.sdk.cloudgame.Log;
import com.galravex.telribex.R;

public class ShortcutHelper {

    /**
     * 创建桌面快捷方式；未声明已有权限时先按厂商检查快捷方式权限
     */
    public final void createShortcutWithPermission(final Context context, String targetActivityName, String userPhoneId, String pkgName,
                       String shortcutName, String shortcutIconPath, boolean isHasPermission,
                                              IShortcutPermissionListener listener) {

        Log.d("ShortcutHelper", "---- createShortcut ---- " + pkgName
                + ", targetActivityName " + targetActivityName + ", userPhoneId " + userPhoneId
                + ", isHasPermission " + isHasPermission);

        // 0 表示已授权，其余（含 2）视为未授权
        int permission;
        // The check runs only when the caller has not declared permission. The manufacturer string
        // is matched with contains in order, so the first matching branch wins. Two vendors are
        // treated as granted with no check, and any unmatched vendor is treated as not granted.
        if (!isHasPermission) {
            String manufacturer = ShortcutPermission.MANUFACTURER;
            Log.d("ShortcutPermission", "manufacturer = " + manufacturer + ", api level= " + Build.VERSION.SDK_INT);
            try {
                if (manufacturer.contains("huawei")) {
                    permission = com.sq.base.pub.ShortcutPermissionChecker.checkHuawei(context);
                } else if (manufacturer.contains("xiaomi")) {
                    permission = com.sq.base.pub.ShortcutPermissionChecker.checkXiaomi(context);
                } else if (manufacturer.contains("oppo")) {
                    permission = com.sq.base.pub.ShortcutPermissionChecker.checkOppo(context);
                } else if (manufacturer.contains("vivo")) {
                    permission = com.sq.base.pub.ShortcutPermissionChecker.checkVivo(context);
                } else if (manufacturer.contains("samsung")) {
                    permission = com.sq.base.pub.ShortcutPermissionChecker.PERMISSION_GRANTED;
                } else if (manufacturer.contains("meizu")) {
                    permission = com.sq.base.pub.ShortcutPermissionChecker.PERMISSION_GRANTED;
                }else {
                    // 其他厂商无法判断，按未授权处理
                    permission = com.sq.base.pub.ShortcutPermissionChecker.PERMISSION_UNKNOWN;
                }

            } catch (Exception e) {
                e.printStackTrace();
                permission = com.sq.base.pub.ShortcutPermissionChecker.PERMISSION_UNKNOWN;
            }
            Log.d("ShortcutPermission", "check shortcut permission result  == " + permission);
            // Only an exact PERMISSION_GRANTED counts. The parameter is overwritten so that the
            // branch below uses the checked result.
            isHasPermission = permission == com.sq.base.pub.ShortcutPermissionChecker.PERMISSION_GRANTED;
        }

        Log.d("ShortcutHelper", "---- createShortcut ---- isGoCreateShortcut " + isHasPermission);
        boolean isCreateShortcutSuc = false;
        if (isHasPermission) {//有创建快捷方式的权限
            try {
                // A null or empty name falls back to ShortcutTargetActivity. The component always
                // uses context.getPackageName(), so the target must be in the caller's own
                // package.
                String targetActivityClzzName = TextUtils.isEmpty(targetActivityName) ? ShortcutTargetActivity.class.getName() : targetActivityName;

                Intent shortcutIntent = new Intent();
                ComponentName componentName = new ComponentName(context.getPackageName(), targetActivityClzzName);
                shortcutIntent.setComponent(componentName);
                // NEW_TASK lets the launcher start the activity in its own task, and
                // EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                );
                // The cached bundle is added first, so the three explicit extras below replace any
                // cached keys with the same names.
                shortcutIntent.putExtras(SpUtils.getCacheBundle(userPhoneId));
                shortcutIntent.putExtra("pkgName", pkgName);
                shortcutIntent.putExtra("userPhoneId", userPhoneId);
                shortcutIntent.putExtra("shortcutLaunchApp", true);

                Intent shortcutCreateIntent = new Intent();
                shortcutCreateIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                // The Icon class needs API 23, so below that the legacy broadcast carries no icon.
                // If the path is empty or decodeFile returns null, the bundled mipmap is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Icon shortcutIcon = null;
                    if (TextUtils.isEmpty(shortcutIconPath)) {
                        shortcutIcon = Icon.createWithResource(context, R.mipmap.unisdk_hook_signal_btn_nice);
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(shortcutIconPath);
                        if (bitmap != null) {
                            shortcutIcon = Icon.createWithBitmap(bitmap);
                        } else {
                            shortcutIcon = Icon.createWithResource(context, R.mipmap.unisdk_hook_signal_btn_nice);
                        }
                    }
                    shortcutCreateIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, shortcutIcon);
                }

                // An empty name becomes the literal "shortcut"; the pin label below uses the same
                // fallback.
                shortcutCreateIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, TextUtils.isEmpty(shortcutName) ? "shortcut" : shortcutName);
                shortcutCreateIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);


                // From API 25 only the pin request is used. If the launcher does not support
                // pinning, nothing is requested and no broadcast is sent, and the result stays
                // false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                        // A pinned shortcut's intent must have an action, so ACTION_VIEW is set
                        // here. This changes the same intent object that shortcutCreateIntent
                        // holds, but that broadcast is not sent on this path.
                        shortcutIntent.setAction(Intent.ACTION_VIEW);
                        Bitmap pinIconBitmap = BitmapFactory.decodeFile(shortcutIconPath);
                        // pkgName is used as the shortcut id, so repeated requests for the same
                        // package use the same id.
                        ShortcutInfoCompat pinShortcutInfo = new ShortcutInfoCompat.Builder(context, pkgName)
                                .setIntent(shortcutIntent)
                                .setShortLabel(TextUtils.isEmpty(shortcutName) ? "shortcut" : shortcutName)
                                .setIcon(pinIconBitmap != null ? IconCompat.createWithBitmap(pinIconBitmap)
                                        : IconCompat.createWithResource(context, R.mipmap.unisdk_hook_signal_btn_nice))
                                .build();

                        // The launcher fires this result intent as a broadcast through the
                        // immutable PendingIntent, which uses a fixed request code.
                        Intent pinnedShortcutCallbackIntent =
                                ShortcutManagerCompat.createShortcutResultIntent(context, pinShortcutInfo);

                        PendingIntent successCallback = PendingIntent.getBroadcast(context, 0xff00, pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);

                        // The returned value says whether the pin request was accepted, not
                        // whether the user actually placed the shortcut.
                        isCreateShortcutSuc = ShortcutManagerCompat.requestPinShortcut(context, pinShortcutInfo, successCallback.getIntentSender());
                    }
                } else {
                    // Below API 25 the legacy broadcast is sent, and success is assumed without
                    // any confirmation.
                    context.sendBroadcast(shortcutCreateIntent);
                    isCreateShortcutSuc = true;
                }
            } catch (Exception e) {
                // After an exception the result stays false, and the listener is still told false.
                e.printStackTrace();
            }

            if (listener != null) {
                listener.onCreateShortcut(isCreateShortcutSuc);
            }

        } else {//无创建快捷方式的权限

            Log.d("ShortcutHelper", "---- createShortcut ---- PERMISSION_DENIED " + 2);
            if (listener != null) {
                // 2 is the denied code passed to the listener.
                listener.onPermissionResult(2);
            } else {
                // With no listener and a context that is not an Activity, denial produces no
                // visible response.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new ShortcutPermissionDeniedTask(this, context));
                }
            }

        }
    }

    /**
     * 快捷方式 启动app的检查
     */
    public boolean checkIsShortcutLaunch(Bundle bundle) {
        // Returns false for a null bundle or a missing key; otherwise it returns the stored
        // boolean.
        if (bundle != null && bundle.containsKey("shortcutLaunchApp")) {
            boolean isShortcutLaunch = bundle.getBoolean("shortcutLaunchApp");
            Log.d("ShortcutHelper", "------ checkOnShortcutLaunch ----- isShortcut " + isShortcutLaunch);
            return isShortcutLaunch;
        }
        return false;
    }

    /**
     * The holder class is initialised on first access, so the single instance is created lazily
     * and safely through class loading.
     */
    public static ShortcutHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    //单例持有者
    public static final class InstanceHolder {
        public static final ShortcutHelper INSTANCE = new ShortcutHelper();
    }

    /**
     * 创建快捷方式
     */
    public void createShortcut(final Context context, String targetActivityName, String userPhoneId, String pkgName,
                                               String shortcutName, String shortcutIconPath, boolean isHasPermission) {
        createShortcutWithPermission(context, targetActivityName, userPhoneId, pkgName, shortcutName,
                shortcutIconPath, isHasPermission, null);
    }

    public void createShortcut(final Context context, String targetActivityName, String userPhoneId, String pkgName,
                                               String shortcutName, String shortcutIconPath, boolean isHasPermission,
                                               IShortcutPermissionListener listener) {
        createShortcutWithPermission(context, targetActivityName, userPhoneId, pkgName, shortcutName,
                shortcutIconPath, isHasPermission, listener);
    }


    public void skipToPermissionSetting(Activity activity) {
        // From API 23 this opens this package's app-details settings screen in a new task; older
        // versions only show a short toast from a string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("ShortcutHelper", "---- createShortcut ---- PERMISSION_DENIED go setting permission ");
            //调往系统应用信息界面修改权限
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity,activity.getString(R.string.unisdk_dialog_msg_manual_shortcut_permission),Toast.LENGTH_SHORT).show();
        }
    }
}
