/*
 * Collects every start parameter for a cloud device in one object that only its Builder can fill.
 * The Builder writes into a single instance, and create hands back that same instance, so setter
 * calls made after create still change it. Getters are plain reads. clean drops the listeners and
 * UI objects but keeps the parameters. Unset fields keep Java defaults (0, false, null), except
 * enablePlayerInnerProgressBar, which starts true, and expendParams, which starts as an empty
 * Bundle.
 */
package com.sq.sdk.cloudgame;

import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * 启动云机的参数，由 Builder 创建；start 时转为启动 Bundle（见 CloudSdk.startImpl）。
 */
public class StartConfig {
    private String pkgName;
    /**
     * Access token from the Builder constructor; it is also the default for originalToken.
     */
    private String uToken;
    /**
     * Secret key from the Builder constructor; no setter changes it later.
     */
    private String uKey;
    /**
     * Equals uToken unless setOriginalToken is called.
     */
    private String originalToken;
    private String sharedToken;
    /**
     * Like the other int fields here, this stays 0 when never set.
     */
    private int keepingTime;
    private String userPhoneId;
    private String userId;
    private String gameConfig;
    private int idleTime;
    private int idleBackgroundTime;
    private int devicePosition;
    /**
     * Kept by reference, not copied; getDeviceSize treats null as an empty list.
     */
    private List<String> deviceNameList;
    private int orientation;
    private String screenShotUrl;
    /**
     * Kept as given, with no check on length or values.
     */
    private int[] screenShotWH;
    private int screenshotInterval;
    private String transportMode;
    private String wallpaperUrl;
    private String appstoreDownloadUrl;
    private String preInstallApp;
    private int uploadAppBandwidth;
    /**
     * null unless set.
     */
    private FrameAspectType frameAspectType;
    // CPC 平台参数
    private int bindStatus;
    private String instanceId;
    /**
     * Filled by Builder.setRegionId; the setter name differs from the field.
     */
    private long cloudRegionId;
    private String deviceId;
    private String domainName;
    private SPlatform.PlatformType platform;
    // 1 为 ACS，2 为 RTSA，其它值不切换
    private int protocol;
    // 透传参数，合并到启动 Bundle 并覆盖同名键
    private Bundle expendParams = new Bundle();
    /**
     * Kept by reference; later changes by the caller show up here.
     */
    private Map<String, String> osAppConfigs;
    private String secPkgName;
    private String phonePermissions;

    /**
     * Every flag below starts false except enablePlayerInnerProgressBar.
     */
    private boolean queue;
    private boolean enableLocalIME;
    private boolean enableModeInteractive;
    /**
     * The only flag that defaults to true; it must be set false explicitly to turn it off.
     */
    private boolean enablePlayerInnerProgressBar = true;
    private boolean enableAutoFrameAspect;
    private boolean shorcutLaunch;
    private boolean groupControl;
    private boolean joinUseLivePlayUI;
    private boolean useStreamAcsPayerUI;
    private boolean enableAuoRefreshToken;
    private boolean enableUploadAppTest;
    private boolean useCloudSpeakerMode;
    private boolean disableTphdAuthCtrlInSdk;
    private boolean doubleClickOpenFloatMenu;
    private boolean enableFloatButtonRTTMs;

    /**
     * These UI objects and listeners are the fields that clean resets to null.
     */
    private FloatUIConfig floatUIConfig;
    private LoadingUIConfig loadingUIConfig;
    private DialogUIConfig dialogUIConfig;
    private ICloudSdkListener listener;
    private CallBackListener callBackListener;
    private Application.ActivityLifecycleCallbacks lifecycleListener;

    /**
     * 云机界面内切换设备时回调（未设置 FloatUIConfig.deviceListItemSwitchListener 时）。
     */
    public interface CallBackListener {
        /**
         * Called on a device switch made inside the cloud device screen.
         */
        void onDeviceChange(int position, String deviceName);
    }

    /**
     * Private, so instances come only from Builder.
     */
    private StartConfig() {
    }

    public String getPkgName() { return pkgName; }
    public String getuToken() { return uToken; }
    public String getuKey() { return uKey; }
    public String getOriginalToken() { return originalToken; }
    public String getSharedToken() { return sharedToken; }
    public int getKeepingTime() { return keepingTime; }
    public String getUserPhoneId() { return userPhoneId; }
    public String getUserId() { return userId; }
    public String getGameConfig() { return gameConfig; }
    public int getIdleTime() { return idleTime; }
    public int getIdleBackgroundTime() { return idleBackgroundTime; }
    public int getDevicePosition() { return devicePosition; }
    public List<String> getDeviceNameList() { return deviceNameList; }

    public int getDeviceSize() {
        // A null list counts as zero devices, so callers don't need a null check.
        return deviceNameList == null ? 0 : deviceNameList.size();
    }

    public int getOrientation() { return orientation; }
    public String getScreenShotUrl() { return screenShotUrl; }
    public int[] getScreenShotWH() { return screenShotWH; }
    public int getScreenshotInterval() { return screenshotInterval; }
    public String getTransportMode() { return transportMode; }
    public String getWallpaperUrl() { return wallpaperUrl; }
    public String getAppstoreDownloadUrl() { return appstoreDownloadUrl; }
    public String getPreInstallApp() { return preInstallApp; }
    public int getUploadAppBandwidth() { return uploadAppBandwidth; }
    public FrameAspectType getFrameAspectType() { return frameAspectType; }
    public int getBindStatus() { return bindStatus; }
    public String getInstanceId() { return instanceId; }
    public long getCloudRegionId() { return cloudRegionId; }
    public String getDeviceId() { return deviceId; }
    public String getDomainName() { return domainName; }
    public SPlatform.PlatformType getPlatform() { return platform; }
    public int getProtocol() { return protocol; }
    /**
     * Returns the live Bundle, never null when built through Builder; the caller's changes go into
     * this config.
     */
    public Bundle getExpendParams() { return expendParams; }
    public Map<String, String> getOsAppConfigs() { return osAppConfigs; }
    public String getSecPkgName() { return secPkgName; }
    public String getPhonePermissions() { return phonePermissions; }

    public boolean isQueue() { return queue; }
    public boolean isEnableLocalIME() { return enableLocalIME; }
    public boolean isEnableModeInteractive() { return enableModeInteractive; }
    public boolean isEnablePlayerInnerProgressBar() { return enablePlayerInnerProgressBar; }
    public boolean isEnableAutoFrameAspect() { return enableAutoFrameAspect; }
    public boolean isShorcutLaunch() { return shorcutLaunch; }
    public boolean isGroupControl() { return groupControl; }
    public boolean isJoinUseLivePlayUI() { return joinUseLivePlayUI; }
    public boolean isUseStreamAcsPayerUI() { return useStreamAcsPayerUI; }
    public boolean isEnableAuoRefreshToken() { return enableAuoRefreshToken; }
    public boolean isEnableUploadAppTest() { return enableUploadAppTest; }
    public boolean isUseCloudSpeakerMode() { return useCloudSpeakerMode; }
    public boolean isDisableTphdAuthCtrlInSdk() { return disableTphdAuthCtrlInSdk; }
    public boolean isDoubleClickOpenFloatMenu() { return doubleClickOpenFloatMenu; }
    public boolean isEnableFloatButtonRTTMs() { return enableFloatButtonRTTMs; }

    public FloatUIConfig getFloatUIConfig() { return floatUIConfig; }
    public LoadingUIConfig getLoadingUIConfig() { return loadingUIConfig; }
    public DialogUIConfig getDialogUIConfig() { return dialogUIConfig; }
    public ICloudSdkListener getListener() { return listener; }
    public CallBackListener getCallBackListener() { return callBackListener; }
    public Application.ActivityLifecycleCallbacks getLifecycleListener() { return lifecycleListener; }

    /**
     * 退出串流时释放业务层的回调与界面对象（见 CloudSdk.exitStreaming），参数保留。
     */
    public void clean() {
        // Only these references are dropped; tokens, ids and flags keep their values, so getters
        // still answer after exit.
        listener = null;
        callBackListener = null;
        lifecycleListener = null;
        floatUIConfig = null;
        loadingUIConfig = null;
        dialogUIConfig = null;
    }

    /**
     * create 返回本 Builder 持有的同一个 StartConfig。
     */
    public static final class Builder {
        /**
         * The one instance every setter writes into and create returns.
         */
        private final StartConfig config = new StartConfig();

        /**
         * Both the working token and the original token start from accessToken.
         */
        public Builder(String accessToken, String secretKey) {
            config.uToken = accessToken;
            config.uKey = secretKey;
            // Because this runs in the constructor, a later setOriginalToken always takes
            // precedence.
            config.originalToken = accessToken;
        }

        public Builder setPkgName(String pkgName) { config.pkgName = pkgName; return this; }
        // 分享链接中的原始 token，默认为构造时的 accessToken
        public Builder setOriginalToken(String originalToken) { config.originalToken = originalToken; return this; }
        public Builder setSharedToken(String sharedToken) { config.sharedToken = sharedToken; return this; }
        public Builder setKeepingTime(int keepingTime) { config.keepingTime = keepingTime; return this; }
        public Builder setUserPhoneId(String userPhoneId) { config.userPhoneId = userPhoneId; return this; }
        public Builder setUserId(String userId) { config.userId = userId; return this; }
        public Builder setGameConfig(String gameConfig) { config.gameConfig = gameConfig; return this; }
        public Builder setIdleTime(int idleTime) { config.idleTime = idleTime; return this; }
        public Builder setIdleBackgroundTime(int idleBackgroundTime) { config.idleBackgroundTime = idleBackgroundTime; return this; }
        public Builder setDevicePosition(int devicePosition) { config.devicePosition = devicePosition; return this; }
        /**
         * The list reference is stored as given.
         */
        public Builder setDeviceNameList(List<String> deviceNameList) { config.deviceNameList = deviceNameList; return this; }
        public Builder setOrientation(int orientation) { config.orientation = orientation; return this; }
        public Builder setScreenShotUrl(String screenShotUrl) { config.screenShotUrl = screenShotUrl; return this; }
        public Builder setScreenShotWH(int[] screenShotWH) { config.screenShotWH = screenShotWH; return this; }
        public Builder setScreenshotInterval(int screenshotInterval) { config.screenshotInterval = screenshotInterval; return this; }
        public Builder setTransportMode(String transportMode) { config.transportMode = transportMode; return this; }
        public Builder setWallpaperUrl(String wallpaperUrl) { config.wallpaperUrl = wallpaperUrl; return this; }
        public Builder setAppstoreDownloadUrl(String url) { config.appstoreDownloadUrl = url; return this; }
        public Builder setPreInstallApp(String preInstallApp) { config.preInstallApp = preInstallApp; return this; }
        public Builder setUploadAppBandwidth(int bandwidth) { config.uploadAppBandwidth = bandwidth; return this; }
        public Builder setFrameAspectType(FrameAspectType type) { config.frameAspectType = type; return this; }
        public Builder setBindStatus(int bindStatus) { config.bindStatus = bindStatus; return this; }
        public Builder setInstanceId(String instanceId) { config.instanceId = instanceId; return this; }
        /**
         * Writes cloudRegionId.
         */
        public Builder setRegionId(long regionId) { config.cloudRegionId = regionId; return this; }
        public Builder setDeviceId(String deviceId) { config.deviceId = deviceId; return this; }
        public Builder setDomainName(String domainName) { config.domainName = domainName; return this; }
        public Builder setPlatform(SPlatform.PlatformType platform) { config.platform = platform; return this; }
        /**
         * Values other than 1 and 2 are stored unchanged.
         */
        public Builder setProtocol(int protocol) { config.protocol = protocol; return this; }
        /**
         * null becomes an empty Bundle, so getExpendParams does not return null.
         */
        public Builder setExpendParams(Bundle expendParams) { config.expendParams = expendParams == null ? new Bundle() : expendParams; return this; }
        public Builder setOsAppConfigs(Map<String, String> osAppConfigs) { config.osAppConfigs = osAppConfigs; return this; }
        public Builder setSecPkgName(String secPkgName) { config.secPkgName = secPkgName; return this; }
        public Builder setPhonePermissions(String permissions) { config.phonePermissions = permissions; return this; }

        public Builder setQueue(boolean queue) { config.queue = queue; return this; }
        public Builder setEnableLocalIME(boolean enable) { config.enableLocalIME = enable; return this; }
        public Builder setEnableModeInteractive(boolean enable) { config.enableModeInteractive = enable; return this; }
        public Builder setEnablePlayerInnerProgressBar(boolean enable) { config.enablePlayerInnerProgressBar = enable; return this; }
        public Builder setEnableAutoFrameAspect(boolean enable) { config.enableAutoFrameAspect = enable; return this; }
        public Builder setShorcutLaunch(boolean shorcutLaunch) { config.shorcutLaunch = shorcutLaunch; return this; }
        public Builder setGroupControl(boolean groupControl) { config.groupControl = groupControl; return this; }
        public Builder setJoinUseLivePlayUI(boolean use) { config.joinUseLivePlayUI = use; return this; }
        public Builder setUseStreamAcsPayerUI(boolean use) { config.useStreamAcsPayerUI = use; return this; }
        public Builder setEnableAuoRefreshToken(boolean enable) { config.enableAuoRefreshToken = enable; return this; }
        public Builder setEnableUploadAppTest(boolean enable) { config.enableUploadAppTest = enable; return this; }
        public Builder setUseCloudSpeakerMode(boolean use) { config.useCloudSpeakerMode = use; return this; }
        public Builder setDisableTphdAuthCtrlInSdk(boolean disable) { config.disableTphdAuthCtrlInSdk = disable; return this; }
        public Builder setDoubleClickOpenFloatMenu(boolean enable) { config.doubleClickOpenFloatMenu = enable; return this; }
        public Builder setEnableFloatButtonRTTMs(boolean enable) { config.enableFloatButtonRTTMs = enable; return this; }

        /**
         * Named differently from the other setters but works the same way: it only stores the
         * object.
         */
        public Builder customizeFloatUiConfig(FloatUIConfig floatUIConfig) { config.floatUIConfig = floatUIConfig; return this; }
        public Builder setLoadingUIConfig(LoadingUIConfig loadingUIConfig) { config.loadingUIConfig = loadingUIConfig; return this; }
        public Builder setDialogUIConfig(DialogUIConfig dialogUIConfig) { config.dialogUIConfig = dialogUIConfig; return this; }
        public Builder setListener(ICloudSdkListener listener) { config.listener = listener; return this; }
        public Builder setCallBackListener(CallBackListener listener) { config.callBackListener = listener; return this; }
        // 云机界面的生命周期回调：启动时注册到 Application（见 LaunchHelper），回调方按 Activity 过滤
        public Builder setLifecycleListener(Application.ActivityLifecycleCallbacks listener) { config.lifecycleListener = listener; return this; }

        /**
         * No values are checked here, and calling create twice returns the same object.
         */
        public StartConfig create() {
            return config;
        }
    }
}
