/*
 * Static entry points for the cloud-app client. It keeps only a few settings of its own (SDK
 * version, channel, client group code and the init flag) and forwards everything else. init wires
 * the request layer, HTTP config and session helpers from the options Bundle, and fini stops the
 * session and resets or releases those helpers. Every launch goes through launch, which copies the
 * caller's Bundle, tags it with the method name, and either queues it or hands it to
 * PlayerLauncher. uploadClientLogs and putFile are the only members that do real work here,
 * zipping and sending logs from a TaskExecutor task.
 */
package com.zallevan.client.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.cache.CacheManager;
import com.zallevan.client.cache.DomainCache;
import com.zallevan.client.cache.PlayerLicenseCache;
import com.zallevan.client.config.MachineRegionalConfig;
import com.zallevan.client.config.SdkInitConfig;
import com.zallevan.client.launch.PlayerLauncher;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.PlayerType;
import com.zallevan.client.player.RebootHelper;
import com.zallevan.client.player.Rtsa2StreamHelper;
import com.zallevan.client.player.ScreenshotChannel;
import com.zallevan.client.player.SdkInitConfigHelper;
import com.zallevan.client.queue.QueueManager;
import com.zallevan.client.request.IRequest;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.request.cpc.HttpConfig;
import com.zallevan.client.request.cpc.HttpDomainHelper;
import com.zallevan.client.speedshield.SpeedShieldManager;
import com.zallevan.client.trace.ElkConstants;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.upload.ObsUploader;
import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.PlayerBase;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.helper.ExtendHandler;
import com.cylara.acsdk.helper.LogcatHelper;
import com.cylara.acsdk.widget.PermissionListener;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;
import com.cylara.utils.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 云应用客户端: the static facade the SDK (CloudSdk), the player and the TelriBex client call. Each
 * member hands the call on to the class that does the work: PlayerLauncher for launches,
 * HttpApiDispatch for platform requests, AcsPlayerService and CloudAppClientInternal for the
 * running session, ObsUploader for uploads.
 */
public final class CloudAppClient {
    private static final String TAG = "CloudAppClient";

    /**
     * Stored by setSdkVersion and exposed as public fields; nothing in this class reads them.
     */
    public static String mSdkVersion;
    public static String mSdkFixVersion;
    // 灰度环境: requests to the fastcloud APIs go to the gray application
    public static boolean sServerGrayTest = false;

    /**
     * Volatile, so hasInit on any thread sees the latest write made by init or fini.
     */
    private static volatile boolean sHasInit = false;
    /**
     * Never null, because setChannel turns null into an empty string.
     */
    private static String sChannel = "";
    /**
     * Copied into launch bundles that have no clientGroupCode of their own; a null or empty value
     * adds nothing.
     */
    private static String sClientGroupCode;

    private CloudAppClient() {
    }

    /**
     * Events of the client, delivered on the main thread through CloudAppClientInternal.
     */
    public interface Callback {
        void onActionMessage(String data);

        void onConnectedSuccess();

        void onExitConfirm();

        void onExtMessageReceived(Activity activity, String data);

        void onFailure(int code, String message);

        void onInterrupted(int code, String message);

        void onMenuOnClick(Activity activity, int code);

        void onOrientationChange(int orientation);

        void onPayment(Activity activity, String data);

        void onPermissionRequest(String data);

        void onPermissionResult(String data);

        void onRebootFailed(String reason);

        void onRebootSuccess();

        void onRetry(int code);

        void onScreenshotAuthFailed(String svn);

        void onScreenshotFailed(String svn);

        void onScreenshotUpdate(String svn, String data);

        void onSlotsInfo(String data);

        void onSuccess();

        void onTerminated();

        void onUpdateTopBackupDomainName(int code, String message);

        void onUserExit();

        void onUserIdle();

        void onProfileChangedResult(String data);

        void onProfileReceived(String data);

        void onRestoreFilesDownloadComplete(String path);

        void onRestoreFilesDownloadFailure(Bundle bundle, String code, String message);

        void onHttpResponse(String data);

        void onApkInstalled(String pkgName);

        void onApkInstallFailed(String pkgName, String message);

        void onExpiredTick(Activity activity, long remainSeconds);

        void onRoomInfoUpdate(String data);

        void onAcquireCtrl(String data);

        boolean onCloudAppPermissionRequest(PermissionListener listener, String... permissions);
    }

    // ---------------------------------------------------------------- init

    public static void setSdkVersion(String version, String fixVersion) {
        mSdkVersion = version;
        mSdkFixVersion = fixVersion;
        Log.info(TAG, "setSdkVersion " + version + ", fix " + fixVersion);
    }

    public static void usePoolApi(boolean use) {
        CloudAppClientInternal.Config.isPoolApi = use;
    }

    public static void useClientTokenApi(boolean use) {
        CloudAppClientInternal.Config.useClientToken = use;
    }

    public static void useCpcApi(boolean use) {
        // IS_CPC_API is read when init's worker-domain check succeeds. If it is false at that
        // moment, init requests the SDK init config itself.
        CloudAppClientInternal.Config.IS_CPC_API = use;
    }

    public static void setChannel(String channel) {
        // The channel is pushed to HttpConfig at once, and init passes it again to
        // HttpConfig.initConfig, so a channel set before init is part of that config.
        sChannel = channel == null ? "" : channel;
        HttpConfig.setChannel(sChannel);
    }

    public static String getChannel() {
        return sChannel;
    }

    public static void setClientGroupCode(String clientGroupCode) {
        // Only launches made after this call pick up the new value.
        sClientGroupCode = clientGroupCode;
    }

    /**
     * Sets up the client for env: the request layer and its environment, the CPC http config
     * with the domains and credentials of the options (projectId, memberId, aid, ak, userToken,
     * httpDomainName, ...), and the session helpers.
     */
    public static void init(Context context, Callback callback, CloudAppEnv env, boolean enableLog, Bundle options) {
        Log.info(TAG, "init env " + env + ", enableLog " + enableLog + ", channel " + sChannel);
        // Keeps the application context when there is one and falls back to the given context
        // otherwise.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppContext.init(appContext);
        CloudAppClientInternal.setCallback(callback);
        // With no options, every lookup below returns its default (false, null or 0), so each
        // optional setting is simply skipped.
        Bundle bundle = options == null ? new Bundle() : options;
        // The host may have loaded the player's natives already (CloudSdkSuper.onAppCreate).
        if (!bundle.getBoolean("isNotNeedLoadLibsInAcs", false)) {
            // Loading is the default; only an explicit true skips it.
            AcsSdk.loadNatives();
        }
        // The log directory comes from the player config, and it is the same folder
        // uploadClientLogs zips.
        LogcatHelper.init(AcsConfig.getLogDir());

        IRequest.setEnv(env);
        // projectId is null when the options lack it.
        IRequest.setProjectId(bundle.getString("projectId"));
        // An absent or empty memberId leaves whatever member id RequestManager already held.
        if (!TextUtils.isEmpty(bundle.getString("memberId"))) {
            setMemberId(bundle.getString("memberId"));
        }
        // LOCAL maps to NEWTEST, PRO maps to YYX, and every other env, null included, maps to SQC.
        HttpConfig.CloudEnv cloudEnv = env == CloudAppEnv.LOCAL ? HttpConfig.CloudEnv.NEWTEST
                : env == CloudAppEnv.PRO ? HttpConfig.CloudEnv.YYX : HttpConfig.CloudEnv.SQC;
        // Domains, aid, ak and userToken come straight from the options and are null when missing.
        HttpConfig.initConfig(appContext, cloudEnv, bundle.getStringArray("httpDomainName"), bundle.getString("aid"),
                "", bundle.getString("ak"), bundle.getString("userToken"), sChannel,
                enableLog, CloudAppClientInternal.cloudType, "");
        // The dispatcher is reset before the flag is set, so it keeps this init's
        // integrate_use_direct_no_http value, which is false when absent.
        HttpApiDispatch.reset();
        HttpApiDispatch.setUseHttpApi(bundle.getBoolean("integrate_use_direct_no_http", false));
        ElkConstants.setElkDomain(bundle.getString("elkDomainName"));
        // Only a non-empty value overwrites the cached backup top domain; otherwise the cached one
        // stays.
        if (!TextUtils.isEmpty(bundle.getString("bakTopDomainName"))) {
            DomainCache.getInstance().setBakTopDomainNameToCache(bundle.getString("bakTopDomainName"));
        }
        // Only a positive value overrides: an absent key reads as 0 and keeps the config's value,
        // while 5 sets it to 5. The mtu below follows the same rule.
        if (bundle.getInt("errMaxTimesClearCache") > 0) {
            SdkInitConfig.getConfigItem().errMaxTimesClearCache = bundle.getInt("errMaxTimesClearCache");
        }
        if (bundle.getInt("mtu") > 0) {
            AcsPlayer.setMtu(bundle.getInt("mtu"));
        }
        RequestManager.init(appContext);
        RebootHelper.getInstance().init(appContext, 0);
        Rtsa2StreamHelper.getInstance().init(appContext);
        // The flag is set before the domain check below completes, so hasInit is already true
        // while that check runs and stays true if it fails.
        sHasInit = true;
        // The worker domain is checked first; on the CPC API that check also asks for the SDK
        // init config, on SQC it is asked for here.
        HttpDomainHelper.getInstance().checkWorkerDomainAvailable(0, appContext, "", bundle.getString("userId"), new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                if (!CloudAppClientInternal.Config.IS_CPC_API) {
                    HttpApiDispatch.reqSdkInitConfig();
                }
            }

            @Override
            public void onError(String message) {
                // A failed check is only logged; init has no way to report it to its caller.
                Log.info(TAG, "init checkWorkerDomainAvailable failed " + message);
            }
        });
    }

    public static boolean hasInit() {
        return sHasInit;
    }

    /**
     * Ends the session and releases what init set up.
     */
    public static void fini() {
        // stop runs first and the callback is cleared last, so events raised synchronously while
        // stopping still reach the callback. AppContext and the loaded natives are left as they
        // are.
        Log.info(TAG, "fini");
        stop();
        disconnectDevices();
        // The uploader, the reboot and stream helpers, the dispatcher and the init-config helper
        // are released or reset, matching what init set up.
        ObsUploader.release();
        RebootHelper.getInstance().destroy();
        Rtsa2StreamHelper.getInstance().release();
        HttpApiDispatch.reset();
        SdkInitConfigHelper.reset();
        CloudAppClientInternal.setCallback(null);
        sHasInit = false;
    }

    /**
     * Replaces the callback without running init again.
     */
    public static void setCallBack(Callback callback) {
        CloudAppClientInternal.setCallback(callback);
    }

    public static void setMemberId(String memberId) {
        RequestManager.getInstance().setMemberId(memberId);
    }

    public static void setPlayerType(PlayerType type) {
        // The type goes both to the request layer and to SdkInitConfigHelper as the user's choice.
        RequestManager.setPlayerType(type);
        SdkInitConfigHelper.setUserSpecifyPlayerType(type);
    }

    public static void setRtsa2StreamParams(boolean enabled, int threshold, int maxMinute) {
        Rtsa2StreamHelper.getInstance().setParams(enabled, threshold, maxMinute);
    }

    public static void setQueueListener(CloudAppQueueListener listener) {
        QueueManager.getInstance().setQueueListener(listener);
    }

    public static void setUploadGlobalListener(IRequestListener listener) {
        ObsUploader.addListener(listener);
    }

    public static void removeUploadGlobalListener(IRequestListener listener) {
        ObsUploader.removeListener(listener);
    }

    public static void updateBakTopDomainDomainNames(String topDomainNames, boolean isAuth) {
        // isAuth is only logged, and an empty list leaves the cache as it is.
        Log.info(TAG, "updateBakTopDomainDomainNames isAuth " + isAuth);
        if (!TextUtils.isEmpty(topDomainNames)) {
            DomainCache.getInstance().setBakTopDomainNameToCache(topDomainNames);
        }
    }

    public static void updateTokenAndSecret(String accessToken, String secretKey) {
        AcsPlayerService.getInstance().updateTokenAndSecret(accessToken, secretKey);
    }

    public static void cleanCloudSdkCache(String data) {
        // data is only logged; the whole CacheManager cache is cleared regardless of what it
        // holds.
        Log.info(TAG, "cleanCloudSdkCache " + data);
        CacheManager.getInstance().clear();
    }

    // ---------------------------------------------------------------- launch

    public static boolean start(PlayerFragment fragment, Bundle bundle) {
        // The four launch entry points differ only in the method name that launch writes into the
        // Bundle; join drops the result.
        return launch(fragment, bundle, "start");
    }

    public static void join(PlayerFragment fragment, Bundle bundle) {
        launch(fragment, bundle, "join");
    }

    public static boolean openSharedDevice(PlayerFragment fragment, Bundle bundle) {
        return launch(fragment, bundle, "share");
    }

    public static boolean directStart(PlayerFragment fragment, Bundle bundle) {
        return launch(fragment, bundle, "direct");
    }

    /**
     * A given fragment shows the stream instead of the default player screen ("customize").
     * The return value only says the launch was queued.
     */
    private static boolean launch(PlayerFragment fragment, Bundle bundle, String method) {
        // A null Bundle ends the launch here, before any fragment binding or domain helper call.
        if (bundle == null) {
            Log.info(TAG, method + " bundle is null");
            return false;
        }
        // The Bundle is copied, so the keys added below never reach the caller's Bundle.
        Bundle launchBundle = new Bundle(bundle);
        launchBundle.putString("method", method);
        // The global group code fills only a missing one. A global g1 with none in the Bundle
        // gives g1, while a Bundle already carrying g2 keeps g2.
        if (!TextUtils.isEmpty(sClientGroupCode) && TextUtils.isEmpty(launchBundle.getString("clientGroupCode"))) {
            launchBundle.putString("clientGroupCode", sClientGroupCode);
        }
        // Without a fragment, the Bundle gets no customize key and no player binding or message
        // callback is attached.
        if (fragment != null) {
            launchBundle.putBoolean("customize", true);
            fragment.bindPlayer(AcsPlayerService.getInstance());
            fragment.setCallback(CloudAppClientInternal.getMessageCallback());
        }
        // The domain helper is told about the fragment in either case, null included.
        HttpDomainHelper.getInstance().setFragment(fragment, launchBundle);
        // A queued start joins the queue first; its turn starts the stream (CloudAppQueueHelper.startPlay).
        if ("start".equals(method) && launchBundle.getBoolean("useQueue", false)) {
            QueueManager.getInstance().setPlayerFragment(fragment);
            PlayerLauncher.getInstance().onLaunchStart();
            QueueManager.getInstance().enqueue(AppContext.getContext(), launchBundle);
            return true;
        }
        PlayerLauncher launcher = PlayerLauncher.getInstance();
        // startTime is stamped before onLaunchStart and launch, so it covers the whole launch.
        launcher.startTime = System.currentTimeMillis();
        launcher.onLaunchStart();
        return launcher.launch(launchBundle);
    }

    public static void stop() {
        PlayerLauncher.getInstance().stop();
        AcsPlayerService.getInstance().stop();
    }

    public static boolean isPlaying() {
        return AcsPlayerService.getInstance().isPlaying();
    }

    public static void pauseStreaming(boolean pause) {
        // The first argument is the inverse of pause: pause true sends false.
        CloudAppClientInternal.setPlayerState(!pause, false);
    }

    public static String getDeviceId() {
        // Read from RequestManager's current Bundle; it is null when that Bundle has no deviceId.
        return RequestManager.getInstance().getBundle().getString("deviceId");
    }

    public static String getUserInfo() {
        return CloudAppClientInternal.getSlotInfo();
    }

    /**
     * The room session of the running stream, which a share link carries.
     */
    public static String share() {
        return AcsPlayerService.getInstance().getRoomSession();
    }

    public static boolean checkIsHasLicenseCache(String userPhoneId) {
        // True only when a license Bundle is cached for that device id.
        return PlayerLicenseCache.getInstance().getBundle(userPhoneId) != null;
    }

    public static long getTargetMachineRegionId() {
        return MachineRegionalConfig.getInstance().getTargetMachineLocation();
    }

    // ---------------------------------------------------------------- in-stream control

    public static void muteVoice(boolean mute) {
        Utils.setMuteVoice(mute);
    }

    public static void setProfile(int profile) {
        PlayerBase.getInstance().setProfileGroup(profile);
    }

    public static void sendKeyEvent(int keyCode) {
        AcsInputEx.sendKeyCode(keyCode);
    }

    /**
     * The aspect applies from the next launch on; applyNow also switches the running stream.
     */
    public static void setSpecifyFrameAspect(boolean applyNow, int aspect) {
        // applyNow pushes the value Utils.getCurrentAspect() returns after the store, not the
        // argument itself.
        Utils.setSpecifyFrameAspect(aspect);
        if (applyNow) {
            PlayerConfig.setFrameAspect(Utils.getCurrentAspect());
        }
    }

    public static void setKeepingTime(int seconds) {
        CloudAppClientInternal.adjustKeepingTime(seconds, null);
    }

    public static void setUploadBandwidth(int bandwidth) {
        ObsUploader.setExternalBitrate(bandwidth);
    }

    public static void setPlayerTouchEventListener(IPlayerTouchEventListener listener) {
        AcsPlayerService.getInstance().setTouchEventListener(listener);
    }

    /**
     * An empty action sends the data as it is; otherwise it is wrapped as {"type", "data"}.
     */
    public static void sendActionEvent(String action, JSONObject data) {
        CloudAppClientInternal.sendHelperTyped(action, data);
    }

    public static void sendExtMessageToCloud(String message) {
        ExtendHandler.sendToCloudApp(message);
    }

    /**
     * Message for a device that is not streaming here: it goes over the device's screenshot
     * channel, and false means that channel is not open.
     */
    public static boolean sendExtraMsgToCloudAppInOffline(String userPhoneId, String data) {
        return CloudAppClientInternal.sendScreenshotText(userPhoneId, data);
    }

    public static void sendCustomizeMsgToCloudAppInOffline(String action, JSONObject data) {
        // The target is the device in RequestManager's current Bundle. The message is built as
        // {"action", "data"}, and a JSON error is only logged.
        String userPhoneId = RequestManager.getInstance().getBundle().getString("userPhoneId");
        try {
            JSONObject json = new JSONObject();
            json.put("action", action);
            json.put("data", data);
            CloudAppClientInternal.sendScreenshotJson(userPhoneId, json);
        } catch (Exception e) {
            Log.info(TAG, "sendCustomizeMsgToCloudAppInOffline error " + e.getMessage());
        }
    }

    /**
     * The streaming device gets the message in the stream, any other one over its screenshot
     * channel.
     */
    public static void saveExtMessageToCloud(String userPhoneId, String message) {
        String current = RequestManager.getInstance().getBundle().getString("userPhoneId");
        // Both conditions are needed. Playing a different device, or not playing at all, sends the
        // message over the screenshot channel, and that send's result is dropped.
        if (isPlaying() && TextUtils.equals(current, userPhoneId)) {
            sendExtMessageToCloud(message);
        } else {
            sendExtraMsgToCloudAppInOffline(userPhoneId, message);
        }
    }

    /**
     * Apps for the device to install, sent in the stream like the install urls of CloudSdk.
     * Those of the launch bundle are sent by CloudAppClientInternal once the stream connects.
     */
    public static void sendPreInstallApps(String apps) {
        // Null or empty apps send nothing. An apps value of x is sent as
        // {"funcName":"pre_install_apps","data":"x"}.
        if (TextUtils.isEmpty(apps)) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            // putOpt adds a key only for a non-null value; the value here is a literal, so the key
            // is always present.
            object.putOpt("funcName", "pre_install_apps");
            object.put("data", apps);
            sendExtMessageToCloud(object.toString());
        } catch (Exception e) {
            Log.info(TAG, "sendPreInstallApps error " + e.getMessage());
        }
    }

    public static void startGame(String pkgName) {
        ExtendHandler.startGame(pkgName);
    }

    public static void startGame(String pkgName, String type) {
        Log.info(TAG, "startGame " + pkgName + ", " + type);
        ExtendHandler.startGame(pkgName, type);
    }

    public static void setGameConfigToCloudApp(String pkgName, String config) {
        Bundle bundle = new Bundle();
        bundle.putString("config_pkg_name", pkgName);
        bundle.putString("config", config);
        PlayerLauncher.getInstance().sendGameConfigToCloud(bundle);
    }

    public static void removeIconFromLauncher(String userPhoneId, String pkgName, String message, boolean removeRecord) {
        // The failure is always reported; the stored record for the package is removed only when
        // removeRecord is true.
        ObsUploader.reportInstallFailed(userPhoneId, pkgName, message);
        if (removeRecord) {
            ObsUploader.removeModelsByPkg(userPhoneId, pkgName);
        }
    }

    // ---------------------------------------------------------------- shared room rights

    public static void rightsAdd(String permissions, String... tokens) {
        AcsPlayerService.getInstance().grantRights(permissions, tokens);
    }

    public static void rightsApply(String token, String permissions, String rightOwner) {
        AcsPlayerService.getInstance().applyRights(token, permissions, rightOwner);
    }

    public static void rightsAudit(String permissions, String token, int auditStatus, String rightOwner) {
        AcsPlayerService.getInstance().auditRights(token, permissions, auditStatus, rightOwner);
    }

    public static void rightsCancel(String permissions, String... tokens) {
        AcsPlayerService.getInstance().cancelRights(permissions, tokens);
    }

    public static void visitorExit(String... tokens) {
        AcsPlayerService.getInstance().kickVisitors(tokens);
    }

    public static void roomClose() {
        AcsPlayerService.getInstance().closeRoom();
    }

    public static void roomTransferAdmin(boolean auto) {
        PlayerBase.getInstance().roomTransferAdmin(auto);
    }

    public static void roomRightGrant(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqRoomRightGrant(bundle, listener);
    }

    public static void roomRightRefresh(String userId, IRequestListener listener) {
        // Works on a copy of RequestManager's Bundle, so the added userId stays out of the shared
        // one.
        Bundle bundle = new Bundle(RequestManager.getInstance().getBundle());
        bundle.putString("userId", userId);
        HttpApiDispatch.reqRoomRightRefresh(bundle, listener);
    }

    public static void invokeCloudShareApi(CloudShareApiType type, Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqCloudShareApi(type, bundle, listener);
    }

    // ---------------------------------------------------------------- platform requests

    public static void root(int type, IRequestListener listener) {
        // root does the same with status, so the shared request Bundle is never changed.
        Bundle bundle = new Bundle(RequestManager.getInstance().getBundle());
        bundle.putInt("status", type);
        HttpApiDispatch.reqTelriBexRoot(bundle, listener);
    }

    public static void reboot() {
        HttpApiDispatch.reqReboot(null);
    }

    public static void reboot(Bundle bundle) {
        HttpApiDispatch.reqReboot(bundle);
    }

    public static void requestUserPhoneIp(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqUserPhoneIp(bundle, listener);
    }

    public static void notifyScreenshot(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqNotifyScreenshot(bundle, listener);
    }

    public static void pollingGetCaptureScreenshotUrl(IRequestListener listener) {
        HttpApiDispatch.reqPollingGetCaptureScreenshotUrl(listener);
    }

    /**
     * The devices get their address again, which reopens their screenshot connection.
     */
    public static void connectWsScreenshotAppRestart(Bundle bundle, List<String> userPhoneIds) {
        // Each device gets its own copy of bundle carrying its userPhoneId. No listener is passed,
        // so the results are not reported back.
        for (String userPhoneId : userPhoneIds) {
            Bundle request = new Bundle(bundle);
            request.putString("userPhoneId", userPhoneId);
            HttpApiDispatch.reqUserPhoneIp(request, null);
        }
    }

    public static void disconnectDevices() {
        // fini runs this as well.
        ScreenshotChannel.getInstance().release();
    }

    public static void reqApiGetAllInOneInfo(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqGetAllInOneInfo(bundle, listener);
    }

    public static void getDeviceLocationStatus(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.requestGetDeviceLocationStatus(bundle, listener);
    }

    public static void getDeviceLocationAreas(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.requestGetDeviceLocationAreas(bundle, listener);
    }

    public static void modifyDeviceLocation(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.requestModifyDeviceLocation(bundle, listener);
    }

    public static void cancelModifiedDeviceLocation(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.requestCancelModifiedDeviceLocation(bundle, listener);
    }

    public static void getDeviceAppIntersect(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.requestGetDeviceAppIntersect(bundle, listener);
    }

    public static void createDeviceBatchTask(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.requestCreateDeviceBatchTask(bundle, listener);
    }

    public static void requestDeviceDistribute(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqDeviceDistribute(bundle, listener);
    }

    public static void requestDeviceRenewal(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqDeviceRenewal(bundle, listener);
    }

    public static void requestDeviceList(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqDeviceList(bundle, listener);
    }

    public static void getTelriBexClassify(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqGetTelriBexClassify(bundle, listener);
    }

    public static void switchTelriBexClassify(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqSwitchTelriBexClassify(bundle, listener);
    }

    public static void reqSwapMachine(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqSwapMachine(bundle, listener);
    }

    public static void requestSdkLatestFixVersion(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqSdkLatestFixVersion(bundle, listener);
    }

    public static void requestReportSdkInstallFixResult(Bundle bundle, IRequestListener listener) {
        HttpApiDispatch.reqReportSdkInstallFixResult(bundle, listener);
    }

    public static boolean speedShieldCheck(Bundle bundle, IRequestListener listener) {
        return SpeedShieldManager.getInstance().speedShieldCheck(bundle, listener);
    }

    /**
     * Zips the player's log folder, or takes the given "logFilePath" (a crash report), PUTs it to
     * the upload address the platform hands out ("data.url") and records the upload on the platform.
     */
    public static void uploadClientLogs(final Bundle params, final IRequestListener listener) {
        // First asks the platform for an upload address. The work after that is handed to
        // TaskExecutor instead of running inside the callback.
        HttpApiDispatch.reqLogUploadObsUrl(params, new IRequestListener() {
            @Override
            public void onSuccess(final String result) {
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A reply without data or without url throws here and ends in the
                            // catch below, which reports error code 5021321.
                            JSONObject data = new JSONObject(result).optJSONObject("data");
                            String url = data.getString("url");
                            String logFilePath = params.getString("logFilePath");
                            boolean given = !TextUtils.isEmpty(logFilePath);
                            // A given logFilePath is sent as it is. Otherwise the log folder is
                            // zipped into the cache dir as {userPhoneId}_logs.zip, for example
                            // p1_logs.zip for device p1.
                            File zip = given ? new File(logFilePath)
                                    : new File(AppContext.get().getCacheDir(), params.getString("userPhoneId") + "_logs.zip");
                            try {
                                // A failed zip stops before any upload is attempted, and the
                                // finally block below still deletes whatever zip file exists.
                                if (!given && !new ZipUtil().zip(AcsConfig.getLogDir(), zip)) {
                                    throw new IOException("zip logs failed");
                                }
                                putFile(url, zip);
                            } finally {
                                // Only a zip made here is deleted, whether the PUT worked or not;
                                // a given file is left in place.
                                if (!given) {
                                    zip.delete();
                                }
                            }
                            // The record carries all params plus the url and a fileName. fileName
                            // is the platform's if it gave one, and the file's own name otherwise.
                            // listener gets the result of that request.
                            Bundle record = new Bundle(params);
                            record.putString("url", url);
                            record.putString("fileName", data.optString("fileName", zip.getName()));
                            HttpApiDispatch.reqReortObsLogRecord(record, listener);
                        } catch (Exception e) {
                            Log.info(TAG, "uploadClientLogs error " + e.getMessage());
                            // The null check lets callers pass no listener on this error path.
                            if (listener != null) {
                                listener.onError(HttpDomainHelper.buildErrorMsg(5021321, e.getMessage()));
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                // A failed address request is passed on unchanged.
                if (listener != null) {
                    listener.onError(message);
                }
            }
        });
    }

    private static void putFile(String url, File file) throws IOException {
        // Sends the file as the body of a PUT with a zip content type, crash reports included.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/zip");
            // Both streams close before getResponseCode is called, so the whole body has been
            // written when the status is read.
            try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            int code = connection.getResponseCode();
            // Any 2xx passes: 204 gives 2 and passes, while 404 gives 4 and throws.
            if (code / 100 != 2) {
                throw new IOException("upload logs http " + code);
            }
        } finally {
            // The connection is released on success and on failure.
            connection.disconnect();
        }
    }

    // ---------------------------------------------------------------- uploads

    public static void SyncAllUpload(Bundle bundle) {
        ObsUploader.initSyncAllUpload(bundle);
    }

    public static void uploadFile(String userPhoneId, String pkgName, String filePath, boolean queryCloudStorage,
                                  IRequestListener listener) {
        // Defaults to an APK with no target directory (an empty saveTargetDir).
        uploadFile(userPhoneId, pkgName, filePath, "", FileMimeType.APK, queryCloudStorage, listener);
    }

    public static void uploadFile(String userPhoneId, String pkgName, String filePath, String saveTargetDir,
                                  FileMimeType type, boolean queryCloudStorage, IRequestListener listener) {
        ObsUploader.startUpload(userPhoneId, pkgName, filePath, saveTargetDir, type, queryCloudStorage, listener);
    }

    public static Set<String> getUploadingList() {
        return ObsUploader.getCurrentSet();
    }

    public static void cancelUploadFile(String userPhoneId, String pkgName, IRequestListener listener) {
        ObsUploader.cancelUploadAsync(userPhoneId, pkgName, listener);
    }
}
