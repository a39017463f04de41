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


/**
 * Turns CloudAppClient callbacks into JSON messages for the SDK listener, or for the init listener
 * when no SDK listener is set.
 */
public class CloudCallbackImpl implements CloudAppClient.Callback {
    private static final String TAG = "CloudCallbackImpl";
    private Context mContext;
    private ICloudSdkListener mCloudSdkListener;
    private ISdkInitListener mSdkInitListener;
    private StartConfig mStartConfig;

    public CloudCallbackImpl(Context context) {
        mContext = context;
    }

    public CloudCallbackImpl(Context context, ISdkInitListener initListener) {
        mContext = context;
        mSdkInitListener = initListener;
    }


    /**
     * Message shape is {"action":..,"status":..,"message":..}; message is left out when null. The
     * outer code is always 200. Only one listener gets it, with the cloud SDK listener taking
     * precedence. JSON or listener exceptions are swallowed.
     */
    private void makeCallbackMessage(String action, int status, Object message) {
        try {
            JSONObject mess = new JSONObject();
            mess.putOpt("action", action);
            mess.putOpt("status", status);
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
    public void onActionMessage(String args) {
        Log.d(TAG, "onActionMessage   " + args);
        try {
            makeCallbackMessage("onCloud2AppMessage", 0, args);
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
    public void onExtMessageReceived(Activity activity, String s) {
        Log.i(TAG, "onExtMessageReceived message " + s);
        try {
            // Text that is not a JSON object throws and the message is dropped. onActionMessage
            // instead forwards its text as a plain string under the same action.
            makeCallbackMessage("onCloud2AppMessage", 0, new JSONObject(s));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int errCode, String errMsg) {
        Log.d(TAG, "onFailure code = " + errCode + ", message = " + errMsg);
        // Order matters: the client is stopped, then the listener is told, then the player
        // activity is closed.
        CloudAppClient.stop();
        makeCallbackMessage("onFailureConnect", errCode, errMsg);
        //关闭activity
        CloudPlayerActivity.finishActivity();
    }

    @Override
    public void onInterrupted(int i, String s) {

        Log.i(TAG, "onInterrupted errCode  " + i + ", errMsg = " + s);
        makeCallbackMessage("onInterrupted", i, s);
    }

    @Override
    public void onMenuOnClick(Activity activity, int code) {
        Log.d(TAG, String.format("menu code is %s  ", code));
    }

    @Override
    public void onOrientationChange(int orientation) {
        Log.d(TAG, String.format(" onOrientationChange  orientation = %s ", orientation));
        // Orientation can only be requested through an Activity; an application context, or a null
        // one after fini, ignores the change.
        if (mContext != null && mContext instanceof Activity) {
            ((Activity) mContext).setRequestedOrientation(orientation);
        }

    }

    @Override
    public void onPayment(Activity activity, String s) {

    }

    @Override
    public void onPermissionRequest(String s) {

    }

    @Override
    public void onPermissionResult(String s) {

    }


    @Override
    public void onRebootFailed(String s) {
        Log.i(TAG, "onRebootFailed " + s);
        CloudPlayerActivity.finishActivity();
    }

    @Override
    public void onRebootSuccess() {

        Log.i(TAG, "onRebootSuccess  ");
    }

    @Override
    public void onRetry(int i) {
        Log.d(TAG, "onRetry errCode  " + i);
    }

    @Override
    public void onScreenshotAuthFailed(String s) {

        Log.d(TAG, "onScreenshot auth failed  " + s);
        ((CloudSdk) CloudSdk.getInstance()).notifyScreenshotConnectFailed(s);
    }

    @Override
    public void onScreenshotFailed(String s) {

        Log.d(TAG, "onScreenshot auth failed  " + s);
        // Any screenshot failure goes through the auth-failure path, so both reach CloudSdk the
        // same way.
        onScreenshotAuthFailed(s);
    }

    @Override
    public void onScreenshotUpdate(String screenshotIp, String encPath) {
        Log.d(TAG, "onScreenshotUpdate  " + screenshotIp + ", path = " + encPath);
        // Both values must be non-empty. Otherwise nothing is forwarded and the player activity
        // stays open.
        if (!TextUtils.isEmpty(screenshotIp) && !TextUtils.isEmpty(encPath)) {
            ((CloudSdk) CloudSdk.getInstance()).notifyToUpLayerScreenshotUpdate(screenshotIp, encPath, new ICloudSdkListener() {
                @Override
                public boolean onMessage(int i, String s) {
                    // Listener fields are read when the message arrives, so a listener set later
                    // or cleared by fini takes effect here.
                    if (mCloudSdkListener != null) {
                        mCloudSdkListener.onMessage(i, s);
                    } else if (mSdkInitListener != null) {
                        mSdkInitListener.onMessage(i, s);
                    }
                    return false;
                }
            });
            //关闭activity
            CloudPlayerActivity.finishActivity();
        }
    }

    @Override
    public void onSlotsInfo(String s) {

    }

    @Override
    public void onSuccess() {
        Log.d(TAG, new StringBuilder("====onSuccess device====").append(CloudAppClient.getDeviceId()).toString());
        // Only an instance with a start config reports launch success; an init-only instance stays
        // silent.
        if (mStartConfig != null) {
            makeCallbackMessage("onLaunchSuccess", 0, "start success");
        }
    }

    @Override
    public void onTerminated() {
        Log.d(TAG, "----------onTerminated----------");
        CloudAppClient.stop();
        CloudSdk.getInstance().stopScreenShot();
        // Reconnect to screenshot devices only when no screenshot URL is configured. The 300 ms
        // delay on the main looper runs after the client stop above, and the runnable reads
        // mStartConfig when it fires.
        if (mStartConfig != null && TextUtils.isEmpty(mStartConfig.getScreenShotUrl())) {
            Log.e(TAG, " connectScreenShotDevices ");
            //重新连接↓
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    final StartConfig config = mStartConfig;
                    if (config != null) {
                        ((CloudSdk) CloudSdk.getInstance()).connectScreenShotDevices(false, "", config.getuToken(), config.getScreenshotInterval(), config.getScreenShotWH());
                    }
                }
            }, 300);
        }
        // Sent whether or not a reconnect was scheduled.
        makeCallbackMessage("onTerminal", 0, "");
        //关闭activity
        CloudPlayerActivity.finishActivity();
    }

    @Override
    public void onUpdateTopBackupDomainName(int i, String s) {
        Log.d(TAG, "onUpdateTopBackupDomainName  " + i + ", " + s);
        // The action name differs from the callback name; listeners match on
        // "onTopDomainNameUnavailable".
        makeCallbackMessage("onTopDomainNameUnavailable", i, s);
    }

    @Override
    public void onUserExit() {

    }

    @Override
    public void onUserIdle() {
        Log.i(TAG, "onUserIdle ");
    }

    @Override
    public void onProfileChangedResult(String s) {

    }

    @Override
    public void onProfileReceived(String s) {

    }

    @Override
    public void onRestoreFilesDownloadComplete(String s) {

    }

    @Override
    public void onRestoreFilesDownloadFailure(Bundle bundle, String s, String s1) {

    }

    @Override
    public void onHttpResponse(String s) {

    }

    @Override
    public void onApkInstalled(String s) {

    }

    @Override
    public void onApkInstallFailed(String s, String s1) {

    }

    @Override
    public void onExpiredTick(Activity activity, long l) {

    }

    @Override
    public void onRoomInfoUpdate(String s) {

    }

    @Override
    public void onAcquireCtrl(String s) {

    }

    @Override
    public boolean onCloudAppPermissionRequest(
            PermissionListener permissionListener, String... strings) {
        Log.i(TAG, "onCloudAppPermissionRequest  "+permissionListener+", "+strings);
        // Returning false leaves the permission request unhandled by this callback.
        return false;
    }

    public void setCloudSdkListener(ICloudSdkListener listener) {
        mCloudSdkListener = listener;
    }

    public void setStartConfig(StartConfig mStartConfig) {
        // A non-null config also replaces the cloud SDK listener with the config's own; a null
        // config keeps the previous listener.
        this.mStartConfig = mStartConfig;
        if (mStartConfig != null) {
            setCloudSdkListener(mStartConfig.getListener());
        }
    }

    /**
     * After this, makeCallbackMessage reaches no listener and orientation changes are ignored
     * until fields are set again.
     */
    public void fini() {
        mStartConfig = null;
        mSdkInitListener = null;
        mCloudSdkListener = null;
        mContext = null;
    }
}
