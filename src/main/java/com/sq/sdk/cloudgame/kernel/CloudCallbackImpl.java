/*
 * Receives cloud-app client events and turns the relevant ones into JSON messages of the form
 * {action, status, message} for the SDK's listener. makeCallbackMessage sends each message to
 * mCloudSdkListener when set, otherwise to mSdkInitListener, always with outer code 200.
 * setStartConfig supplies the config and its listener. onSuccess and onTerminated act on the
 * config only while it is set. Failure, termination, reboot failure and a usable screenshot update
 * close CloudPlayerActivity. After fini clears every reference, callbacks still log but deliver
 * nothing.
 */
package com.sq.sdk.cloudgame.kernel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.cylara.acsdk.widget.PermissionListener;
import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.ICloudSdkListener;
import com.sq.sdk.cloudgame.ISdkInitListener;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.StartConfig;
import com.sq.sdk.cloudgame.ui.CloudPlayerActivity;

import org.json.JSONObject;


public class CloudCallbackImpl implements CloudAppClient.Callback {
    private static final String TAG = "CloudCallbackImpl";
    /**
     * Used only to apply orientation changes, and only when it is an Activity.
     */
    private Context mContext;
    /**
     * Takes precedence over mSdkInitListener when both are set.
     */
    private ICloudSdkListener mCloudSdkListener;
    private ISdkInitListener mSdkInitListener;
    /**
     * Gates the launch-success message and the screenshot reconnect in onTerminated.
     */
    private StartConfig mStartConfig;

    /**
     * With this constructor no messages are delivered until setCloudSdkListener or setStartConfig
     * supplies a listener.
     */
    public CloudCallbackImpl(Context context) {
        mContext = context;
    }

    public CloudCallbackImpl(Context context, ISdkInitListener initListener) {
        mContext = context;
        mSdkInitListener = initListener;
    }


    /**
     * Example: onFailure(5, "x") produces {"action":"onFailureConnect","status":5,"message":"x"},
     * delivered as onMessage(200, that string). The real result code travels in status, and only
     * one listener receives each message.
     */
    private void makeCallbackMessage(String action, int status, Object message) {
        try {
            JSONObject mess = new JSONObject();
            mess.putOpt("action", action);
            mess.putOpt("status", status);
            // A null message leaves the key out, while an empty string such as onTerminated's ""
            // is still included.
            if (message != null) {
                mess.putOpt("message", message);
            }
            Log.i(TAG, "makeCallbackMessage mCloudSdkListener " + mCloudSdkListener + ", mSdkInitListener " + mSdkInitListener + mess.toString());
            if (mCloudSdkListener != null) {
                mCloudSdkListener.onMessage(200, mess.toString());
            } else if (mSdkInitListener != null) {
                mSdkInitListener.onMessage(200, mess.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onActionMessage(String data) {
        Log.d(TAG, "onActionMessage   " + data);
        try {
            makeCallbackMessage("onCloud2AppMessage", 0, data);
        } catch (Exception e) {
            Log.d(TAG, new StringBuilder("onActionMessage err ").append(e.getMessage()).toString());
        }
    }

    @Override
    public void onConnectedSuccess() {
        Log.d(TAG, "onConnectedSuccess ");
    }

    @Override
    public void onExitConfirm() {

    }


    @Override
    public void onExtMessageReceived(Activity activity, String data) {
        Log.i(TAG, "onExtMessageReceived message " + data);
        try {
            // Parsing nests the payload as a JSON object rather than a quoted string. Data that is
            // not valid JSON throws, the exception is caught below, and nothing is sent.
            makeCallbackMessage("onCloud2AppMessage", 0, new JSONObject(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int errCode, String errMsg) {
        Log.d(TAG, "onFailure code = " + errCode + ", message = " + errMsg);
        // The client is stopped before the listener is told and before the player screen is
        // closed.
        CloudAppClient.stop();
        makeCallbackMessage("onFailureConnect", errCode, errMsg);
        //关闭activity
        CloudPlayerActivity.finishActivity();
    }

    @Override
    public void onInterrupted(int code, String message) {

        Log.i(TAG, "onInterrupted errCode  " + code + ", errMsg = " + message);
        // Unlike onFailure, an interruption only notifies: the client keeps running and the
        // activity stays open.
        makeCallbackMessage("onInterrupted", code, message);
    }

    @Override
    public void onMenuOnClick(Activity activity, int code) {
        Log.d(TAG, String.format("menu code is %s  ", code));
    }

    @Override
    public void onOrientationChange(int orientation) {
        Log.d(TAG, String.format(" onOrientationChange  orientation = %s ", orientation));
        // An application context or a context cleared by fini fails the instanceof test, so the
        // orientation request is ignored.
        if (mContext != null && mContext instanceof Activity) {
            ((Activity) mContext).setRequestedOrientation(orientation);
        }

    }

    @Override
    public void onPayment(Activity activity, String data) {

    }

    @Override
    public void onPermissionRequest(String data) {

    }

    @Override
    public void onPermissionResult(String data) {

    }


    @Override
    public void onRebootFailed(String reason) {
        Log.i(TAG, "onRebootFailed " + reason);
        // A failed reboot closes the player without sending any message to the listener.
        CloudPlayerActivity.finishActivity();
    }

    @Override
    public void onRebootSuccess() {

        Log.i(TAG, "onRebootSuccess  ");
    }

    @Override
    public void onRetry(int code) {
        Log.d(TAG, "onRetry errCode  " + code);
    }

    @Override
    public void onScreenshotAuthFailed(String message) {

        Log.d(TAG, "onScreenshot auth failed  " + message);
        ((CloudSdk) CloudSdk.getInstance()).notifyScreenshotConnectFailed(message);
    }

    @Override
    public void onScreenshotFailed(String message) {

        Log.d(TAG, "onScreenshot auth failed  " + message);
        // Screenshot failures take the same path as authentication failures, so upper layers see
        // them the same way.
        onScreenshotAuthFailed(message);
    }

    @Override
    public void onScreenshotUpdate(String screenshotIp, String encPath) {
        Log.d(TAG, "onScreenshotUpdate  " + screenshotIp + ", path = " + encPath);
        // Both the address and the path must be non-empty. Otherwise nothing is forwarded and the
        // activity stays open.
        if (!TextUtils.isEmpty(screenshotIp) && !TextUtils.isEmpty(encPath)) {
            ((CloudSdk) CloudSdk.getInstance()).notifyToUpLayerScreenshotUpdate(screenshotIp, encPath, new ICloudSdkListener() {
                @Override
                public boolean onMessage(int code, String message) {
                    // The fields are read when the message arrives, not when the listener is
                    // created, so a message arriving after fini reaches no one.
                    if (mCloudSdkListener != null) {
                        mCloudSdkListener.onMessage(code, message);
                    } else if (mSdkInitListener != null) {
                        mSdkInitListener.onMessage(code, message);
                    }
                    return false;
                }
            });
            //关闭activity
            CloudPlayerActivity.finishActivity();
        }
    }

    @Override
    public void onSlotsInfo(String data) {

    }

    @Override
    public void onSuccess() {
        Log.d(TAG, new StringBuilder("====onSuccess device====").append(CloudAppClient.getDeviceId()).toString());
        // Launch success is reported only when a start config is present.
        if (mStartConfig != null) {
            makeCallbackMessage("onLaunchSuccess", 0, "start success");
        }
    }

    @Override
    public void onTerminated() {
        Log.d(TAG, "----------onTerminated----------");
        CloudAppClient.stop();
        CloudSdk.getInstance().stopScreenShot();
        // A reconnect is scheduled only when a config exists and it has no screenshot URL.
        if (mStartConfig != null && TextUtils.isEmpty(mStartConfig.getScreenShotUrl())) {
            Log.e(TAG, " connectScreenShotDevices ");
            //重新连接↓
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // mStartConfig is read again 300 ms later, so a fini that runs during the
                    // delay cancels the reconnect.
                    final StartConfig config = mStartConfig;
                    if (config != null) {
                        ((CloudSdk) CloudSdk.getInstance()).connectScreenShotDevices(false, "", config.getuToken(), config.getScreenshotInterval(), config.getScreenShotWH());
                    }
                }
            }, 300);
        }
        makeCallbackMessage("onTerminal", 0, "");
        //关闭activity
        CloudPlayerActivity.finishActivity();
    }

    @Override
    public void onUpdateTopBackupDomainName(int code, String message) {
        Log.d(TAG, "onUpdateTopBackupDomainName  " + code + ", " + message);
        // The client's backup-domain update is reported under a different action name,
        // onTopDomainNameUnavailable.
        makeCallbackMessage("onTopDomainNameUnavailable", code, message);
    }

    @Override
    public void onUserExit() {

    }

    @Override
    public void onUserIdle() {
        Log.i(TAG, "onUserIdle ");
    }

    @Override
    public void onProfileChangedResult(String data) {

    }

    @Override
    public void onProfileReceived(String data) {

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

    @Override
    public void onApkInstalled(String pkgName) {

    }

    @Override
    public void onApkInstallFailed(String pkgName, String message) {

    }

    @Override
    public void onExpiredTick(Activity activity, long remainSeconds) {

    }

    @Override
    public void onRoomInfoUpdate(String data) {

    }

    @Override
    public void onAcquireCtrl(String data) {

    }

    @Override
    public boolean onCloudAppPermissionRequest(
            PermissionListener permissionListener, String... permissions) {
        Log.i(TAG, "onCloudAppPermissionRequest  "+permissionListener+", "+permissions);
        // Always returns false after logging, without using the permission listener.
        return false;
    }

    public void setCloudSdkListener(ICloudSdkListener listener) {
        mCloudSdkListener = listener;
    }

    /**
     * Replaces the cloud listener with the config's own. Passing null clears the config but leaves
     * the current listener in place.
     */
    public void setStartConfig(StartConfig config) {
        this.mStartConfig = config;
        if (config != null) {
            setCloudSdkListener(config.getListener());
        }
    }

    /**
     * Drops every reference. Later callbacks still log, but they send no messages, skip
     * orientation changes and skip the screenshot reconnect.
     */
    public void fini() {
        mStartConfig = null;
        mSdkInitListener = null;
        mCloudSdkListener = null;
        mContext = null;
    }
}
