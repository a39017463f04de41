/*
 * Receives the cloud app client's callbacks for the streaming session shown in CloudPlayerActivity
 * and turns each one into UI changes on that host, saved settings, or JSON messages for the
 * embedding app. Many handlers read the current StartConfig from the CloudSdk singleton. When that
 * config and its listener exist, the handler wraps the event as a JSON object with an "action" key
 * and passes it to listener.onMessage, onPayment or onMemberCtrlPermissions; otherwise the event
 * is only logged. Failure, termination, reboot and screenshot-update callbacks call
 * CloudPlayerActivity.cleanupSession. Main-thread UI work goes to ConnectFailureTask or
 * CloudLaunchSuccessTask through runOnUiThread.
 */
package com.sq.sdk.cloudgame.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IPlayerTouchEventListener;
import com.cylara.acsdk.widget.PermissionListener;
import com.sq.base.pub.FetchFileHelper;
import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.Constants;
import com.sq.sdk.cloudgame.FloatUIConfig;
import com.sq.sdk.cloudgame.LaunchHelper;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.SpConst;
import com.sq.sdk.cloudgame.StartConfig;
import com.sq.sdk.cloudgame.Utils;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.sq.sdk.cloudgame.pro.CloudPluginSdk;
import com.sq.sdk.cloudgame.ui.ctrl.AuthCancelListener;
import com.sq.sdk.cloudgame.ui.ctrl.AuthConfirmListener;
import com.sq.sdk.cloudgame.ui.ctrl.TphdControlBar;
import com.sq.sdk.cloudgame.ui.shortcut.ShortcutHelper;
import com.sq.sdk.cloudgame.widget.OrientationWidget;
import com.sq.sdk.cloudgame.widget.OrientationWidgetManager;
import com.galravex.telribex.R;

import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps no state of its own beyond the host reference. Every read and write goes to the host
 * activity's fields, such as controlBar, dialog, orientation and lastBackPressTime.
 */
public class CloudAppCallback implements CloudAppClient.Callback {
    /**
     * Public, so CloudLaunchSuccessTask can reach the activity through the callback it is given.
     */
    public final CloudPlayerActivity host;

    public CloudAppCallback(CloudPlayerActivity host) {
        this.host = host;
    }

    /**
     * Handles a control request carried as JSON with "from" and "to" objects. When the data is
     * non-empty and a control bar exists, it checks that the request is addressed to this user and
     * shows a dialog whose cancel and confirm listeners carry those objects.
     */
    @Override
    public void onAcquireCtrl(String data) {
        Log.i(this.host.TAG, "onAcquireCtrl " + data);
        TphdControlBar bar = this.host.controlBar;
        if (bar != null) {
            Log.i("TphdControlBar", "onMasterProducerAcquireAuth begin ");
            if (!TextUtils.isEmpty(data)) {
                // Any earlier dialog on the bar is dismissed first, even when the new request is
                // then ignored, so a stale request does not stay on screen.
                if (bar.dialog != null) {
                    bar.dialog.dismiss();
                }
                Log.i("TphdControlBar", " to do authUser mIsDisableSdkAuthCtrl " + bar.mIsDisableSdkAuthCtrl);
                // When the bar's mIsDisableSdkAuthCtrl flag is set, nothing beyond the dismissal
                // happens here.
                if (bar.mIsDisableSdkAuthCtrl) {
                    android.util.Log.i("TphdControlBar", "authUser not to do the switch in up layer return. ");
                } else {
                    Log.i("TphdControlBar", " to do authUser ");
                    try {
                        JSONObject request = new JSONObject(data);
                        JSONObject from = request.optJSONObject("from");
                        String token = from.optString("token");
                        String fromUid = from.optString("uid");
                        JSONObject to = request.optJSONObject("to");
                        String toUid = to.optString("uid");
                        // An empty "to" uid counts as addressed to this user, and only a non-empty
                        // uid that differs from currentUser.userId is dropped. Example: to.uid ""
                        // shows the dialog, while to.uid "42" with a current user of "7" only
                        // logs.
                        if (!TextUtils.isEmpty(toUid) && !toUid.equals(bar.currentUser.userId)) {
                            Log.d("TphdControlBar", "onMasterProducerAcquireAuth authUser uid not match " + bar.currentUser.userId + " " + toUid);
                        } else {
                            Log.i("TphdControlBar", "onMasterProducerAcquireAuth authUser ");
                            // The prompt is the auth_user string formatted with the sender's uid.
                            // The confirm listener also receives the sender's token, so it can act
                            // on the request.
                            bar.dialog = new CloudPlayerDialog.Builder(bar.getContext()).icon(R.drawable.unisdk_ic_bell_white).title(HotFixHandler.getString(R.string.unisdk_dialog_tips_title)).content(String.format(HotFixHandler.getString(R.string.unisdk_dialog_auth_user), fromUid)).cancel(HotFixHandler.getString(R.string.unisdk_dialog_auth_not)).confirm(HotFixHandler.getString(R.string.unisdk_dialog_auth)).cancelListener(new AuthCancelListener(bar, from, to)).confirmListener(new AuthConfirmListener(bar, token, from, to)).build();
                            bar.dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Only the "createShortcut" action does any work. It builds a shortcut through ShortcutHelper
     * using pkgName, appName, filename, the target activity class from the SDK config and the
     * host's userPhoneId.
     */
    @Override
    public void onActionMessage(String data) {
        Log.d(this.host.TAG, "onActionMessage   " + data);
        try {
            JSONObject message = new JSONObject(data);
            String action = message.optString("action");
            if ("createShortcut".equals(action)) {
                String appName = message.optString("appName");
                String pkgName = message.optString("pkgName");
                message.optString("appIcon");
                String fileName = message.optString("filename");
                String shortcutTargetClassName = ((CloudSdk) CloudSdk.getInstance()).getSdkConfig().getShortcutTargetClassName();
                ShortcutHelper.getInstance().createShortcut(this.host, shortcutTargetClassName, this.host.userPhoneId, pkgName, appName, fileName, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The report sits after the try block, so the raw data is reported as onCloud2AppMessage
        // for every action, and even when parsing fails.
        this.host.reportEvent("onCloud2AppMessage", 0, data, null);
    }

    /**
     * The toast is shown before the listener check, so the user sees the failure even without a
     * listener. The listener gets code 400 with action onAppInstall, pkgName and message.
     */
    @Override
    public void onApkInstallFailed(String pkgName, String message) {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        Toast.makeText(this.host, HotFixHandler.getString(R.string.unisdk_toast_cloudplay_packagename) + pkgName + HotFixHandler.getString(R.string.unisdk_toast_cloudplay_install_failed) + message, Toast.LENGTH_SHORT).show();
        if (startConfig == null || startConfig.getListener() == null) {
            Log.d(this.host.TAG, " === onApkInstallFailed startConfig is null or listener is null== ");
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.putOpt("action", "onAppInstall");
            result.putOpt("pkgName", pkgName);
            result.putOpt("message", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startConfig.getListener().onMessage(400, result.toString());
    }

    /**
     * Mirrors onApkInstallFailed, but uses the completion toast, code 200 and no message field.
     * Both use the action name onAppInstall, so a listener tells them apart by the code.
     */
    @Override
    public void onApkInstalled(String pkgName) {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        Toast.makeText(this.host, HotFixHandler.getString(R.string.unisdk_toast_cloudplay_packagename) + pkgName + HotFixHandler.getString(R.string.unisdk_toast_cloudplay_install_complete), Toast.LENGTH_SHORT).show();
        if (startConfig == null || startConfig.getListener() == null) {
            Log.d(this.host.TAG, " === onApkInstalled startConfig is null or listener is null== ");
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.putOpt("action", "onAppInstall");
            result.putOpt("pkgName", pkgName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startConfig.getListener().onMessage(200, result.toString());
    }

    /**
     * Returns the listener's onCloudAppApplyPermissions answer. With no config, no listener or any
     * exception it returns false, so the request is reported as not handled.
     */
    @Override
    public boolean onCloudAppPermissionRequest(PermissionListener permissionListener, String... permissions) {
        Log.d(this.host.TAG, "onCloudAppPermissionRequest  " + permissionListener + ", " + permissions);
        try {
            StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
            if (startConfig == null || startConfig.getListener() == null) {
                return false;
            }
            return startConfig.getListener().onCloudAppApplyPermissions(permissionListener, permissions);
        } catch (Exception e) {
            Log.e(this.host.TAG, "onCloudAppPermissionRequest error " + e.getMessage());
            return false;
        }
    }

    /**
     * Does nothing without a StartConfig. For the telribex type it pushes each OS app config entry
     * to the cloud app and launches the secondary package if one is set. For every type it then
     * tells the host whether to restart on a resolution change.
     */
    @Override
    public void onConnectedSuccess() {
        Log.d(this.host.TAG, "onConnectedSuccess");
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null) {
            // OS app configs and the secondary package launch apply only to the "telribex" app
            // type.
            if ("telribex".equals(this.host.appType)) {
                Map<String, String> osAppConfigs = startConfig.getOsAppConfigs();
                if (osAppConfigs != null && osAppConfigs.size() > 0) {
                    for (Map.Entry<String, String> entry : osAppConfigs.entrySet()) {
                        CloudAppClient.setGameConfigToCloudApp(entry.getKey(), entry.getValue());
                    }
                }
                if (!TextUtils.isEmpty(startConfig.getSecPkgName())) {
                    Log.d(this.host.TAG, "for telribex and include secPkgName, will call startGame ");
                    CloudAppClient.startGame(startConfig.getSecPkgName(), "telribex");
                }
            }
            FloatUIConfig floatUIConfig = startConfig.getFloatUIConfig();
            // Defaults to true, so a missing FloatUIConfig leaves restart on resolution change
            // enabled.
            boolean restartOnResolutionChanged = true;
            if (floatUIConfig != null) {
                restartOnResolutionChanged = floatUIConfig.enableRestartGameOnResolutionChanged;
                Log.d(this.host.TAG, "enableRestartGameOnResolutionChanged = " + restartOnResolutionChanged);
            }
            this.host.setRestartOnResolutionChanged(restartOnResolutionChanged);
        }
    }

    /**
     * Handles an exit request in one of two ways. While the loading view is still loading, it
     * shows a confirm dialog; otherwise it applies a double-press rule.
     */
    @Override
    public void onExitConfirm() {
        Log.d(this.host.TAG, "onExitConfirm ");
        if (this.host.loadingView != null && this.host.loadingView.isLoading()) {
            // The default exit text is replaced by the customized click_exit_sure_tips text only
            // when the dialog config supplies a non-empty one.
            String content = HotFixHandler.getString(R.string.unisdk_dialog_cloudplay_sure_exit);
            if (!(this.host.dialogConfig == null || this.host.dialogConfig.alertTextDefine == null)) {
                String dialogCustomizeDefineText = DialogUtils.getDialogCustomizeDefineText(this.host.dialogConfig.alertTextDefine.click_exit_sure_tips);
                if (!TextUtils.isEmpty(dialogCustomizeDefineText)) {
                    content = dialogCustomizeDefineText;
                }
            }
            // A dialog that is still showing is dismissed before the host's dialog field is
            // overwritten, so it is not left on screen with nothing referencing it.
            if (this.host.dialog != null && this.host.dialog.isShowing()) {
                this.host.dialog.dismiss();
            }
            this.host.dialog = new CloudPlayerDialog.Builder(this.host).content(content).cancel(HotFixHandler.getString(R.string.unisdk_dialog_cloudplay_cancel)).cancelListener(new ExitCancelListener(this.host)).confirm(HotFixHandler.getString(R.string.unisdk_dialog_cloudplay_confirm)).confirmListener(new ExitConfirmListener(this.host)).orientation(this.host.orientation).build();
            this.host.dialog.show();
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            // A second request within 2000 ms exits. Example: a first request at 10000 ms shows
            // the toast and stores 10000. A request at 11500 ms (gap 1500) exits. A request at
            // 12500 ms (gap 2500) shows the toast again and restarts the window.
            if (currentTimeMillis - this.host.lastBackPressTime > 2000) {
                Toast.makeText(this.host, HotFixHandler.getString(R.string.unisdk_toast_slide_again_exit), Toast.LENGTH_SHORT).show();
                this.host.lastBackPressTime = currentTimeMillis;
            } else {
                // In multiplexing mode the host's keepingTime is sent to the client before the
                // plugin is stopped and the activity finishes.
                if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
                    CloudAppClient.setKeepingTime(this.host.keepingTime);
                }
                CloudPluginSdk.getInstance().stop();
                this.host.finish();
            }
        }
    }

    /**
     * Routes extension messages by their "type", falling back to "funcName" when type is empty.
     * add_application, phone_config_default and displayChanged have their own branches. Any other
     * type is forwarded to the listener and then checked for funcName actions.
     */
    @Override
    public void onExtMessageReceived(Activity activity, String str) {
        try {
            Log.d(this.host.TAG, "onExtMessageReceived message " + str);
            StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
            JSONObject message = new JSONObject(str);
            String type = message.optString("type");
            if (TextUtils.isEmpty(type)) {
                type = message.optString("funcName");
            }
            int index = -1;
            // The hash comparison is only a fast pre-check, and each match is confirmed with
            // equals. Index 0 is add_application, 1 is phone_config_default, 2 is displayChanged
            // and -1 is any other type.
            int hashCode = type.hashCode();
            if (hashCode != -1932008558) {
                if (hashCode != -1450904910) {
                    if (hashCode == 1183941941 && type.equals("phone_config_default")) {
                        index = 1;
                    }
                } else if (type.equals("add_application")) {
                    index = 0;
                }
            } else if (type.equals("displayChanged")) {
                index = 2;
            }
            if (index == 0) {
                // When app upload testing is enabled, the host reapplies its own startConfig
                // field, not the one just read from the SDK. Otherwise the listener is asked to
                // upload local apps for the configured userPhoneId.
                if (startConfig != null && startConfig.isEnableUploadAppTest()) {
                    this.host.applyStartConfig(this.host.startConfig);
                } else if (startConfig != null && startConfig.getListener() != null) {
                    JSONObject uploadInfo = new JSONObject();
                    try {
                        uploadInfo.putOpt("action", "onUploadLocalApps");
                        uploadInfo.putOpt("userPhoneId", startConfig.getUserPhoneId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startConfig.getListener().onMessage(200, uploadInfo.toString());
                } else {
                    Log.d(this.host.TAG, " === onUploadLocalApps startConfig is null or listener is null == ");
                }
            } else if (index != 1) {
                if (index != 2) {
                    // Default branch: the whole parsed message is wrapped under "message" with
                    // action onCloud2AppMessage.
                    if (startConfig == null || startConfig.getListener() == null) {
                        Log.d(this.host.TAG, " === cb cloudapp2sdk extMessage then listener is null == ");
                    } else {
                        JSONObject forward = new JSONObject();
                        try {
                            forward.putOpt("action", "onCloud2AppMessage");
                            forward.putOpt("message", message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        boolean handled = startConfig.getListener().onMessage(200, forward.toString());
                        // For fetchTelriBexFile, non-empty data is added to the per-phone fetch
                        // record list whether or not the listener handled it. The file is fetched
                        // here only when onMessage returned false.
                        if ("fetchTelriBexFile".equals(message.optString("action"))) {
                            JSONObject data = message.optJSONObject("data");
                            String phoneId = this.host.userPhoneId;
                            if (data == null || data.length() == 0) {
                                Log.d("FetchFileHelper", "addFetchTelriBexFileRecord, data is null");
                            } else {
                                SpConst.addFetchTelriBexFileRecordList(this.host, phoneId, data.toString());
                            }
                            if (!handled) {
                                FetchFileHelper.fetchFile(this.host, data);
                            }
                        }
                    }
                    // The funcName checks run after the forwarding step, even when there is no
                    // listener. speakerMode is acted on only when the config enables cloud speaker
                    // mode.
                    String funcName = message.optString("funcName");
                    if ("uninstallRejectedApps".equals(funcName)) {
                        CloudPlayerActivity.handleUninstallRejectedApps(this.host, message);
                    } else if ("speakerMode".equals(funcName) && startConfig != null && startConfig.isUseCloudSpeakerMode()) {
                        CloudPlayerActivity.handleSpeakerMode(this.host, message);
                    }
                } else if (startConfig != null && startConfig.getListener() != null) {
                    Log.d(this.host.TAG, " === cb displayChanged === src " + str);
                    String foregroundApp = message.optString("foregroundApp");
                    JSONObject displayInfo = new JSONObject();
                    try {
                        displayInfo.putOpt("action", "onDisplayChanged");
                        displayInfo.putOpt("pkgName", foregroundApp);
                        displayInfo.putOpt("userPhoneId", startConfig.getUserPhoneId());
                        Log.d(this.host.TAG, " === cb displayChanged upLayer === " + displayInfo.toString());
                        startConfig.getListener().onMessage(200, displayInfo.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The raw string is parsed again here. root_status reads as 0 when the key is
                // missing, since optInt defaults to 0.
                JSONObject phoneConfig = new JSONObject(str);
                try {
                    int rootStatus = phoneConfig.optInt("root_status");
                    // Negative statuses are ignored, and so is an unchanged one. Only a new value
                    // is saved for this phone and triggers applyStartConfig. Example: stored 0 and
                    // received 1 saves 1 and reapplies; receiving 1 again does nothing.
                    if (rootStatus >= 0 && rootStatus != SpConst.getPhoneRootStatus(this.host, startConfig.getUserPhoneId())) {
                        SpConst.putPhoneRootStatus(this.host.getApplicationContext(), startConfig.getUserPhoneId(), rootStatus);
                        this.host.applyStartConfig(startConfig);
                    }
                } catch (Exception e) {
                    Log.d(this.host.TAG, " phone_config_default parse error " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * dismissLoading and the plugin stop come before the released check, so they run even for a
     * released host. Everything after the check is skipped in that case.
     */
    @Override
    public void onFailure(int code, String message) {
        Log.d(this.host.TAG, "onFailure code " + code + ", message " + message);
        this.host.dismissLoading();
        CloudPluginSdk.getInstance().stop();
        if (this.host.isReleased()) {
            return;
        }
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        // With auto token refresh enabled, code 5021002 shows no error. The device is restarted
        // through LaunchHelper, and the method returns before reporting or cleanup.
        if (code == 5021002 && startConfig != null && startConfig.isEnableAuoRefreshToken()) {
            Log.i(this.host.TAG, " notify upLayer to update token and restart ");
            LaunchHelper.actionReStartDevice(this.host, startConfig, this.host);
            return;
        }
        // A non-zero code with an empty message gets the generic service-busy text. Code 0 keeps
        // its message as given.
        if (code != 0 && TextUtils.isEmpty(message)) {
            message = HotFixHandler.getString(R.string.unisdk_dialog_service_busy);
        }
        // For code 5021009, the customized alert_double_login_tips text replaces the message when
        // the dialog config provides a non-empty one.
        if (code == 5021009 && this.host.dialogConfig != null && this.host.dialogConfig.alertTextDefine != null) {
            String dialogCustomizeDefineText = DialogUtils.getDialogCustomizeDefineText(this.host.dialogConfig.alertTextDefine.alert_double_login_tips);
            if (!TextUtils.isEmpty(dialogCustomizeDefineText)) {
                message = dialogCustomizeDefineText;
            }
        }
        // ConnectFailureTask builds the failure UI on the main thread. The report and session
        // cleanup continue on the calling thread without waiting for it.
        this.host.runOnUiThread(new ConnectFailureTask(this, message, startConfig, code));
        this.host.reportEvent("onFailureConnect", code, message, null);
        CloudPlayerActivity.cleanupSession();
    }

    /**
     * Any interruption finishes the host activity; the code and message are only logged.
     */
    @Override
    public void onInterrupted(int code, String message) {
        Log.i(this.host.TAG, "onInterrupted  " + code + ", " + message);
        this.host.finish();
    }

    @Override
    public void onMenuOnClick(Activity activity, int code) {
        Log.d(this.host.TAG, String.format("menu code is %s  ", code));
    }

    /**
     * An unchanged orientation returns at once, so widgets, layout and the report are not repeated
     * for the same value.
     */
    @Override
    public void onOrientationChange(int i) {
        Log.d(this.host.TAG, String.format(" onOrientationChange  orientation = %s ", i));
        if (i == this.host.orientation) {
            return;
        }
        this.host.orientation = i;
        Log.i(this.host.TAG, "mOrientation == " + this.host.orientation);
        // Portrait hides the toggle view with GONE. Any other orientation shows it with VISIBLE.
        if (this.host.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            if (this.host.toggleView != null) {
                this.host.toggleView.setVisibility(View.GONE);
            }
        } else if (this.host.toggleView != null) {
            this.host.toggleView.setVisibility(View.VISIBLE);
        }
        OrientationWidgetManager widgetManager = OrientationWidgetManager.Holder.INSTANCE;
        int orientation = this.host.orientation;
        // Null entries in the widget list are skipped. Every other widget gets the new orientation
        // before the host updates its layout.
        for (OrientationWidget listener : widgetManager.widgets) {
            if (listener == null) {
                continue;
            }
            listener.onOrientationChange(orientation);
        }
        this.host.updateLayout();
        if (this.host.controlBarMini != null && this.host.controlBarMini.isShown()) {
            // When shown, the mini control bar is centred vertically and placed 20 dp past the
            // left edge. Example: a screen height of 1920 px and a button size of 120 px give y =
            // 960 - 60 = 900, using integer division.
            this.host.controlBarMini.setY((Utils.getScreenHeight(this.host.getApplicationContext()) / 2) - (this.host.controlBarMini.getFloatBtnImgHW() / 2));
            this.host.controlBarMini.setX(-Utils.dip2px(this.host.getApplicationContext(), 20));
        }
        this.host.reportEvent("onOrientationChange", i, "notify orientation change ", null);
    }

    /**
     * The "url" argument is parsed as JSON. Its "url" and "pkg" fields become the message and
     * pkgName of an onPayment object, which is passed to listener.onPayment.
     */
    @Override
    public void onPayment(Activity activity, String url) {
        Log.d(this.host.TAG, " === onPayment received === " + url);
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig == null || startConfig.getListener() == null) {
            Log.d(this.host.TAG, " === onPayment listener is null == ");
            return;
        }
        JSONObject result = new JSONObject();
        try {
            JSONObject payment = new JSONObject(url);
            result.putOpt("action", "onPayment");
            // A missing key makes opt return null, and put with null removes the key instead of
            // storing it.
            result.put("message", payment.opt("url"));
            result.put("pkgName", payment.opt("pkg"));
        } catch (Exception e) {
            // If the argument is not valid JSON, the exception occurs before any field is set, and
            // the listener still receives an empty object.
            e.printStackTrace();
            Log.d(this.host.TAG, " === onPayment error " + e.getMessage());
        }
        startConfig.getListener().onPayment(this.host, result.toString());
    }

    @Override
    public void onPermissionRequest(String data) {
        Log.i(this.host.TAG, "onPermissionRequest " + data);
    }

    @Override
    public void onPermissionResult(String data) {
        Log.i(this.host.TAG, "onPermissionResult " + data);
    }

    @Override
    public void onProfileChangedResult(String data) {
        Log.i(this.host.TAG, "onProfileChangedResult " + data);
        this.host.reportEvent("onProfileChangedResult", 200, data, null);
    }

    /**
     * Each streaming profile string goes to the control panel's RTT display and to the mini bar
     * when they exist. It is then sent to the listener as onStreamingData.
     */
    @Override
    public void onProfileReceived(String str) {
        if (this.host.controlPanel != null) {
            this.host.controlPanel.setRttInfo(str);
        }
        if (this.host.controlBarMini != null) {
            this.host.controlBarMini.setProfile(str);
        }
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null && startConfig.getListener() != null) {
            JSONObject data = new JSONObject();
            try {
                data.putOpt("action", "onStreamingData");
                data.put("message", str);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startConfig.getListener().onMessage(200, data.toString());
        }
    }

    /**
     * Reboot failure is reported with code 400, a fixed failed status and the reason as message.
     * The session is cleaned up with or without a listener, but unlike onRebootSuccess the
     * activity stays open.
     */
    @Override
    public void onRebootFailed(String reason) {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null && startConfig.getListener() != null) {
            try {
                JSONObject extra = new JSONObject();
                extra.putOpt("action", "onExtra");
                extra.putOpt("type", "reboot");
                extra.putOpt("status", HotFixHandler.getString(R.string.unisdk_msg_cloudplay_reboot_failed));
                extra.putOpt("message", reason);
                startConfig.getListener().onMessage(400, extra.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CloudPlayerActivity.cleanupSession();
    }

    /**
     * On success the listener gets code 200 with the success text as both status and message. The
     * activity then finishes before the session cleanup.
     */
    @Override
    public void onRebootSuccess() {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null && startConfig.getListener() != null) {
            try {
                JSONObject extra = new JSONObject();
                extra.putOpt("action", "onExtra");
                extra.putOpt("type", "reboot");
                extra.putOpt("message", HotFixHandler.getString(R.string.unisdk_msg_cloudplay_success));
                extra.putOpt("status", HotFixHandler.getString(R.string.unisdk_msg_cloudplay_success));
                startConfig.getListener().onMessage(200, extra.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.host.finish();
        CloudPlayerActivity.cleanupSession();
    }

    @Override
    public void onRetry(int code) {
        Log.d(this.host.TAG, "onRetry errCode  " + code);
    }

    /**
     * Only the roomUpdateInfo action is handled. The members array goes to the listener, and the
     * control bar's user list is updated from the same room info.
     */
    @Override
    public void onRoomInfoUpdate(String data) {
        Log.i(this.host.TAG, "onRoomInfoUpdate value is " + data);
        try {
            JSONObject roomInfo = new JSONObject(data);
            String action = roomInfo.optString("action");
            if ("roomUpdateInfo".equals(action)) {
                StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
                if (startConfig == null || startConfig.getListener() == null) {
                    Log.d(this.host.TAG, " === onMemberCtrlPermissions listener is null == ");
                } else {
                    Log.d(this.host.TAG, "callback onMemberCtrlPermissions ");
                    try {
                        JSONObject permissions = new JSONObject();
                        permissions.putOpt("action", "onMemberCtrlPermissions");
                        permissions.putOpt("message", roomInfo.optJSONArray("members"));
                        String members = permissions.toString();
                        // The substitution acts on the whole serialized JSON, so every occurrence
                        // of "uid" is renamed, in keys and values alike. Example: [{"uid":"7"}]
                        // becomes [{"userPhoneId":"7"}].
                        if (members.contains("uid")) {
                            members = members.replace("uid", "userPhoneId");
                        }
                        startConfig.getListener().onMemberCtrlPermissions(members);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (this.host.controlBar != null) {
                    this.host.controlBar.addUsers(roomInfo);
                    if (this.host.uiHandler != null) {
                        // After the users are added, a RoomInfoRetryTask with the same raw data is
                        // posted 3000 ms later. This happens only when both controlBar and
                        // uiHandler exist.
                        this.host.uiHandler.postDelayed(new RoomInfoRetryTask(this, data), 3000);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScreenshotAuthFailed(String message) {
        Log.d(this.host.TAG, "onScreenshot auth failed  " + message);
        ((CloudSdk) CloudSdk.getInstance()).notifyScreenshotConnectFailed(message);
    }

    /**
     * Screenshot failures take the same path as auth failures, so the SDK reports both as a
     * screenshot connect failure.
     */
    @Override
    public void onScreenshotFailed(String message) {
        Log.d(this.host.TAG, "onScreenshot failed  " + message);
        onScreenshotAuthFailed(message);
    }

    /**
     * An update with an empty phone id or url is dropped. Otherwise the SDK passes it up and the
     * session is cleaned up.
     */
    @Override
    public void onScreenshotUpdate(String userPhoneId, String url) {
        if (!TextUtils.isEmpty(userPhoneId) && !TextUtils.isEmpty(url)) {
            ((CloudSdk) CloudSdk.getInstance()).notifyToUpLayerScreenshotUpdate(userPhoneId, url, null);
            CloudPlayerActivity.cleanupSession();
        }
    }

    /**
     * Does nothing once the host is released. Otherwise, when a config and a control bar exist, it
     * calls roomTransferAdmin(true) and sets the bar's SDK auth flag from the config. It then runs
     * the launch-success work on the main thread and turns on group control in group mode.
     */
    @Override
    public void onSuccess() {
        Log.d(this.host.TAG, "cb onSuccess");
        if (!this.host.isReleased()) {
            StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
            if (!(startConfig == null || this.host.controlBar == null)) {
                CloudAppClient.roomTransferAdmin(true);
                this.host.controlBar.setDisableSdkAuthCtrl(startConfig.isDisableTphdAuthCtrlInSdk());
            }
            this.host.runOnUiThread(new CloudLaunchSuccessTask(this, startConfig));
            if (this.host.isGroupMode) {
                CloudSdk.getInstance().groupControl(true, this.host.launchBundle, this.host.userPhoneId);
            }
            CloudAppClient.setPlayerTouchEventListener(new IPlayerTouchEventListener() {
                @Override
                public void onKey(View view, KeyEvent keyEvent) {
                }

                @Override
                public void onTouch(View view, MotionEvent motionEvent) {
                }
            });
        }
    }

    /**
     * After the plugin stops, screenshot polling is reconnected only when no screenshot url is
     * configured. In group mode screenshots are stopped first and the reconnect waits 300 ms on
     * the main looper; otherwise it reconnects at once. startConfig is final because the delayed
     * Runnable captures it.
     */
    @Override
    public void onTerminated() {
        Log.d(this.host.TAG, "cb onTerminated");
        CloudPluginSdk.getInstance().stop();
        final StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null && TextUtils.isEmpty(startConfig.getScreenShotUrl())) {
            if (this.host.isGroupMode) {
                CloudSdk.getInstance().stopScreenShot();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((CloudSdk) CloudSdk.getInstance()).connectScreenShotDevices(false, "", startConfig.getuToken(), startConfig.getScreenshotInterval(), startConfig.getScreenShotWH());
                    }
                }, 300);
            } else {
                ((CloudSdk) CloudSdk.getInstance()).connectScreenShotDevices(false, "", startConfig.getuToken(), startConfig.getScreenshotInterval(), startConfig.getScreenShotWH());
            }
        }
        // The session is cleaned up and marked inactive before resetPlayer, in that order.
        Log.d(this.host.TAG, "onTerminated ");
        this.host.reportEvent("onTerminal", 0, "", null);
        CloudPlayerActivity.cleanupSession();
        CloudPlayerActivity.setSessionActive(this.host, false);
        this.host.resetPlayer();
    }

    @Override
    public void onUpdateTopBackupDomainName(int code, String message) {
        Log.d(this.host.TAG, "onUpdateTopBackupDomainName  " + code + ", " + message);
        this.host.reportEvent("onTopDomainNameUnavailable", code, message, null);
    }

    @Override
    public void onUserExit() {
        Log.d(this.host.TAG, "cb onUserExit");
        // The fixed exit message is used only when the host is not already exiting, so an exit
        // already under way is not finished a second time.
        if (!this.host.exiting) {
            CloudPlayerActivity.finishWithMessage(this.host, "用户已主动退出!");
        }
    }

    @Override
    public void onUserIdle() {
        Log.i(this.host.TAG, " onUserIdle ");
        CloudPlayerActivity.handleUserIdle(this.host);
    }

    // Code 5021102 only counts when the message carries "10036".
    public static boolean isSpecialError(CloudAppCallback callback, int code, String message) {
        // Returns true when code is in Constants.ERROR_CODES.
        int[] codes = Constants.ERROR_CODES;
        boolean special = false;
        for (int errorCode : codes) {
            // Example: if 5021102 is in the list, a message of "code 10036" returns true, while a
            // null or empty message returns false. Any other listed code matches whatever the
            // message.
            if (code == errorCode && (code != 5021102 || (!TextUtils.isEmpty(message) && message.contains("10036")))) {
                special = true;
                break;
            }
        }
        return special;
    }

    @Override
    public void onExpiredTick(Activity activity, long remainSeconds) {
    }

    @Override
    public void onSlotsInfo(String data) {
    }

    @Override
    public void onRestoreFilesDownloadComplete(String path) {
    }

    @Override
    public void onRestoreFilesDownloadFailure(Bundle bundle, String code, String message) {
    }

    @Override
    public void onHttpResponse(String data) {
    }
}
