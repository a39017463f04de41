/*
 * Public contract of the cloud SDK. The host initializes once, starts or joins a cloud device
 * session, acts on it while streaming and calls stop, and fini undoes init. Device, screenshot,
 * file, sharing and diagnostic calls share the same instance. Most device and sharing requests
 * report through ICloudSdkListener, whose code is 200 or 400 with a JSON message. Root, swap,
 * upload, tracing and speed calls use the streaming library's IRequestListener instead.
 */
package com.sq.sdk.cloudgame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IRequestListener;
import com.cylara.acsdk.widget.PlayerFragment;
import com.sq.sdk.cloudgame.shield.SpeedShieldConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * SDK 对外接口，实现为 CloudSdk（CloudSdk.getInstance()）。
 */
public interface ICloudSdkApi {

    /**
     * 截图通道，按序号放入 Bundle 的 screenshotChannel。
     */
    enum ScreenshotChannel {
        /**
         * The Bundle carries the ordinal, so SDK is 0 and URL is 1; reordering the constants
         * changes the values sent.
         */
        SDK,
        URL
    }

    /**
     * 画质，序号即 profile：0 自动，1 极速，2 标清，3 高清。
     */
    enum QualityLevel {
        /**
         * New levels must go at the end, or existing profile numbers shift.
         */
        AUTO,
        SPEED,
        NORMAL,
        HIGH
    }

    // -- 初始化
    boolean init(Context context, SdkConfig config);

    /**
     * Lets callers check state before start, since the other calls rely on a successful init.
     */
    boolean isInited();

    /**
     * Counterpart of init.
     */
    boolean fini();

    String getVersion();

    // -- 启动、加入、分享与停止
    boolean start(Context context, StartConfig config);

    /**
     * Like start, but with an extra Bundle of parameters.
     */
    boolean startDirect(Context context, StartConfig config, Bundle extBundle);

    boolean openSharedDevice(Context context, StartConfig config);

    /**
     * Overload that also takes a PlayerFragment supplied by the host.
     */
    boolean openSharedDevice(Context context, StartConfig config, PlayerFragment fragmentUI);

    void joinCloudGame(Context context, String projectId, StartConfig config);

    /**
     * Checks a join link before it is passed to joinCloudGame.
     */
    boolean verifyJoinLinkParams(String url);

    boolean stop(Context context);

    void startScanQRCode(Activity activity, int requestCode);

    // -- 串流中的操作
    void sendKeyEvent(int keyCode);

    void launchApp(String pkgName);

    void launchApp(String pkgName, String clazz);

    boolean sensorShaking(int state);

    /**
     * The level's ordinal is the profile number, so HIGH sends 3.
     */
    boolean tuneQuality(QualityLevel level);

    void reboot(Bundle bundle);

    void root(int type, IRequestListener listener);

    void sendMsgToCloud(String message);

    void sendInstallUrlsToCloud(String urls);

    void sendPreInstallAppsToCloud(String apps);

    void sendCustomMsgToCloudByWs(String action, JSONObject data);

    void saveExtMessageToCloud(String userPhoneId, String message);

    boolean cleanCloudSdkCache();

    /**
     * Overload that passes a data string with the clean request.
     */
    boolean cleanCloudSdkCache(String data);

    void updateTokenAndSecret(String accessToken, String secretKey);

    void updateTopDomainNames(String topDomainNames, boolean isAuth);

    String getDeviceId();

    long getCurrentDeviceRegionId();

    String getFloatMenuConfigInDefault(Context context, String clientMenuInfo);

    // -- 设备管理
    void requestDeviceList(Bundle bundle, ICloudSdkListener listener);

    void requestDeviceRenewal(Bundle bundle, ICloudSdkListener listener);

    void requestDeviceDistribute(Bundle bundle, ICloudSdkListener listener);

    void switchTelriBexClassify(Bundle bundle, ICloudSdkListener listener);

    void reqApiGetAllInOneInfo(Bundle bundle, ICloudSdkListener listener);

    void createDeviceBatchTask(Bundle bundle, ICloudSdkListener listener);

    void getDeviceAppIntersect(Bundle bundle, ICloudSdkListener listener);

    void getDeviceLocationStatus(Bundle bundle, ICloudSdkListener listener);

    void getDeviceLocationAreas(Bundle bundle, ICloudSdkListener listener);

    void modifyDeviceLocation(Bundle bundle, ICloudSdkListener listener);

    void cancelDeviceLocation(Bundle bundle, ICloudSdkListener listener);

    /**
     * Unlike the other device calls, the result comes back through IRequestListener.
     */
    void reqSwapMachine(Bundle bundle, IRequestListener listener);

    // -- 截图与群控
    void setDeviceList(List<String> deviceList);

    void initSdkLineScreenshot(Bundle bundle);

    /**
     * Overload that also passes ScreenshotDevice entries.
     */
    void initSdkLineScreenshot(Bundle bundle, List<ScreenshotDevice> list);

    void pollingGetScreenshot(Bundle bundle, ICloudSdkListener listener);

    void notifyScreenshot(Bundle bundle, ICloudSdkListener listener);

    void resumeScreenshot(Bundle bundle, List<String> userPhoneIds);

    void stopScreenShot();

    void groupControl(boolean isOpen, Bundle bundle, String excludeUserPhoneId);

    // -- 上传与下载
    void uploadFileToTelriBex(String pkgName, String filePath, FileMimeType type, IRequestListener listener);

    /**
     * Same upload with an extra Bundle of parameters.
     */
    void uploadFileToTelriBex(String pkgName, String filePath, FileMimeType type, Bundle extParams,
                              IRequestListener listener);

    void requestUploadApps(String operation, Map<String, String> paths);

    /**
     * Same request with an extra Bundle of parameters.
     */
    void requestUploadApps(String operation, Map<String, String> paths, Bundle extParams);

    Set<String> getUploadingFiles();

    void cancelUploadFile(String userPhoneId, String filePath, IRequestListener listener);

    long startSystemDownload(Bundle bundle);

    List<JSONObject> getFetchFileRecordList(String userPhoneId);

    // -- 分享与同屏权限
    boolean requestTphdApi(CloudTphdRightsApiType type, Bundle bundle, ICloudSdkListener listener);

    /**
     * Sharing counterpart of requestTphdApi, selected by CloudShareApiType from the streaming
     * library.
     */
    boolean requestShareDeviceApi(CloudShareApiType type, Bundle bundle, ICloudSdkListener listener);

    // -- 诊断
    void traceTelriBexStats(Context context, String sessionId, String serverToken, String bussLogExt,
                            IRequestListener listener);

    void speedTest(String url, IRequestListener listener);

    /**
     * The result comes through IRequestListener; the boolean is returned at call time.
     */
    boolean speedShieldCheck(SpeedShieldConfig config, IRequestListener listener);

    boolean requestUploadSdkLogs(Bundle params, ICloudSdkListener listener);

    // -- 直播互动
    void loginWithIM(Context context, String imSdkAppId, String userSig, IImLoginListener listener);

    void updateIMUserInfo(String uuid, String appId, String accountId, int clientVersion, int line, long uniqueId);

    void joinLiveRoom(String url, LiveRoomCallback callback);
}
