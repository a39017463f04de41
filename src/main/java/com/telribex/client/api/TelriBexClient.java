package com.telribex.client.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.PlayerType;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.helper.ExtendHandler;
import com.cylara.acsdk.helper.LogcatHelper;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log;

import java.io.File;

import org.json.JSONObject;

/**
 * Main facade of telribex-client Sdk. Its methods can be divided in two
 * categories:
 * <ul>
 * <li>Client lifecycle management: used during the whole lifetime of the
 * application.</li>
 * <li>Media session management: and used during the lifetime of the cloud
 * session.</li>
 * </ul>
 * <br>
 * <p>
 * <b>Client lifecycle management</b>
 * <ol>
 * <li>Before using the SDK methods of this class call
 * {@link #init(android.content.Context, CloudAppClient.Callback)} passing it a valid
 * {@link CloudAppClient.Callback} object.</li>
 * <li>Calling {@link #version()} gets the current version of the SDK.</li>
 * <li>You can call {@link #getDeviceId()} after {@link #init} to
 * retrieve the unique ID of the current device.</li>
 * <li>When you don't use telribex-client anymore call
 * {@link #fini}.</li>
 * </ol>
 */
final public class TelriBexClient {

    private static final String TAG = "TelriBexClient";

    private static PlayerFragment mPlayerFragment;

    private TelriBexClient() {
    }

    /**
     * Used for media session management, bind view
     *
     * @param playerFragment the fragment showing the stream, or null to unbind
     */
    public static void bindFragment(PlayerFragment playerFragment) {
        Log.info(TAG, "bindFragment == " + playerFragment);
        // Passing null only clears the stored reference. The previously bound fragment is not told
        // to drop its player here. Only stop calls bindPlayer(null).
        TelriBexClient.mPlayerFragment = playerFragment;
        if (mPlayerFragment != null) {
            // The callback is read once at bind time. This hands the fragment whatever
            // CloudAppClientInternal holds at this moment.
            mPlayerFragment.setCallback(CloudAppClientInternal.getMessageCallback());
            mPlayerFragment.bindPlayer(AcsPlayerService.getInstance());
        }
    }

    /**
     * Used for media session management ,connect multi Devices
     */
    public static void connectDevices(JSONObject connectOptions, int deviceCount) {
        CloudAppClientInternal.connectDevices(connectOptions, deviceCount);
    }

    /**
     * Used for media session management ,disconnect multi Devices
     */
    public static void disconnectDevices() {
        CloudAppClient.disconnectDevices();
    }
    /**
     * Used for media session management,enable Player Stretch
     * @param enablePlayerStretch
     */
    public static void enablePlayerStretch(boolean enablePlayerStretch) {
        // This sets PlayerFragment-wide state through a static call. Only the stretch flag varies;
        // the other four arguments are always the same.
        PlayerFragment.initialize(true, false, enablePlayerStretch, false, false);
    }

    /**
     * Dispose the resource applied during initialization.
     */
    public static void fini() {
        Log.info(TAG, "==== fini ===== ");
        CloudAppClient.fini();
    }

    /**
     * Gets the unique ID of the current device
     *
     * @return unique device ID
     */
    public static String getDeviceId() {

        return Utils.getDeviceId();
    }

    /**
     * Cloud Phone do not need rotate
     *
     * @return always 1
     */
    @Deprecated
    public static int getPlayerOrientation() {
        // Fixed value, independent of any session state.
        return 1;
    }

    /**
     * Used for media session management
     *
     * @return whether is in session
     */
    public static boolean isPlaying() {

        return CloudAppClientInternal.hasActiveSession();
    }

    /**
     * Does nothing.
     *
     * @param fileName File name of file to be uploaded.
     * @param url      Url of the file to be uploaded.
     * @param req      Upload requested callback
     */
    public final static void uploadFile(String fileName, String url,
                                        IRequestListener req) {

    }

    /**
     * pause or resume video streaming and audio streaming.
     *
     * @param pause[in] if pause is true, when player page is pushed background.
     *                  if pause is false. resume streaming.
     */
    public static void pauseStreaming(boolean pause) {

        Log.info(TAG, "=======pauseStreaming=======" + pause);

        // The second flag is always false from this entry point.
        CloudAppClientInternal.setPlayerState(!pause, false);
    }

    /**
     * Send custom message to cloud without a body
     *
     * @param id The identifier of the message
     */
    public static void sendExtMessageToCloud(String id) {
        // A message without a body is sent with a null body.
        sendExtMessageToCloud(id, null);
    }

    /**
     * Send custom message to cloud
     *
     * @param id   The identifier of the message
     * @param body The content of the message
     */

    public static void sendExtMessageToCloud(String id, final String body) {

        Log.info(TAG, "=======sendExtMessageToCloud=======" + id);

        CloudAppClientInternal.sendExtMessageToCloud(id, body);

    }

    /**
     * Sends keyboard event to the StreamSDK's application
     *
     * @param action the button action
     */
    public static void sendKeyEvent(int action) {

        CloudAppClient.sendKeyEvent(action);
    }

    /**
     * Sets a callback function to Telribex to listen to various Callback
     * events.
     *
     * @param callback the callback object set to listen the event
     */
    public static void setCallBack(CloudAppClient.Callback callback) {

        Log.info(TAG, "setCallBack == " + callback);
        CloudAppClientInternal.setCallback(callback);
    }

    /**
     * Set the frame aspect of the video for telribex
     *
     * @param aspect aspect ratio
     */
    public static void setCloudScreenAspect(TelriBexAspect aspect) {

        // A null aspect throws NullPointerException here, before anything is logged or applied.
        int videoAspect = aspect.getAspect();
        Log.info(TAG, "frameAspect::  setCloudScreenAspect == " + videoAspect);
        ExtendHandler.setFrameAspect(videoAspect, null);
    }

    /**
     * Set the default video profile for session.
     *
     * @param profile profile code
     */
    public static void setDefaultProfile(int profile) {

        Log.info(TAG, "=======setDefaultProfile=======" + profile);

        // The profile mode is reset to 0 before the default profile is stored, and that order
        // holds on every call.
        com.cylara.acsdk.adapter.PlayerBase.getInstance().setConfig("profileMode", 0);
        com.cylara.acsdk.adapter.PlayerConfig.setDefaultProfileGroup(profile);
    }

    /**
     * Sets the input idle time.
     *
     * @param seconds the idle input time
     */
    public static void setInputIdle(int seconds) {

        CloudAppClientInternal.setIdleTime(seconds);
    }

    /**
     * Sets the player type.
     *
     * @param playerType the requested player type
     */
    public static void setPlayerType(PlayerType playerType) {
        // Any type other than HTTPS_PLAYER maps to 0. A null playerType throws
        // NullPointerException at the switch.
        switch (playerType) {
            case HTTPS_PLAYER:
                com.cylara.acsdk.adapter.PlayerBase.setPlayerType(1);
                break;
            default:
                com.cylara.acsdk.adapter.PlayerBase.setPlayerType(0);
        }
    }

    /**
     * Sets the video profile for the session.
     *
     * @param profile the profile id
     */
    public static void setProfile(int profile) {

        CloudAppClient.setProfile(profile);
    }

    /**
     * Starts a media session.
     *
     * @param playerFragment
     * @param cfgs           session options
     * @return always true
     */
    public synchronized static boolean start(PlayerFragment playerFragment, Bundle cfgs) {
        Log.info(TAG, "=======start=======");

        // This writes "direct" into the caller's own bundle, and the bundle still carries that key
        // after the call. A null cfgs throws NullPointerException here, before any session work
        // starts.
        cfgs.putBoolean("direct", true);

        CloudAppClient.directStart(playerFragment, cfgs);

        // Returns true no matter what directStart did, so this value says nothing about whether
        // the session started.
        return true;

    }

    /**
     * Stops a media session.
     */
    public synchronized static void stop() {

        Log.info(TAG, "=======stop=======");
        // Teardown runs in this order: release player resources, stop retrying, clear shared
        // state, then detach the player from the bound fragment. The fragment stays stored, so a
        // later start can reuse it without calling bindFragment again.
        AcsPlayerService.getInstance().release();
        AcsPlayerService.getInstance().stopRetry();
        com.zallevan.client.utils.StateUtils.reset();
        if (null != mPlayerFragment) {
            mPlayerFragment.bindPlayer(null);
        }

    }

    /**
     * update screenshot when in session
     *
     * @param screenshot true is on, false is off
     */
    public static void updateScreenShot(boolean screenshot) {
        // Same as the two-argument form with null args.
        CloudAppClientInternal.setStreamFlag(screenshot, null);
    }

    /**
     * update screenshot when in session
     *
     * @param screenshot true is on, false is off
     * @param args       additional arguments for this api
     */
    public static void updateScreenShot(boolean screenshot, String args) {
        CloudAppClientInternal.setStreamFlag(screenshot, args);
    }

    /**
     * Get SDK's current version
     * @return the current version of the SDK
     */
    public static String version() {

        StringBuilder sb = new StringBuilder();
        // The result is the fixed SDK version, a comma, then the core version, e.g. "9.1.68,"
        // followed by AcsConfig.getCoreVersion().
        sb.append("9.1.68,").
                append(AcsConfig.getCoreVersion());
        return sb.toString();
    }

    /**
     * Get ZIP log file
     */
    public static File zipLogfile() {
        return LogcatHelper.zipLogs();
    }

    /**
     * Used during the start media session flow, log disabled
     *
     * @param context  the current application context Activity
     * @param callback handle callback
     */
    public static void init(Context context, CloudAppClient.Callback callback) {
        init(context, callback, false);
    }

    /**
     * Used during the start media session flow,<b> enable log</b>
     *
     * @param context         the current application context Activity
     * @param callback        handle callback
     * @param logEnabledParam enable log
     */
    public static void init(Context context, CloudAppClient.Callback callback,
                            boolean logEnabledParam) {
        Bundle cfgs = new Bundle();
        // Only the log flag is set here. Workspace and the forced flags are filled in by the
        // Bundle overload.
        cfgs.putBoolean("enableLog", logEnabledParam);
        TelriBexClient.init(context, callback, cfgs);
    }

    /**
     * Used during the start media session flow
     *
     * @param context  the current application context Activity
     * @param callback handle callback
     * @param cfgs     initialization options
     */
    public synchronized static void init(Context context, CloudAppClient.Callback callback, Bundle cfgs) {

        // Channel and CPC-API mode are forced on every init, whatever the cfgs contain.
        CloudAppClient.setChannel("examplechannelapp");
        CloudAppClient.useCpcApi(false);
        // Works on a copy so the keys added below never end up in the caller's bundle. Unlike
        // start, init leaves its argument untouched.
        Bundle initcfgs = new Bundle(cfgs);
        // The log flag is passed to CloudAppClient.init as an argument and also stays in the
        // bundle. An absent key means logging is off.
        boolean enableLog = initcfgs.getBoolean("enableLog", false);
        initcfgs.putBoolean("integrate_use_direct_no_http", true);
        String workspace = cfgs.getString("workspace", "");
        // An absent or empty "workspace" falls back to the app's external files directory "qcom",
        // or to the app's private "qcom" directory when external storage is unavailable.
        // A caller-supplied non-empty path is passed through unchanged.
        if (TextUtils.isEmpty(workspace)) {
            File qcomDir = context.getExternalFilesDir("qcom");
            if (qcomDir == null) {
                qcomDir = context.getDir("qcom", Context.MODE_PRIVATE);
            }
            workspace = qcomDir.getAbsolutePath();
        }
        initcfgs.putString("workspace", workspace);
        // Stretch is always turned on at init, whatever the caller asked for.
        initcfgs.putBoolean("enableStretch",true);
        // The environment is fixed, so every init here targets PRO_CLUSTER.
        CloudAppClient.init(context, callback, CloudAppEnv.PRO_CLUSTER, enableLog, initcfgs);
        android.util.Log.i(TAG, "init VERSION=" + TelriBexClient.version());

    }

    /**
     * Set the frame aspect of the video for telribex
     *
     * @param width  video width
     * @param height video height
     */
    public static void setCloudScreenAspect(int width, int height) {
        int videoAspect = MediaInfo.toAspect(width, height);
        Log.info(TAG, "frameAspect::  setCloudScreenAspect == " + videoAspect + ", w " + width + ", h " + height);
        ExtendHandler.setFrameAspect(videoAspect, null);
    }

}
