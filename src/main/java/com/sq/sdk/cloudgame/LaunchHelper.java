/*
 * Opens the SDK player screen by class name and routes its device-change and token-restart events
 * back to the host. launch packs the start Bundle, method and screenshotDir into an Intent. Before
 * starting, it swaps the Application lifecycle callback for the one in the current StartConfig;
 * the static lifecycleListener holds whichever callback is registered. actionReStartDevice
 * finishes the old screen and calls launch again with method restart.
 */
package com.sq.sdk.cloudgame;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.List;

/**
 * 打开 SDK 的云机界面 com.sq.sdk.cloudgame.ui.CloudPlayerActivity；界面从 Intent 取启动 Bundle，
 * 从 CloudSdk.getStartConfig 取启动参数。
 */
public final class LaunchHelper {
    private static final String TAG = "LaunchHelper";
    /**
     * Resolved by name at run time; if no such activity is declared, startActivity throws and
     * launch returns false.
     */
    private static final String PLAYER_ACTIVITY = "com.sq.sdk.cloudgame.ui.CloudPlayerActivity";

    /**
     * 截图保存目录，init 时设置。
     */
    public static String screenshotDir;
    /**
     * 已注册到 Application 的启动参数生命周期回调，换一份启动参数时替换。
     */
    private static Application.ActivityLifecycleCallbacks lifecycleListener;

    /**
     * @param method start、direct、share 或 restart，界面据此选择启动方式
     * @return 是否已发起启动
     */
    public static boolean launch(Context context, StartConfig config, Bundle bundle, String screenshotDir, String method) {
        // All three are required; a null bundle is rejected before any Intent is built.
        if (context == null || config == null || bundle == null) {
            Log.e(TAG, "launch " + method + " params is null");
            return false;
        }
        try {
            Intent intent = new Intent();
            intent.setClassName(context, PLAYER_ACTIVITY);
            // 非 Activity 的 context 需要新任务栈
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Bundle extras go in first. method and screenshotDir are put afterwards, so they
            // replace keys of the same name from the bundle.
            intent.putExtras(bundle);
            intent.putExtra("method", method);
            intent.putExtra("screenshotDir", screenshotDir);
            // Registered before startActivity so the player's first lifecycle events already reach
            // the host's callback.
            registerLifecycleListener(context, config.getLifecycleListener());
            context.startActivity(intent);
            Log.i(TAG, "launch " + method + " userPhoneId " + config.getUserPhoneId());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "launch " + method + " error " + e.getMessage());
            return false;
        }
    }

    /**
     * 启动参数的生命周期回调注册到 Application，云机界面的生命周期经它通知业务层。
     */
    private static synchronized void registerLifecycleListener(Context context, Application.ActivityLifecycleCallbacks listener) {
        // Passing the same listener again, including null after null, does nothing. Without an
        // Application context nothing changes and the old callback stays.
        if (listener == lifecycleListener || !(context.getApplicationContext() instanceof Application)) {
            return;
        }
        Application application = (Application) context.getApplicationContext();
        // The previous callback is removed so a later start does not leave two host callbacks
        // firing for every activity.
        if (lifecycleListener != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleListener);
        }
        if (listener != null) {
            application.registerActivityLifecycleCallbacks(listener);
        }
        // A null listener is recorded too, so a start without one leaves nothing registered.
        lifecycleListener = listener;
    }

    /**
     * 云机界面内切换到 position 的设备：交给 FloatUIConfig.deviceListItemSwitchListener，
     * 未设置时交给 StartConfig 的 CallBackListener，由业务层以新设备重新 start。
     */
    public static void actionChangeDevice(Context context, StartConfig config, int position, View.OnClickListener menuClickListener) {
        if (config == null) {
            return;
        }
        List<String> deviceNames = config.getDeviceNameList();
        // A missing list or an out-of-range index gives an empty name, but the raw position is
        // still passed on; position 5 with three names sends (5, "").
        String deviceName = deviceNames != null && position >= 0 && position < deviceNames.size()
                ? deviceNames.get(position) : "";
        Log.i(TAG, "actionChangeDevice " + position + ", " + deviceName);
        FloatUIConfig floatUIConfig = config.getFloatUIConfig();
        // The float UI listener wins, and the StartConfig callback is used only when it is unset.
        // With neither, the change is only logged.
        if (floatUIConfig != null && floatUIConfig.deviceListItemSwitchListener != null) {
            floatUIConfig.deviceListItemSwitchListener.switchDevice(position, deviceName);
        } else if (config.getCallBackListener() != null) {
            config.getCallBackListener().onDeviceChange(position, deviceName);
        }
    }

    /**
     * token 失效（5021002）且开启自动刷新时：先通知业务层（可在回调中 updateTokenAndSecret），
     * 再关闭当前云机界面，以原启动 Bundle 和当前 token 重新打开。
     */
    public static void actionReStartDevice(Activity activity, StartConfig config, Activity player) {
        if (activity == null || config == null) {
            return;
        }
        if (config.getListener() != null) {
            // Sent before the relaunch so the host can update its token in the callback. 5021002
            // sits inside the result message, while the callback code stays 200.
            config.getListener().onMessage(200, Utils.buildResult("onRestartDevice", 5021002, "token invalid, restart device", null));
        }
        Bundle bundle = new Bundle();
        // The old screen's extras are copied so the relaunch keeps the original start parameters;
        // without a player, the Bundle holds only the token.
        if (player != null && player.getIntent() != null && player.getIntent().getExtras() != null) {
            bundle.putAll(player.getIntent().getExtras());
        }
        // Read after the host was notified, and written over the old token and key copied from the
        // extras.
        bundle.putString("accessToken", config.getuToken());
        bundle.putString("secretKey", config.getuKey());
        // The old player is finished before launch is called for the new one.
        if (player != null) {
            player.finish();
        }
        // Uses the stored screenshotDir, which stays null if init never set it.
        launch(activity, config, bundle, screenshotDir, "restart");
    }
}
