/*
 * Carries events from the cloud streaming player to the client's CloudAppClient.Callback, and
 * carries client requests back to the player, the stream adapter, the helper channel and the
 * screenshot channel. Player-side entry points (the on*, post* and callback* methods) turn events
 * into Handler messages on the main looper. messageCallback switches on msg.what and calls a
 * dispatch method, which calls a private notify or do method that invokes the callback when one is
 * set. All state is static: the callback, AtomicBoolean guards that keep failure and termination
 * reports to one per session, a held displayChanged message and the last video resolution.
 * prepareLaunch must run before a launch because it calls recycle() to clear those guards and
 * pushes auth options, frame aspect and device settings into the SDK.
 */
package com.zallevan.client.player;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.zallevan.client.api.CloudAppBizType;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.IntConcatLogHelper;
import com.zallevan.client.api.ExceptionInfoLogHelper;
import com.zallevan.client.api.StringInfoLogHelper;
import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.cache.CacheManager;
import com.zallevan.client.cache.PlayerLicenseCache;
import com.zallevan.client.launch.LaunchCost;
import com.zallevan.client.launch.PlayerLauncher;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.trace.TraceReporter;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.utils.StateUtils;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.upload.ObsUploader;
import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.PlayerBase;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.helper.HelperObserver;
import com.cylara.acsdk.widget.PermissionListener;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.galravex.telribex.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;


public final class CloudAppClientInternal {

    // Devices on which the video decoder optimization is disabled
    private static final List<String> specialDevices = new ArrayList<String>() {{
        add("YAL-AL10");
    }};
    /**
     * Auth feature name given to putAuthInfo. setClientOptions replaces it with the room's
     * cloud_type and falls back to the same default when that key is missing.
     */
    public static String cloudType = "telribex";
    /**
     * Read by applyFrameAspectOnLaunch during prepareLaunch: when true, the current screen aspect
     * from Utils is pushed to PlayerConfig before the client options are set.
     */
    public static boolean frameAspectOnLaunch = true;
    /**
     * resolution holds the last "WxH" string from parseVideoResolution and is added to every
     * parsed profile. pendingExtMessage holds the newest displayChanged message that arrived while
     * isStreaming was false; doCallbackSuccess replays it once.
     */
    private static String resolution, pendingExtMessage = null;
    /**
     * Lets LaunchCost.endTraceCostTime run at most once per session from doCallbackFailure;
     * recycle() rearms it.
     */
    private static volatile AtomicBoolean traceCostEnded = new AtomicBoolean(false);
    /**
     * Set once a failure, user exit or interruption has been reported through doCallbackFailure.
     * Later failures are dropped until recycle(), and the flag also allows doCallbackTerminated to
     * report.
     */
    private static volatile AtomicBoolean callbackInvoked = new AtomicBoolean(false);
    /**
     * Set after onSuccess; the second condition under which doCallbackTerminated may report.
     */
    private static volatile AtomicBoolean successInvoked = new AtomicBoolean(false);
    /**
     * Exposed through isTerminalCallbackInvoked, so outside code can tell whether onTerminated has
     * already been delivered in this session.
     */
    private static volatile AtomicBoolean terminalCallbackInvoked = new AtomicBoolean(false);
    /**
     * When true, dispatchToPlayer forwards to PlayerSession; when false, it only asks PlayerBase
     * for a new I-frame.
     */
    private static volatile AtomicBoolean streamSdkEnabled = new AtomicBoolean(true);
    /**
     * Target of every notification. While it is null, every notify and do method returns early and
     * messageCallback drops incoming messages, so events posted before setCallback are lost, not
     * queued.
     */
    private static CloudAppClient.Callback mCallback;
    /**
     * Runs on the main looper through uiHandler and maps each message id to one dispatch method.
     * It always returns false, and unknown ids fall to default and are ignored.
     */
    private static final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // With no callback the message is dropped here, 1201 included, so PlayerSession does
            // not get its handleTermination call either.
            if (CloudAppClientInternal.getCallback() == null) {
                return false;
            }
            int what = msg.what;
            switch (what) {
                case 30000:
                    CloudAppClientInternal.dispatchCallbackSuccess();
                    break;
                case 30001:
                    CloudAppClientInternal.dispatchCallbackTerminated();
                    break;
                case 30002:
                    CloudAppClientInternal.dispatchCallbackFailure(msg.arg1, (String) msg.obj);
                    break;
                case 30003:
                    CloudAppClientInternal.dispatchExtMessage(null, (String) msg.obj);
                    break;
                case 30004:
                    CloudAppClientInternal.dispatchExpiredTickWithActivity(null, (Long) msg.obj);
                    break;
                case 30005:
                    CloudAppClientInternal.dispatchRoomInfoUpdate((String) msg.obj);
                    break;
                case 30007:
                    CloudAppClientInternal.dispatchUserIdle();
                    break;
                case 30009:
                    CloudAppClientInternal.dispatchScreenshotUpdate((String) msg.obj);
                    break;
                case 30010:
                    CloudAppClientInternal.dispatchActionMessage((String) msg.obj);
                    break;
                case 30012:
                    CloudAppClientInternal.dispatchScreenshotAuthFailed((String) msg.obj);
                    break;
                case 30013:
                    CloudAppClientInternal.dispatchScreenshotFailed((String) msg.obj);
                    break;
                case 30014:
                    // A null obj means no code came with the message, so the current retry count
                    // from RetryHelper is reported instead.
                    int dispatchRetryCode = msg.obj == null ? RetryHelper.getInstance().getRetryCount() : (Integer) msg.obj;
                    CloudAppClientInternal.dispatchRetry(dispatchRetryCode);
                    break;
                case 7000:
                    Log.info("CloudAppClientInternal", "MSGID_UI_PAUSE_TIMEOUT callbackFailure");
                    // Goes through callbackFailure, so the retry rules apply. The text is the
                    // background_timeout resource.
                    CloudAppClientInternal.callbackFailure(5021017, AppContext.get().getResources().getString(R.string.background_timeout));
                    break;
                case 7001:
                    // Uses the message text when one is given, else the poor_network resource, and
                    // reports it as 5021019 through callbackFailure.
                    String errorMessage = msg.obj == null ? AppContext.get().getResources().getString(R.string.poor_network) : msg.obj.toString();
                    CloudAppClientInternal.callbackFailure(5021019, errorMessage);
                    break;
                case 300060:
                    CloudAppClientInternal.dispatchAcquireCtrl((String) msg.obj);
                    break;
                case 300061:
                    CloudAppClientInternal.dispatchPermissionRequest((String) msg.obj);
                    break;
                case 300070:
                    CloudAppClientInternal.dispatchPermissionResult((String) msg.obj);
                    break;
                case 300080:
                    CloudAppClientInternal.dispatchHttpResponse((String) msg.obj);
                    break;
                case 300090:
                    // A reboot result whose JSON code is 1 is a success, and the whole JSON is
                    // passed on. Any other code, a missing one (-1) included, reports the message
                    // field as a failure. Empty input reports the reboot_failed resource, and
                    // unparsable JSON reports the exception text.
                    try {
                        if (msg.obj != null && !TextUtils.isEmpty(msg.obj.toString())) {
                            JSONObject rebootMsgJson = new JSONObject(msg.obj.toString());
                            if (1 == rebootMsgJson.optInt("code", -1)) {
                                CloudAppClientInternal.dispatchRebootSuccess(rebootMsgJson.toString());
                            } else {
                                CloudAppClientInternal.dispatchRebootFailed(rebootMsgJson.optString("message"));
                            }
                        } else {
                            CloudAppClientInternal.dispatchRebootFailed(AppContext.get().getString(R.string.streamsdk_ui_reboot_failed));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CloudAppClientInternal.dispatchRebootFailed(e.getMessage());
                    }
                    break;
                case 1210:
                    // arg1 is reduced to 1 or 0 before it reaches the client; for example, 2
                    // becomes 0.
                    int orientation = CloudAppClientInternal.toBinaryFlag(msg.arg1);
                    CloudAppClientInternal.dispatchOrientationChange(orientation);
                    break;
                case 1217:
                    CloudAppClientInternal.dispatchExitConfirm();
                    break;
                case 1206:
                    CloudAppClientInternal.handleProfileObject(msg.obj);
                    break;
                case 1208:
                    // Only stores the resolution for later profiles; nothing is sent to the client
                    // here.
                    CloudAppClientInternal.parseVideoResolution(msg.obj.toString());
                    break;
                case 1213:
                    CloudAppClientInternal.notifyProfileChanged(msg.obj);
                    break;
                case 1201:
                    Object message = msg.obj;
                    int code = msg.arg1;
                    // Code 7001 is left alone here because message 7001 has its own failure path.
                    // Other codes go to PlayerSession.handleTermination once, guarded by
                    // isTerminationHandled, with a null message turned into an empty string, and
                    // the session is then marked not running.
                    if (7001 == code) {
                        Log.info("CloudAppClientInternal", "MSGID_UI_TERMINATE -> MSGID_UI_PAUSE_TIMEOUT has callback not do sth.");
                        break;
                    } else {
                        Log.info("CloudAppClientInternal", String.format("===handleTermination code is %s , message is %s== retrying is %s  setup state is %s ", code, message, RetryHelper.getInstance().isRetrying(), PlayerSession.getInstance().isLaunching()));
                        if (!PlayerSession.getInstance().isTerminationHandled()) {
                            PlayerSession.getInstance().handleTermination(code, message == null ? "" : String.valueOf(message));
                            PlayerSession.getInstance().setRunning(false);
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever thread posts.
     * Messages from one thread are handled in the order they were posted.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper(), CloudAppClientInternal.messageCallback);

    public static void dispatchScreenshotUpdate(String data) {
        CloudAppClientInternal.notifyScreenshotUpdate(data);
    }

    /**
     * Removes profile.json under the SDK data dir only when that path exists as a directory. The
     * directory check is logged either way.
     */
    private static void deleteProfileFile() {
        String path = AcsConfig.getDataDir() + File.separator + "profile.json";
        File profileFile = new File(path);
        boolean dir = profileFile.isDirectory();
        Log.info("CloudAppClientInternal", " profile is dir = " + dir);
        if (profileFile.exists() && dir) {
            Log.info("CloudAppClientInternal", " file isDirectory  %s , delete profile  is %s ", profileFile.isDirectory(), profileFile.delete());
        }
    }

    /**
     * Calls recycle() first, even with no callback, which clears the launch-phase guards and
     * resets RetryHelper and StateUtils. A failure reported before the first frame therefore no
     * longer blocks a later one, and the termination guard is rearmed.
     */
    private static void doCallbackSuccess() {
        CloudAppClientInternal.recycle();
        Log.info("CloudAppClientInternal", "======= doCallbackSuccess begin======");
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onSuccess();
        // Set only after onSuccess, so doCallbackTerminated can later report the end of this
        // session.
        CloudAppClientInternal.successInvoked.set(true);
        // From here on, displayChanged messages are delivered at once instead of being held in
        // pendingExtMessage.
        PlayerLauncher.getInstance().putCachedBoolean("isStreaming", true);
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder().append("DisplayChangedMsg BeforeFirstFrame "), pendingExtMessage, "CloudAppClientInternal");
        // Replays the displayChanged message held back before streaming began, once and with a
        // null activity, then clears it.
        if (!TextUtils.isEmpty(pendingExtMessage)) {
            CloudAppClientInternal.mCallback.onExtMessageReceived(null, pendingExtMessage);
            pendingExtMessage = null;
        }
        Log.info("CloudAppClientInternal", "======= doCallbackSuccess end======");
    }

    public static void callbackFailureToUi(int code, String errmsg) {
        IntConcatLogHelper.logConcatInt(" callbackFailureToUi  ", code, "CloudAppClientInternal");
        // arg1 carries the code and obj the message. messageCallback hands both to
        // dispatchCallbackFailure on the main thread.
        uiHandler.obtainMessage(30002, code, -1, errmsg).sendToTarget();
    }

    private static void doCallbackTerminated() {
        Log.info("CloudAppClientInternal", new StringBuilder(" ======mTerminalCallbackInvoked====== ").append(CloudAppClientInternal.terminalCallbackInvoked.get()).toString());
        // onTerminated is sent only after a success or result callback has fired (successInvoked
        // or callbackInvoked), and at most once until recycle() resets terminalCallbackInvoked.
        if (CloudAppClientInternal.mCallback == null || (!CloudAppClientInternal.callbackInvoked.get() && !CloudAppClientInternal.successInvoked.get()) || CloudAppClientInternal.terminalCallbackInvoked.get()) {
            return;
        }
        // Set before the callback runs, so a second termination message cannot report again.
        CloudAppClientInternal.terminalCallbackInvoked.set(true);
        CloudAppClientInternal.mCallback.onTerminated();
        // The stream is marked stopped, so later displayChanged messages are held back again.
        PlayerLauncher.getInstance().putCachedBoolean("isStreaming", false);
    }

    public static void callbackHttpResponse(final String res) {
        DispatchConcatLogHelper.logConcatStrings("callbackHttpResponse == ", res, "CloudAppClientInternal");
        // Callable from any thread: the response is queued as 300080 and reaches onHttpResponse on
        // the main thread.
        uiHandler.obtainMessage(300080, res).sendToTarget();
    }

    /**
     * Exposes the same callback that uiHandler uses, so another Handler can feed it the same
     * message ids.
     */
    public static Handler.Callback getMessageCallback() {
        return CloudAppClientInternal.messageCallback;
    }

    public static void dispatchScreenshotAuthFailed(String data) {
        CloudAppClientInternal.notifyScreenshotAuthFailed(data);
    }

    public static void callbackPermissionResult(final String data) {
        DispatchConcatLogHelper.logConcatStrings("callbackPermissionResult == ", data, "CloudAppClientInternal");
        uiHandler.obtainMessage(300070, data).sendToTarget();
    }

    public static boolean hasActiveSession() {
        return PlayerSession.getInstance().hasActiveSession();
    }

    public static void callbackRebootToUi(String result) {
        DispatchConcatLogHelper.logConcatStrings("callbackRebootToUi == ", result, "CloudAppClientInternal");
        // The result is read on the main thread by case 300090, which decides success or failure
        // from its code field.
        uiHandler.obtainMessage(300090, result).sendToTarget();
    }

    private static void notifyHttpResponse(String json) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onHttpResponse(json);
    }

    private static void notifyActionMessage(String data) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onActionMessage(data);
    }

    public static void dispatchScreenshotFailed(String data) {
        CloudAppClientInternal.notifyScreenshotFailed(data);
    }

    public static void dispatchRoomInfoUpdate(String data) {
        CloudAppClientInternal.notifyRoomInfoUpdate(data);
    }

    public static void dispatchOrientationChange(int flag) {
        CloudAppClientInternal.notifyOrientationChange(flag);
    }

    public static void dispatchHttpResponse(String data) {
        CloudAppClientInternal.notifyHttpResponse(data);
    }

    public static void postAcquireCtrl(String info) {
        uiHandler.obtainMessage(300060, info).sendToTarget();
    }

    public static void dispatchActionMessage(String data) {
        CloudAppClientInternal.notifyActionMessage(data);
    }

    public static void dispatchRebootSuccess(String msg) {
        CloudAppClientInternal.notifyRebootSuccess(msg);
    }

    public static void postRoomInfoUpdate(String data) {
        uiHandler.obtainMessage(30005, data).sendToTarget();
    }

    /**
     * data is JSON with an action and a message string. Most actions pass the whole data to
     * onExtMessageReceived, but the default branch parses message as JSON and passes only that
     * inner text. A parse error, non-JSON data included, is logged and nothing is delivered.
     */
    private static void parseExtMessage(Activity activity, String data) {
        DispatchConcatLogHelper.logConcatStrings(" doParseExtMessage ", data, "CloudAppClientInternal");
        if (mCallback == null) {
            Log.info("CloudAppClientInternal", "=== doParseExtMessage mCallback is null return ");
            return;
        }
        try {
            JSONObject message = new JSONObject(data);
            String msg = message.optString("message");
            String action = message.optString("action");
            Log.info("CloudAppClientInternal", "=== doParseExtMessage action is " + action);
            String code;
            String errorMsg;
            String pkg;
            JSONObject messageObj;
            switch (action) {
                // The inner code picks the callback. 60120001 reports an installed package.
                // 60120002 reports a failed install, which is also uploaded through ObsUploader.
                // Other codes are ignored, and errors in the inner JSON are printed and swallowed.
                case "platformMessage":
                    try {
                        messageObj = new JSONObject(msg);
                        code = messageObj.optString("code");
                        errorMsg = messageObj.optString("message");
                        pkg = messageObj.optString("pkg");
                        if (String.valueOf(60120001).equals(code)) {
                            mCallback.onApkInstalled(pkg);
                        }
                        if (String.valueOf(60120002).equals(code)) {
                            Log.debug("CloudAppClientInternal", "sendInstallFailedMessage", messageObj);
                            ObsUploader.reportInstallFailed(null, pkg, msg);
                            mCallback.onApkInstallFailed(pkg, errorMsg);
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Before the first frame (isStreaming false), only the newest message is kept,
                // replacing any earlier one, and doCallbackSuccess replays it. While streaming,
                // the message is delivered now and any held one is dropped.
                case "displayChanged":
                    boolean isStreaming = PlayerLauncher.getInstance().getCachedBoolean("isStreaming", false);
                    if (isStreaming) {
                        CloudAppClientInternal.pendingExtMessage = null;
                        mCallback.onExtMessageReceived(activity, data);
                    } else {
                        CloudAppClientInternal.pendingExtMessage = data;
                    }
                    break;
                case "maintenance":
                case "reboot_progress":
                    mCallback.onExtMessageReceived(activity, data);
                    break;
                case "cpPayment":
                    mCallback.onPayment(activity, data);
                    break;
                case "extraMessage":
                    // Handed to PlayerSession as the parsed outer object; the client is not
                    // called.
                    PlayerSession.getInstance().handleExtraMessage(message);
                    break;
                case "_cp_installApp":
                case "_cp_uninstallApp":
                case "_cp_installedApps":
                    mCallback.onExtMessageReceived(activity, data);
                    break;
                default:
                    // For an unknown action, message must itself be JSON. An inner action of
                    // getLocalUploadList syncs the upload list for the userPhoneId in the request
                    // bundle without telling the client. Any other inner action reaches
                    // onExtMessageReceived with the inner message text.
                    messageObj = new JSONObject(msg);
                    String innerAction = messageObj.optString("action");
                    if ("getLocalUploadList".equals(innerAction)) {
                        String uniqueId = RequestManager.getInstance().getBundle().getString("userPhoneId");
                        String filesJson = messageObj.optString("data");
                        ObsUploader.syncLauncherUploadList(uniqueId, filesJson);
                        break;
                    } else {
                        mCallback.onExtMessageReceived(activity, msg);
                        break;
                    }
            }
        } catch (Exception e) {
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("=== doParseExtMessage error "), "CloudAppClientInternal");
        }
    }

    public static void recycle() {
        // Rearms the per-session guards and resets retry and state tracking. It is called at the
        // start of prepareLaunch and of doCallbackSuccess. mCallback, resolution and
        // pendingExtMessage are kept.
        Log.info("CloudAppClientInternal", "--- recycle ---");
        CloudAppClientInternal.traceCostEnded.set(false);
        CloudAppClientInternal.callbackInvoked.set(false);
        CloudAppClientInternal.successInvoked.set(false);
        CloudAppClientInternal.terminalCallbackInvoked.set(false);
        RetryHelper.getInstance().reset();
        StateUtils.reset();
    }

    public static void dispatchRebootFailed(String msg) {
        CloudAppClientInternal.notifyRebootFailed(msg);
    }

    public static void postScreenshotAuthFailed(String data) {
        uiHandler.obtainMessage(30012, data).sendToTarget();
    }

    private static void notifyAcquireCtrl(String data) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onAcquireCtrl(data);
    }

    private static void notifyPermissionRequest(String data) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onPermissionRequest(data);
    }

    private static void notifyPermissionResult(String data) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onPermissionResult(data);
    }

    private static void notifyRebootFailed(String reason) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onRebootFailed(reason);
    }

    private static void notifyRebootSuccess(String msg) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onRebootSuccess();
    }

    private static void notifyScreenshotAuthFailed(String reason) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onScreenshotAuthFailed(reason);
    }

    private static void notifyScreenshotFailed(String svn) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        // An empty svn is not reported.
        if (TextUtils.isEmpty(svn)) {
            return;
        }
        CloudAppClientInternal.mCallback.onScreenshotFailed(svn);
    }

    /**
     * data is "svn,payload"; for example "a1,xyz" calls onScreenshotUpdate("a1","xyz"). The
     * payload is all that follows the first comma. Fewer than two fields, or an svn that is
     * currently rebooting, means nothing is delivered.
     */
    private static void notifyScreenshotUpdate(String data) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        if (TextUtils.isEmpty(data)) {
            return;
        }
        String[] dataInfo = data.split(",", 2);
        if (dataInfo == null || dataInfo.length < 2) {
            return;
        }
        String svn = dataInfo[0];
        // Screenshots for an svn that RebootHelper marks as rebooting are dropped while it stays
        // in that state.
        if (RebootHelper.getInstance().isDeviceRebooting(svn)) {
            return;
        }
        CloudAppClientInternal.mCallback.onScreenshotUpdate(dataInfo[0], dataInfo[1]);
    }

    private static void notifyRoomInfoUpdate(String data) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onRoomInfoUpdate(data);
    }

    public static boolean isScreenshotSocketRunning(String svn) {
        // True only when the channel is running and this svn has a live connection. The screenshot
        // send methods below check this before sending.
        return ScreenshotChannel.getInstance().isRunning() && ScreenshotChannel.getInstance().isConnected(svn);
    }

    /**
     * Turns a comma-separated key:value profile string into JSON. wifi or 4g labels, in lower or
     * upper case, are renamed to rtt. Spaces are stripped, raw is skipped, fps keeps its integer
     * part, and rtt keeps only its digits and adds rtt2 as twice that value. For example, "wifi:
     * 23ms, fps: 59.9, raw: 1" gives rtt "23", rtt2 "46" and fps "59", plus resolution when it is
     * known. Empty input returns null.
     */
    public static JSONObject parseProfile(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        String sub = "rtt";
        // Only one spelling is replaced: if both wifi and WIFI appear, WIFI stays as it is.
        if (data.contains("wifi")) {
            data = data.replace("wifi", sub);
        } else if (data.contains("WIFI")) {
            data = data.replace("WIFI", sub);
        }
        if (data.contains("4g")) {
            data = data.replace("4g", sub);
        } else if (data.contains("4G")) {
            data = data.replace("4G", sub);
        }
        String[] infos = data.split(",");
        JSONObject jsonObject = new JSONObject();
        int index;
        for (String info : infos) {
            index = info.indexOf(":");
            if (-1 != index) {
                // Only the first two colon fields are used, so "k:1:2" gives the value 1. A pair
                // with an empty value, such as "k:", has no second field; its index error is
                // swallowed and the pair is skipped.
                String[] s = info.split(":");
                try {
                    String key = s[0].replace(" ", "");
                    String value = s[1].replace(" ", "");
                    if ("raw".equals(key)) {
                        continue;
                    }
                    if ("fps".equals(key)) {
                        index = value.indexOf(".");
                        if (-1 != index) {
                            value = value.substring(0, index);
                        }
                    }
                    if (sub.equals(key)) {
                        // Non-digits are removed, so "23ms" becomes "23". If no digits remain,
                        // parseInt fails and rtt2 is skipped, but rtt is still stored as an empty
                        // string.
                        value = value.replaceAll("\\D", "");
                        try {
                            jsonObject.putOpt("rtt2", String.valueOf((Integer.parseInt(value)) * 2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    jsonObject.putOpt(key, value);
                } catch (Exception e) {
                }
            }
        }
        // resolution comes from the last parseVideoResolution call and stays until a later call
        // replaces it.
        if (!TextUtils.isEmpty(resolution)) {
            try {
                jsonObject.putOpt("resolution", resolution);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public static void parseVideoResolution(String data) {
        // Reads player.profile.video, splits it on commas and joins the second and third fields as
        // "WxH"; for example, "x,1280,720" gives "1280x720". A missing object or field throws, is
        // logged, and leaves the previous resolution in place.
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject playerObj = jsonObject.optJSONObject("player");
            JSONObject profile = playerObj.optJSONObject("profile");
            String ProfileSt = profile.optString("video");
            String[] splits = ProfileSt.split(",");
            resolution = String.format("%sx%s", splits[1], splits[2]);
        } catch (Exception e) {
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("parseVideo data error: "), "CloudAppClientInternal");
        }
    }

    public static void sendHelperMessage(String content) {
        HelperObserver.sendHelperMessage(content);
    }

    public static void sendHelperPayload(String content) {
        HelperObserver.sendHelperPayload(content);
    }

    public static void sendMessageOrHelper(String typedContent, String payloadContent) {
        // With a payload and no active session, the typed content goes to the helper and also
        // through the screenshot channel together with the payload. Otherwise it goes to the
        // helper only.
        if (!TextUtils.isEmpty(payloadContent) && !hasActiveSession()) {
            HelperObserver.sendHelperMessage(typedContent);
            ScreenshotChannel.getInstance().sendText(typedContent, payloadContent);
        } else {
            sendHelperMessage(typedContent);
        }
    }

    public void handleExtMessage(String data) {
        // Instance entry point. It passes no activity, so the message always goes through the
        // main-thread queue.
        CloudAppClientInternal.dispatchExtMessageToUi(null, data);
    }

    private static void notifyExitConfirm() {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onExitConfirm();
    }

    public static void callbackPermissionRequest(final String data) {
        // Two messages are posted in order, so on the main thread the client gets onAcquireCtrl
        // and then onPermissionRequest for the same data.
        postAcquireCtrl(data);
        Log.info("CloudAppClientInternal", "callbackPermissionRequestToUi == " + data);
        uiHandler.obtainMessage(300061, data).sendToTarget();
    }

    public static void postCallbackSuccess() {
        // The client receives onSuccess only when this message runs on the main thread, through
        // doCallbackSuccess.
        uiHandler.obtainMessage(30000).sendToTarget();
    }

    public static void notifyProfileReceived(String profileString) {
        // Parsing comes first, so empty input stops before the callback check. After
        // onProfileReceived, the parsed and raw strings are also reported to TraceReporter with
        // the value 200.
        JSONObject result = parseProfile(profileString);
        if (result == null) {
            return;
        }
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onProfileReceived(result.toString());
        TraceReporter.getInstance().report(RequestManager.getInstance().getBundle(), "onProfileReceived", 200L, result.toString(), profileString);
    }

    public static void setScreenMode(int flag) {
        // Flags outside 0 to 3 are ignored.
        if (flag < 0 || flag > 3) {
            return;
        }
        PlayerBase.getInstance().setProfileGroup(flag);
    }

    public static void pauseStream() {
        ScreenshotChannel.getInstance().pause();
    }

    public static void handleProfileObject(Object object) {
        dispatchProfileObject(object);
    }

    public static void sendHelperTyped(String code, JSONObject jsonObject) {
        // With an empty code the JSON is sent as it is; otherwise it is wrapped as
        // {"type":code,"data":json}. A JSONException is printed and nothing is sent.
        try {
            if (TextUtils.isEmpty(code)) {
                HelperObserver.sendHelperJson(jsonObject);
            } else {
                JSONObject typed = new JSONObject();
                typed.put("type", code);
                typed.put("data", jsonObject);
                HelperObserver.sendHelperJson(typed);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void notifyUserIdle() {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onUserIdle();
    }

    public static void resetStream() {
        PlayerBase.getInstance().requestIframe();
    }

    public static void setInputState(int flag) {
        // Only flag 1 enables input; any other value disables it.
        AcsInputEx.setEnabled(flag == 1);
    }

    private static void applyFrameAspectOnLaunch() {
        // Does nothing when frameAspectOnLaunch is false.
        if (frameAspectOnLaunch) {
            int frameAspect = Utils.getCurrentAspect();
            Log.info("CloudAppClientInternal", "FrameAspectOnLaunch, " + frameAspect);
            PlayerConfig.setFrameAspect(frameAspect);
        }
    }

    public static void callbackConnectedSuccess() {
        // Runs on the caller's thread; onLaunched posts it to the main looper. After
        // onConnectedSuccess, a non-empty cached preInstallApps list is sent once, then the cache
        // is set to empty so a later connection does not send it again.
        Log.info("CloudAppClientInternal", "======= callbackConnectedSuccess begin======");
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onConnectedSuccess();
        Log.info("CloudAppClientInternal", "======= callbackConnectedSuccess end======");
        String preInstallApps = PlayerLauncher.getInstance().getCachedString("preInstallApps", "");
        Log.info("CloudAppClientInternal", "preInstallApps " + preInstallApps);
        if (!TextUtils.isEmpty(preInstallApps)) {
            CloudAppClient.sendPreInstallApps(preInstallApps);
            PlayerLauncher.getInstance().putCachedString("preInstallApps", "");
        }
    }

    public static void closeCloudRoom() {
        PlayerSession.getInstance().closeRoom();
    }

    public static void setIdleTime(int idleTime) {
        Log.info("CloudAppClientInternal", "======== idleTime ========" + idleTime);
        // Seconds become milliseconds in long arithmetic, clamped to Integer.MAX_VALUE. For
        // example, 60 gives 60000, while 3000000 gives 3000000000, which is clamped to 2147483647.
        long idleCount = idleTime * 1000L;
        Log.info("CloudAppClientInternal", "======== idleCount ========" + idleCount);
        PlayerConfig.setInputIdle(idleCount <= Integer.MAX_VALUE ? (int) idleCount : Integer.MAX_VALUE);
    }

    public static void releaseAll() {
        // SpUtils, CacheManager, ScreenshotChannel and PlayerBase are released first. The
        // terminated report is posted last, and it still needs an earlier success or failure
        // report before it reaches the client.
        SpUtils.exit();
        CacheManager.getInstance().clear();
        ScreenshotChannel.getInstance().release();
        PlayerBase.release();
        uiHandler.obtainMessage(30001).sendToTarget();
    }

    public static void dispatchAcquireCtrl(String data) {
        CloudAppClientInternal.notifyAcquireCtrl(data);
    }

    private static void notifyOrientationChange(int state) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onOrientationChange(state);
    }

    private static void notifyTickRetry(int code) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onRetry(code);
    }

    public static void postUserIdle() {
        uiHandler.obtainMessage(30007).sendToTarget();
    }

    public static void dispatchUserIdle() {
        CloudAppClientInternal.notifyUserIdle();
    }

    public static void stopScreenRecord() {
        // Errors while building or sending the action are only printed.
        try {
            JSONObject object = new JSONObject();
            object.put("action", "stopScreenRecord");
            AcsAdapter.getInstance().sendMessage(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dispatchCallbackFailure(int code, String res) {
        CloudAppClientInternal.doCallbackFailure(code, res);
    }

    /**
     * If app_extras holds JSON, the client extras are merged into it. If it is not JSON, it is
     * passed on as is. If it is empty, a default object is built with auth and a cachedToken of 1
     * or 0. The result is Base64 encoded without line breaks and stored as auth args under the
     * cloud type, which defaults to "telribex".
     */
    public static void setClientOptions(Bundle roomInfo, boolean isCachedLaunch) {
        String optionsString = roomInfo.getString("app_extras", "");
        String clientOptions;
        if (!TextUtils.isEmpty(optionsString)) {
            try {
                JSONObject options = new JSONObject(optionsString);
                // If building the JSON or adding the extras throws an Exception, the catch below
                // passes on the raw app_extras string unchanged.
                putClientExtras(roomInfo, options);
                boolean keepAlive = options.optBoolean("app_keepalive", false);
                // app_keepalive forces frame aspect 1 and overrides the value set by
                // applyFrameAspectOnLaunch.
                if (keepAlive) {
                    PlayerConfig.setFrameAspect(1);
                }
                clientOptions = options.toString();
            } catch (Exception e) {
                clientOptions = optionsString;
                e.printStackTrace();
            }
        } else {
            JSONObject options = new JSONObject();
            try {
                putClientExtras(roomInfo, options);
                options.putOpt("auth", "cloudapp");
                options.put("cachedToken", isCachedLaunch ? 1 : 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            clientOptions = options.toString();
        }
        String options = Base64.encodeToString(clientOptions.getBytes(), Base64.NO_WRAP);
        cloudType = roomInfo.getString("cloud_type", "telribex");
        Log.info("CloudAppClientInternal", "setClient2CloudOptions options is " + options + ", cloudType " + cloudType + ", isCachedLaunch " + isCachedLaunch);
        CloudAppClientInternal.putAuthInfo(cloudType, options);
    }

    public static void dispatchCallbackTerminated() {
        doCallbackTerminated();
    }

    /**
     * Adds memberId, the group code, the client role, the local IME flag and two URLs.
     * roomMemberRole 1 makes clientId slave; any other value, or a missing key read as 0, makes it
     * master. putOpt skips null values.
     */
    private static void putClientExtras(Bundle roomInfo, JSONObject extras) {
        try {
            extras.putOpt("memberId", RequestManager.getInstance().getMemId());
            extras.putOpt("clientGroupCode", roomInfo.getString("clientGroupCode"));
            extras.putOpt("clientId", roomInfo.getInt("roomMemberRole") == 1 ? "slave" : "master");
            extras.putOpt("localIME", roomInfo.getBoolean("enableLocalIME", false));
            extras.put("wallpaperUrl", roomInfo.getString("wallpaperUrl"));
            extras.put("appStoreDownloadUrl", roomInfo.getString("appStoreDownloadUrl"));
        } catch (Throwable throwable) {
            // Any throwable, checked ones included, is rethrown as it is. In the JSON branch of
            // setClientOptions, the surrounding catch turns an Exception into the raw-string
            // fallback.
            throw sneakyThrow(throwable);
        }
    }

    public static void adjustKeepingTime(int time, IRequestListener listener) {
        Log.info("CloudAppClientInternal", "=========setKeepingTime============" + time);
        try {
            JSONObject object = new JSONObject();
            object.put("action", "adjustKeepingTime");
            // The stream action only ever carries 0 or 60, while PlayerLauncher receives the
            // caller's original time.
            object.put("keeping_time", time <= 0 ? 0 : 60);
            AcsAdapter.getInstance().sendMessage(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when sending the stream action failed.
        PlayerLauncher.getInstance().setAfkTime(time, 0, listener);
    }

    public static void dispatchCallbackSuccess() {
        doCallbackSuccess();
    }

    public static void dispatchExtMessage(Activity activity, String extMsg) {
        CloudAppClientInternal.parseExtMessage(activity, extMsg);
    }

    /**
     * Locks on the class so two failures cannot both pass the callbackInvoked check. The trace
     * cost is closed first, even when the report itself is suppressed. Codes are mapped: 502401
     * becomes 5021002, 7000 becomes 5021017 with the background_timeout text, and 7001 becomes
     * 5021019. Then 5021008 calls onUserExit, 5021201 onInterrupted, 5021306
     * onUpdateTopBackupDomainName, and any other code onFailure plus a failure trace. For example,
     * 7000 ends as onFailure(5021017, the localized background timeout).
     */
    private static void doCallbackFailure(int code, String errorMsg) {
        synchronized (CloudAppClientInternal.class) {
            if (!CloudAppClientInternal.traceCostEnded.get()) {
                CloudAppClientInternal.traceCostEnded.set(true);
                LaunchCost.endTraceCostTime(PlayerLauncher.getInstance().getTraceId(), false, code, errorMsg);
            }
            if (CloudAppClientInternal.mCallback == null || CloudAppClientInternal.callbackInvoked.get()) {
                Log.info("CloudAppClientInternal", String.format("=== doCallbackFailure mCallback is %s , mCallbackInvoked is %s", CloudAppClientInternal.mCallback, CloudAppClientInternal.callbackInvoked.get()));
            } else {
                Log.info("CloudAppClientInternal", String.format("=== doCallbackFailure code is %s , message is %s== retrying is %s state is %s", code, errorMsg, RetryHelper.getInstance().isRetrying(), PlayerSession.getInstance().isLaunching()));
                if (code == 502401) {
                    Log.info("CloudAppClientInternal", String.format(" format %s to %s ", code, 5021002));
                    code = 5021002;
                }
                if (7000 == code) {
                    Log.info("CloudAppClientInternal", "MSGID_UI_PAUSE_TIMEOUT callbackFailure");
                    code = 5021017;
                    errorMsg = Utils.getLocalizedString(String.valueOf(code), AppContext.get().getResources().getString(R.string.background_timeout));
                }
                if (7001 == code) {
                    Log.info("CloudAppClientInternal", "UIERR_LOADING_TIMEOUT callbackFailure");
                    code = 5021019;
                    errorMsg = Utils.getLocalizedString(String.valueOf(code), errorMsg);
                }
                if (5021008 == code) {
                    CloudAppClientInternal.mCallback.onUserExit();
                } else if (5021201 == code) {
                    Log.info("CloudAppClientInternal", "User interrupted callback");
                    CloudAppClientInternal.mCallback.onInterrupted(code, Utils.getLocalizedString(String.valueOf(code), errorMsg));
                } else {
                    Log.info("CloudAppClientInternal", "isPlaying state  no handle , code is " + code);
                    Log.info("CloudAppClientInternal", "is mCallbackInvoked " + CloudAppClientInternal.callbackInvoked.get());
                    if (CloudAppClientInternal.callbackInvoked.get()) {
                        return;
                    }
                    Log.info("CloudAppClientInternal", String.format("mCallback.onFailure code is %s message is %s callback is %s", code, errorMsg, CloudAppClientInternal.mCallback));
                    if (5021306 == code) {
                        CloudAppClientInternal.mCallback.onUpdateTopBackupDomainName(code, Utils.getLocalizedString(String.valueOf(code), errorMsg));
                    } else {
                        CloudAppClientInternal.mCallback.onFailure(code, Utils.getLocalizedString(String.valueOf(code), errorMsg));
                        TraceReporter.getInstance().traceFailure(PlayerLauncher.getInstance().getTraceId(), hasActiveSession(), String.valueOf(code), errorMsg);
                    }
                }
                // Set after every reporting path above, so a user exit or interruption also counts
                // as the one report and enables doCallbackTerminated.
                CloudAppClientInternal.callbackInvoked.set(true);
                PlayerLauncher.getInstance().putCachedBoolean("isStreaming", false);
            }
        }
    }

    public static void dispatchExpiredTickWithActivity(Activity activity, long remainSeconds) {
        CloudAppClientInternal.notifyExpiredTick(activity, remainSeconds);
    }

    public static void postScreenshotFailed(String data) {
        uiHandler.obtainMessage(30013, data).sendToTarget();
    }

    public static void postScreenshotUpdate(String info) {
        uiHandler.obtainMessage(30009, info).sendToTarget();
    }

    public static void setCallback(CloudAppClient.Callback callback) {
        // Messages still queued are delivered to whatever callback is set when they run; a null
        // callback silences all reports.
        CloudAppClientInternal.mCallback = callback;
    }

    public static void sendJsonToStream(JSONObject json, int format) {
        ScreenshotChannel.getInstance().sendWithFormat(json, format);
    }

    public static String getSlotInfo() {
        // Builds uid, id, admin, enableControl and hasAdmin from the adapter's current slot. A
        // JSONException is printed, and the fields added so far are still returned.
        JSONObject root = new JSONObject();
        Slot slot = AcsAdapter.getInstance().getSlotInfo();
        try {
            root.putOpt("uid", slot.userId);
            root.putOpt("id", slot.id);
            root.putOpt("admin", slot.admin);
            root.putOpt("enableControl", slot.hasCtrl());
            root.putOpt("hasAdmin", slot.hasAdmin());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    public static boolean isTerminalCallbackInvoked() {
        return CloudAppClientInternal.terminalCallbackInvoked.get();
    }

    public static void setStreamFlag(boolean enable, String data) {
        // enable is sent as 1 or 0.
        ScreenshotChannel.getInstance().setFlag(enable ? 1 : 0, data);
    }

    /**
     * Opens the screenshot connections of several devices at once: the first deviceCount ids of
     * "userPhoneIds" are connected, and every other key of connectOptions goes into the request.
     */
    public static void connectDevices(JSONObject connectOptions, int deviceCount) {
        List<String> userPhoneIds = new ArrayList<>();
        org.json.JSONArray ids = connectOptions.optJSONArray("userPhoneIds");
        // Stops at deviceCount or at the end of the array. A missing array, or a count of 0 or
        // less, gives an empty list. For example, ids a, b, c with count 2 connect a and b.
        for (int i = 0; ids != null && i < ids.length() && userPhoneIds.size() < deviceCount; i++) {
            userPhoneIds.add(ids.optString(i));
        }
        Bundle bundle = new Bundle();
        for (java.util.Iterator<String> keys = connectOptions.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"userPhoneIds".equals(key)) {
                // Every other value is stored in its string form.
                bundle.putString(key, connectOptions.optString(key));
            }
        }
        Log.info("CloudAppClientInternal", "connectDevices " + userPhoneIds);
        CloudAppClient.connectWsScreenshotAppRestart(bundle, userPhoneIds);
    }

    /**
     * A custom message for the cloud app: its identifier and its body, which may be null.
     */
    public static void sendExtMessageToCloud(String id, String body) {
        try {
            // putOpt leaves out body when it is null, so the message then carries only id.
            com.cylara.acsdk.helper.ExtendHandler.sendExtraMessage(new JSONObject().put("id", id).putOpt("body", body));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static CloudAppClient.Callback getCallback() {
        return CloudAppClientInternal.mCallback;
    }

    public static void setPlayerOption(int key, Object value) {
        PlayerSession.getInstance().setOption(key, value);
    }

    public static void sendHelperCodes(int... code) {
        HelperObserver.sendHelperTyped(code);
    }

    public static void postExtMessage(String data) {
        uiHandler.obtainMessage(30003, data).sendToTarget();
    }

    public static void setDefaultBundleFields(Bundle roomInfo) {
        if (roomInfo == null) {
            return;
        }
        // Overwrites pkgName with "android" and empties both config fields; a null bundle is
        // ignored.
        roomInfo.putString("pkgName", "android");
        roomInfo.putString("config", "");
        roomInfo.putString("config_pkg_name", "");
    }

    public static void putAuthInfo(String feature, String args) {
        // An empty feature clears both native entries and ignores args.
        if (TextUtils.isEmpty(feature)) {
            AcsConfig.nativePutInfo("authFeature", null);
            AcsConfig.nativePutInfo("authArgs", null);
        } else {
            AcsConfig.nativePutInfo("authFeature", feature);
            AcsConfig.nativePutInfo("authArgs", args);
        }
    }

    public static void writeExtMessageToFile(String data, String path) {
        // Empty data sends nothing. Otherwise the data is Base64 encoded without line breaks and
        // sent as an _extMessage2File action together with the target path.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("action", "_extMessage2File");
            object.put("path", path);
            object.put("data", Base64.encodeToString(data.getBytes(), Base64.NO_WRAP));
            AcsAdapter.getInstance().sendMessage(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dispatchPermissionResult(String data) {
        CloudAppClientInternal.notifyPermissionResult(data);
    }

    public static boolean sendScreenshotJson(String svn, JSONObject data) {
        // Returns false without sending when the channel is down or this svn is not connected.
        // true only means the data was handed to the channel.
        if (!CloudAppClientInternal.isScreenshotSocketRunning(svn)) {
            DispatchConcatLogHelper.logConcatStrings("isScreenshotSocketRunning false ", svn, "CloudAppClientInternal");
            return false;
        }
        ScreenshotChannel.getInstance().sendJson(data, svn);
        return true;
    }

    public static void postActionMessage(String data) {
        uiHandler.obtainMessage(30010, data).sendToTarget();
    }

    public void handleExpiredTick(long remainSeconds) {
        // Instance form of dispatchExpiredTick with no activity, so the tick is always posted to
        // the main thread.
        CloudAppClientInternal.dispatchExpiredTick(null, remainSeconds);
    }

    /**
     * Order matters. recycle() clears the previous session's guards first. Frame aspect and stream
     * mode are applied before setClientOptions, so app_keepalive can still switch the frame aspect
     * to 1 afterwards.
     */
    public static void prepareLaunch(Bundle roomInfo, CloudAppBizType type) {
        CloudAppClientInternal.recycle();
        // An empty CloudAppClient.mSdkVersion falls back to the built-in version string.
        AcsSdk.setSdkVersion(TextUtils.isEmpty(CloudAppClient.mSdkVersion) ? "9.1.68" : CloudAppClient.mSdkVersion);
        Serializable serializable = roomInfo.getSerializable("player_type");
        // player_type is applied only when it really is a PlayerType; otherwise the RequestManager
        // setting is left unchanged.
        if (serializable != null && serializable instanceof PlayerType) {
            Log.info("CloudAppClientInternal", " playerType is " + serializable);
            RequestManager.setPlayerType((PlayerType) serializable);
        }
        List<String> devices = specialDevices;
        String model = Build.MODEL;
        // Build.MODEL must match a listed model exactly.
        if (devices.contains(model)) {
            Log.info("CloudAppClientInternal", String.format("special device is %s , disable vdecOptimize", model));
            AcsConfigEx.setVdecOptimize(0);
        }
        // Copies accessToken into originalAccessToken only when Utils.isUseAuthToken agrees.
        if (Utils.isUseAuthToken(roomInfo)) {
            roomInfo.putString("originalAccessToken", roomInfo.getString("accessToken"));
        }
        // A null type is stored as the value of NORMAL.
        roomInfo.putInt("bizType", (type == null ? CloudAppBizType.NORMAL : type).getValue());
        applyFrameAspectOnLaunch();
        PlayerBase.getInstance().setPlayTracks(3);
        setClientOptions(roomInfo, roomInfo.getBoolean("cacheLaunch", false));
        // The profile.json cleanup and the reconnect reset come last, after the options have been
        // pushed.
        deleteProfileFile();
        PlayerSession.getInstance().setReconnecting(false);
    }

    public static boolean sendScreenshotText(String svn, String data) {
        // Same check as sendScreenshotJson; the text is sent unchanged.
        if (!CloudAppClientInternal.isScreenshotSocketRunning(svn)) {
            DispatchConcatLogHelper.logConcatStrings("isScreenshotSocketRunning false ", svn, "CloudAppClientInternal");
            return false;
        }
        ScreenshotChannel.getInstance().sendText(data, svn);
        return true;
    }

    private static void dispatchProfileObject(Object object) {
        // A null object is ignored; anything else is parsed from its toString().
        if (object == null) {
            return;
        }
        notifyProfileReceived(object.toString());
    }

    public static void dispatchExtMessageToUi(Activity activity, String data) {
        // With an activity, the message is parsed at once on the caller's thread and the callback
        // receives that activity. Without one, it is queued as 30003 and parsed on the main thread
        // with a null activity.
        if (activity != null) {
            CloudAppClientInternal.parseExtMessage(activity, data);
        } else {
            CloudAppClientInternal.postExtMessage(data);
        }
    }

    private static void notifyExpiredTick(Activity activity, long remainSeconds) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        CloudAppClientInternal.mCallback.onExpiredTick(activity, remainSeconds);
    }

    public static void dispatchToPlayer(String key, String value, String svn) {
        if (CloudAppClientInternal.streamSdkEnabled.get()) {
            PlayerSession.getInstance().dispatch(key, value, svn);
        } else {
            PlayerBase.getInstance().requestIframe();
        }
    }

    public static void dispatchToPlayerIndexed(String key, String value, int track, String svn) {
        PlayerSession.getInstance().dispatchIndexed(key, value, track, svn);
    }

    public static void dispatchToPlayerArgs(String key, String... args) {
        PlayerSession.getInstance().dispatchArgs(key, args);
    }

    public static void dispatchToPlayerVarargs(String... values) {
        PlayerSession.getInstance().dispatchValues(values);
    }

    public static void postRetry(int code) {
        uiHandler.obtainMessage(30014, code).sendToTarget();
    }

    public static void setPlayerState(boolean state, boolean fromUi) {
        // fromUi gives cause 2, otherwise 3. Stopping also pauses PlayerBase; starting does not
        // resume it here.
        int cause = fromUi ? 2 : 3;
        PlayerSession.getInstance().setPlaying(state, cause);
        if (!state) {
            PlayerBase.getInstance().pause(true, 3);
        }
    }

    public static void startScreenRecord(String url, Map<String, String> header) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", "startScreenRecord");
            object.put("uploadUrl", url);
            // uploadHeader is added only for a non-empty map. Errors while building or sending are
            // only printed.
            if (header != null && !header.isEmpty()) {
                JSONObject headerObj = new JSONObject();
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    headerObj.put(entry.getKey(), entry.getValue());
                }
                object.put("uploadHeader", headerObj);
            }
            AcsAdapter.getInstance().sendMessage(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int toBinaryFlag(int flag) {
        // 1 stays 1, and every other value, for example 2 or -1, becomes 0.
        return flag == 1 ? 1 : 0;
    }

    public static boolean requestCloudAppPermission(PermissionListener listener, String... permissions) {
        // Without a callback the request is refused with false; otherwise the client's answer is
        // returned.
        if (CloudAppClientInternal.mCallback == null) {
            return false;
        }
        return CloudAppClientInternal.mCallback.onCloudAppPermissionRequest(listener, permissions);
    }

    public static void dispatchPermissionRequest(String data) {
        CloudAppClientInternal.notifyPermissionRequest(data);
    }

    public static void dispatchExitConfirm() {
        CloudAppClientInternal.notifyExitConfirm();
    }

    public static void dispatchRetry(int code) {
        CloudAppClientInternal.notifyTickRetry(code);
    }

    public static boolean sendScreenshotJsonQueued(final String svn, final JSONObject data) {
        // Same check as sendScreenshotJson, but the data is queued in the channel instead of being
        // sent directly.
        if (!CloudAppClientInternal.isScreenshotSocketRunning(svn)) {
            DispatchConcatLogHelper.logConcatStrings("isScreenshotSocketRunning false ", svn, "CloudAppClientInternal");
            return false;
        }
        ScreenshotChannel.getInstance().queueJson(data, svn);
        return true;
    }

    public static void notifyProfileChanged(Object result) {
        if (CloudAppClientInternal.mCallback == null) {
            return;
        }
        // A String result is appended, so "ok" gives "success : ok". Any other result, or null,
        // gives just "success".
        String message = result != null && result instanceof String ? "success : " + result : "success";
        CloudAppClientInternal.mCallback.onProfileChangedResult(message);
    }

    // Reports the failure to the UI unless a retry is still pending
    public static void callbackFailure(int code, String errorMsg) {
        // The failure is recorded before the retry check, so the first failure of a session becomes
        // the code the retry path works on.
        RetryHelper.getInstance().markErrorCode(code, errorMsg);
        // While a request is still running, the session is first marked not failed. It is marked
        // failed only when the failure is actually posted below.
        if (RequestManager.isRequesting()) {
            PlayerSession.getInstance().setFailed(false);
        }
        // 5021201 is never held back, even when RetryHelper lists it as a retry code.
        if (RetryHelper.getInstance().shouldRetry()
                && RetryHelper.getInstance().isRetryCode(code) && code != 5021201) {
            IntConcatLogHelper.logConcatInt(" callbackFailure need retry ", code, "CloudAppClientInternal");
            return;
        }
        callbackFailureToUi(code, errorMsg);
        PlayerSession.getInstance().setFailed(true);
    }

    public static void postExpiredTick(long remainSeconds) {
        // The remaining seconds are boxed here, and case 30004 unboxes them as a Long.
        uiHandler.obtainMessage(30004, Long.valueOf(remainSeconds)).sendToTarget();
    }

    public static void dispatchExpiredTick(Activity activity, long remainSeconds) {
        if (activity != null) {
            CloudAppClientInternal.notifyExpiredTick(activity, remainSeconds);
        } else {
            CloudAppClientInternal.postExpiredTick(remainSeconds);
        }
    }

    public static void prepareDefaultLaunch(Bundle roomInfo) {
        // Same as prepareLaunch with the NORMAL biz type.
        prepareLaunch(roomInfo, (CloudAppBizType) null);
    }

    public static void sendToPlayerArgs(String key, String... args) {
        PlayerSession.getInstance().sendArgs(key, args);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast is erased at run time, so the original throwable is thrown unchanged.
        // The method never returns normally.
        throw ((T) t);
    }

    /**
     * Platform switches set by the client before a launch (CloudAppClient.useCpcApi and friends).
     */
    public static final class Config {
        public static boolean IS_CPC_API = false;
        public static boolean useClientToken = false;
        public static boolean isPoolApi = false;
        public static boolean asyncStream = false;
        public static boolean debug = false;
        public static boolean verifyTokenByTelribex = false;
    }

    /**
     * Called by the player after uiPostTermination has mapped the native code. Goes through
     * callbackFailure, so a retryable code is held back while retries remain.
     */
    public static void notifyTermination(int code, String msg) {
        Log.info("CloudAppClientInternal", "notifyTermination code " + code + ", msg " + msg);
        callbackFailure(code, msg);
    }

    public static void notifyError(int code, String msg) {
        // Skips RetryHelper: the error goes straight to the main thread, where doCallbackFailure
        // still allows one report per session.
        callbackFailureToUi(code, msg);
    }

    public static void notifyGatewayError(int code, String desc) {
        Log.info("CloudAppClientInternal", "notifyGatewayError code " + code + ", desc " + desc);
        // Unlike notifyError, the code goes through callbackFailure and its retry rules.
        callbackFailure(code, desc);
    }

    /**
     * The termination the player screen decided on (no retry left): it goes straight to the
     * client, still once per session.
     */
    public static void onTerminate(int code, String msg) {
        callbackFailureToUi(code, msg);
    }

    public static void onTerminated() {
        // Posts the same message as releaseAll; doCallbackTerminated decides whether the client
        // hears it.
        uiHandler.obtainMessage(30001).sendToTarget();
    }

    /**
     * The single shared instance, for the two instance methods; all state is static.
     */
    private static final CloudAppClientInternal INSTANCE = new CloudAppClientInternal();

    public static CloudAppClientInternal getInstance() {
        return INSTANCE;
    }

    /**
     * The session was stopped from outside (e.g. the fire shield check); the client hears it as
     * onInterrupted.
     */
    public static void onInterrupted(final int code, final String msg) {
        Log.info("CloudAppClientInternal", "onInterrupted code " + code + ", msg " + msg);
        // Posted directly instead of going through doCallbackFailure, so callbackInvoked is not
        // set and a later failure can still be reported.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onInterrupted(code, Utils.getLocalizedString(String.valueOf(code), msg));
                }
            }
        });
    }

    public static void onLaunched() {
        // Connection success is posted to the main thread as a Runnable without a message id and
        // has no one-shot guard.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                callbackConnectedSuccess();
            }
        });
    }

    public static void onFirstFrame() {
        // The first frame is the point where onSuccess is reported.
        postCallbackSuccess();
    }

    public static void onRetrying(int code) {
        postRetry(code);
    }

    public static void onRightsResult(String result) {
        callbackHttpResponse(result);
    }

    public static void onRoomReqPerm(String data) {
        callbackPermissionRequest(data);
    }

    public static void onRoomRspPerm(String data) {
        callbackPermissionResult(data);
    }

    /**
     * Room members changed: the client gets the raw slots info and the room info update.
     */
    public static void onSlotsInfo(final String data) {
        // Both reports go to the main looper. The slots Runnable is posted first, so onSlotsInfo
        // runs before onRoomInfoUpdate for the same data.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onSlotsInfo(data);
                }
            }
        });
        postRoomInfoUpdate(data);
    }

    public static void onServerNotice(String data) {
        // Server notices reach the client as action messages.
        postActionMessage(data);
    }

    /**
     * The cloud asks for a shortcut; the event is handed on as a "createShortcut" action message.
     */
    public static void onCreateShortcut(String data) {
        try {
            JSONObject event = new JSONObject(data);
            // An action already present is kept. Invalid JSON is logged and nothing is posted.
            if (TextUtils.isEmpty(event.optString("action"))) {
                event.put("action", "createShortcut");
            }
            postActionMessage(event.toString());
        } catch (JSONException e) {
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("onCreateShortcut error "), "CloudAppClientInternal");
        }
    }

    public static void onStreamStopping() {
        Log.info("CloudAppClientInternal", "onStreamStopping");
        // Until the next success, displayChanged messages are held in pendingExtMessage again.
        PlayerLauncher.getInstance().putCachedBoolean("isStreaming", false);
    }

    /**
     * The cached launch of this user was refused by the server, so it is dropped.
     */
    public static void onLicenseUnavailable() {
        Log.info("CloudAppClientInternal", "onLicenseUnavailable");
        PlayerLicenseCache.getInstance().clean(PlayerLauncher.getInstance().getCachedBundle());
    }

    public static final class Features {
        public static boolean firstEnabled = true;
        public static boolean secondEnabled = true;
        public static boolean thirdEnabled = true;
        public static boolean fourthEnabled = true;
    }
}
