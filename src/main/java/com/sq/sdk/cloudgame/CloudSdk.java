/*
 * Single shared entry point that sets up the cloud-device client once and then forwards each later
 * request to it, reporting outcomes to ICloudSdkListener callbacks as code 200 or 400 with a JSON
 * or plain string. initImpl combines hard-coded, state-config and caller-supplied business info
 * into one init Bundle for CloudAppClient.init and sets mIsInited, which most other methods check
 * before doing anything. The start, startDirect, openSharedDevice and joinCloudGame paths each
 * build a launch Bundle from a StartConfig, keep that config in mStartConfig, and hand the Bundle
 * to LaunchHelper, a player fragment or CloudAppClient. mStartConfig and mSdkConfig decide which
 * listener gets upload, token and screenshot events, while ScreenshotHelper's singleton holds the
 * shared screenshot state. fini undoes init and clears these fields, so init must run again before
 * further use.
 */
package com.sq.sdk.cloudgame;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppDefaultQueueUiListener;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.launch.LaunchCost;
import com.zallevan.client.player.PlayerType;
import com.zallevan.client.trace.cloud.SpeedTest;
import com.zallevan.client.trace.cloud.TraceCloudStats;
import com.zallevan.client.utils.AesUtils;
import com.zallevan.client.utils.SpUtils;
import com.king.zxing.CaptureActivity;
import com.cylara.acsdk.widget.PlayerFragment;
import com.sq.sdk.cloudgame.callback.ErrMessage;
import com.sq.sdk.cloudgame.handler.CrashHandler;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.sq.sdk.cloudgame.kernel.CloudCallbackImpl;
import com.sq.sdk.cloudgame.shield.SpeedShieldConfig;
import com.sq.sdk.cloudgame.ui.CloudJoinLivePlayActivity;
import com.sq.sdk.cloudgame.ui.CloudPlayerActivity;
import com.sq.sdk.cloudgame.ui.CloudPlayerDialog;
import com.galravex.telribex.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 操作调用入口
 */
public class CloudSdk implements ICloudSdkApi {
    private static final String TAG = "CloudSdk";

    /**
     * Set by initImpl, replaced by every start-style call that is passed a context, and cleared by
     * fini; getFetchFileRecordList and startSystemDownload read it.
     */
    public Context mContext;
    /**
     * Worked out in initImpl from the hard-coded arrays, the state config, the caller's
     * BusinessInfo and then the parsed fallback entries, in rising priority. It is also the AES
     * key for bakTopDomainName and is handed to CloudAppClient.setMemberId.
     */
    public String mMemberId;

    /**
     * 需要uplayer 配置的参数集合
     */
    public SdkConfig mSdkConfig;
    public static boolean mIsAdmin;
    /**
     * The config of the session that is starting or running. It decides whether upload events go
     * to its own listener or to the init listener, and fini clears it.
     */
    public StartConfig mStartConfig;
    /**
     * Set to true only at the end of a successful initImpl and back to false by fini; most public
     * calls return early while it is false.
     */
    public boolean mIsInited;
    /**
     * Either the callback passed to initImpl or a CloudCallbackImpl built around the init
     * listener. Only the CloudCallbackImpl case gets start configs, listeners and fini calls from
     * this class.
     */
    public CloudAppClient.Callback mCloudCallback;
    /**
     * loginWithIM stores its listener here and does nothing more.
     */
    public IImLoginListener mIImLoginListener;

    /**
     * Holder-class idiom: the JVM creates INSTANCE the first time Holder is touched, so creation
     * is lazy and runs exactly once even across threads.
     */
    public static class Holder {
        public static final CloudSdk INSTANCE = new CloudSdk();
    }

    /**
     * Returns the interface type; code that needs the concrete fields casts the result back to
     * CloudSdk, as notifyToUpLayerScreenshotUpdate does.
     */
    public static ICloudSdkApi getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Passing a null callback makes initImpl build a CloudCallbackImpl around
     * config.getSdkInitListener().
     */
    @Override
    public boolean init(android.content.Context context, SdkConfig config) {
        return initImpl(context, config, null);
    }

    /**
     * SDK初始化接口，可传入自定义回调
     *
     * @param context  上下文
     * @param config   SDK初始化参数
     * @param callback SDK初始化回调
     * @return 是否初始化成功
     */
    public boolean initImpl(android.content.Context context, SdkConfig config, CloudAppClient.Callback callback) {
        // Returns false before any field is touched, so a null argument leaves the state of an
        // earlier init as it was.
        if (context == null || config == null) {
            return false;
        }
        long initTraceCostTime = System.currentTimeMillis();
        Log.d(TAG, "======== start of init =========");

        // If the signature check fails, a fix version code of zero or less shows the base-package
        // config toast; otherwise the error is uploaded and the hot-fix toast is shown. Both cases
        // return false with no SDK state changed.
        if (!HotFixHandler.checkHotFixSign()) {
            Log.e(TAG, "hot Fix Sign check failure");
            if (HotFixHandler.getSdkFixVersionCode() <= 0) {  // 基础包本身的检测错误
                String errorText = "This is base version，" + context.getString(R.string.unisdk_toast_sdk_check_config_failed);
                Log.e(TAG, errorText);
                com.sq.base.pub.ToastHelper.show(context, context.getString(R.string.unisdk_toast_sdk_check_config_failed));
            } else {
                HotFixHandler.uploadHotFixError(context, "hot Fix Sign check failure");
                com.sq.base.pub.ToastHelper.show(context, context.getString(R.string.unisdk_toast_sdk_check_hot_fix_sign_failed));
            }
            return false;
        }
        // Init is refused unless CloudSdkSuper.isInitOnAppCreate is true. Throwable, not just
        // Exception, is caught, so any error raised while reading the flag only logs a warning and
        // init continues.
        try {
            if (!CloudSdkSuper.isInitOnAppCreate) {
                com.sq.base.pub.ToastHelper.show(context, context.getString(R.string.unisdk_toast_sdk_init_failed));
                return false;
            }
        } catch (Throwable t) {
           Log.w(TAG, "This version not has isInitOnAppCreate " + t.getMessage());
        }
        // The registered crash listener resets BaseState and calls fini, so after a crash the host
        // can call init again.
        assembleCrashListener();
        android.util.Log.d(TAG, "--- init gogo --- ");
        com.sq.base.BaseState.reset();
        // These static client settings are set before CloudAppClient.init further down.
        CloudAppClient.setSdkVersion("1.0.92", "" + HotFixHandler.getSdkFixVersionCode());
        CloudAppClient.usePoolApi(config.isUsePoolAPI());
        CloudAppClient.useClientTokenApi(config.isUseClientTokenAPI());
        CloudAppClient.setChannel("examplecpcapp");
        this.mContext = context;
        this.mSdkConfig = config;
        // The helper's Handler runs on the main looper with the helper itself as its Callback, so
        // its timeout messages are handled on the main thread.
        ScreenshotHelper screenshotHelper = ScreenshotHelper.Holder.INSTANCE;
        int screenshotInterval = config.getScreenshotInterval();
        screenshotHelper.handler = new Handler(Looper.getMainLooper(), screenshotHelper);
        // getExternalFilesDir returns null when shared storage is not available. The fallback
        // getDir gives a private directory inside the app's data folder, so a screenshot path
        // always exists.
        File documentsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (documentsDir == null) {
            documentsDir = context.getDir(Environment.DIRECTORY_DOCUMENTS, Context.MODE_PRIVATE);
        }
        // One path feeds three static fields. The start paths also pass
        // ScreenshotHelper.screenshotDir on to LaunchHelper.launch, so all of them write and read
        // the same folder.
        LaunchHelper.screenshotDir = ScreenshotHelper.screenshotDir = documentsDir.getAbsolutePath() + "/screenshots";
        com.zallevan.client.player.ScreenshotChannel.screenshotDir = ScreenshotHelper.screenshotDir;
        // Only a positive interval replaces the helper's current value; zero or a negative value
        // keeps what it already had.
        if (screenshotInterval > 0) {
            screenshotHelper.screenshotInterval = screenshotInterval;
        }
        Log.setEnable(config.isEnableLog());
        initProBusinessInfo();
        // Persists the per-install uid before any start path reads SpConst.uid.
        initSpConfig(context, config.getLiveRoomId());

        ErrMessage.initMessage(mContext);
        // A caller-supplied callback is used as is; mUploadGlobalListener and fini only treat a
        // CloudCallbackImpl specially.
        if (callback == null) {
            mCloudCallback = new CloudCallbackImpl(context, config.getSdkInitListener());
        } else {
            mCloudCallback = callback;
        }

        CloudAppEnv appEnv = config.getAppEnv();
        CloudType cloudType = config.getCloudType();
        //-- 约定 ：get(0)为projectId；get(1)为MemberId；
        String[] sdkProBusinessInfoStr;//用于获取不同环境配置的业务信息

        // Each array holds the projectId at index 0 and the memberId at index 1. Any environment
        // not matched here falls back to the PRO_CLUSTER array, and LOCAL gets two empty strings.
        if (appEnv == CloudAppEnv.PRO_CLUSTER) {
            sdkProBusinessInfoStr = new String[]{"YOUR_CLUSTER_PROJECT_ID", ""};
        } else if (appEnv == CloudAppEnv.PRO) {
            sdkProBusinessInfoStr = new String[]{"YOUR_PRO_PROJECT_ID", ""};
        } else if (appEnv == CloudAppEnv.LOCAL) {
            sdkProBusinessInfoStr = new String[]{"", ""};
        } else {
            sdkProBusinessInfoStr = new String[]{"YOUR_CLUSTER_PROJECT_ID", ""};
        }
        String[] specifyAllInOneBusinessInfo = null;
        // Only PRO_CLUSTER and PRO read the state config: PRO_CLUSTER takes entry 2 and PRO entry
        // 1 of the list for "game" when the cloud type is CLOUD_TYPE_APP, or for "phone"
        // otherwise. Other environments keep the arrays above.
        JSONObject stateConfigAllInOneBusinessInfo = Constants.getStateConfig().optJSONObject("allInOneBusinessInfo");
        if (stateConfigAllInOneBusinessInfo != null && stateConfigAllInOneBusinessInfo.length() > 0) {
            if (appEnv == CloudAppEnv.PRO_CLUSTER) {
                if (cloudType == CloudType.CLOUD_TYPE_APP) {
                    specifyAllInOneBusinessInfo = com.sq.base.pub.PubUtils.getAllInOneBusinessInfo("game")[2];
                } else {
                    specifyAllInOneBusinessInfo = com.sq.base.pub.PubUtils.getAllInOneBusinessInfo("phone")[2];
                }
            } else if (appEnv == CloudAppEnv.PRO) {
                if (cloudType == CloudType.CLOUD_TYPE_APP) {
                    specifyAllInOneBusinessInfo = com.sq.base.pub.PubUtils.getAllInOneBusinessInfo("game")[1];
                } else {
                    specifyAllInOneBusinessInfo = com.sq.base.pub.PubUtils.getAllInOneBusinessInfo("phone")[1];
                }
            }
        }
        // 优先使用specifyAllInOneBusinessInfo的参数属性
        if (specifyAllInOneBusinessInfo != null) {
            Log.d("ProHelper", " using specifyAllInOneBusinessInfo ");
            sdkProBusinessInfoStr = specifyAllInOneBusinessInfo;
        }

        // sdk动态配置的projectId
        String projectId;
        // Only a two-element array is split. Any other length leaves projectId empty and does not
        // touch mMemberId, which then keeps any value from an earlier init.
        if (sdkProBusinessInfoStr.length == 2) {
            projectId = sdkProBusinessInfoStr[0];
            mMemberId = sdkProBusinessInfoStr[1];
        } else {
            projectId = "";
        }
        // 优先使用业务层配置的 projectId, memberId
        BusinessInfo businessInfo = config.getBusinessInfo();
        Log.d(TAG, "sdkConfig  businessInfo is null ? " + (businessInfo == null));
        // Non-empty proId and memId from the caller's BusinessInfo win over the values taken from
        // the arrays.
        if (businessInfo != null) {
            if (!TextUtils.isEmpty(businessInfo.proId)) {
                projectId = businessInfo.proId;
                LogHelper.log(" using upLayer projectId ", projectId, TAG);
            }
            if (!TextUtils.isEmpty(businessInfo.memId)) {
                mMemberId = businessInfo.memId;
                Log.d(TAG, " using upLayer memberId " + mMemberId);
            }
        }
        Bundle initBundle = new Bundle();
        initBundle.putBoolean("isH265", config.isSupport265());
        initBundle.putBoolean("enableStretch", config.isEnableStretch());
        initBundle.putString("projectId", projectId);
        initBundle.putBoolean("enableProgressBar", true);
        initBundle.putBoolean("enable_share_tphd", Constants.isEnableShareTphd());
        initBundle.putInt("errMaxTimesClearCache", config.getClearCacheErrTimes());
        // TEXTUREVIEW maps to 1, SURFACEVIEW to 0 and GLSURFACEVIEW to 2. A null render view adds
        // no key, so the client uses its own default.
        if (config.getRenderView() != null) {
            // 设置RenderView
            if (config.getRenderView() == SdkConfig.RenderView.TEXTUREVIEW) {
                initBundle.putInt("init_chose_player_view", 1);
            } else if (config.getRenderView() == SdkConfig.RenderView.SURFACEVIEW) {
                initBundle.putInt("init_chose_player_view", 0);
            } else if (config.getRenderView() == SdkConfig.RenderView.GLSURFACEVIEW) {
                initBundle.putInt("init_chose_player_view", 2);
            }
        }
        initBundle.putBoolean("isNotNeedLoadLibsInAcs", CloudSdkSuper.isLoadedSo);

        // The MTU key is added only for a positive value.
        if (config.getMtuUdp() > 0) {
            initBundle.putInt("mtu", config.getMtuUdp());
        }

        // The config platform updates SPlatform, but useCpcApi reads SPlatform either way, so a
        // platform set by an earlier call stays in force when this config sets none.
        if (config.getPlatform() != null) {
            Log.d(TAG, "isUseCpcPlatform from upLayer " + config.getPlatform());
            SPlatform.setPlatformType(config.getPlatform());
        }
        CloudAppClient.useCpcApi(SPlatform.isCpcPlatform());
        if (!TextUtils.isEmpty(config.getBusinessChannelCode())) {
            Log.i(TAG, "getBusinessChannelCode = " + config.getBusinessChannelCode());
            CloudAppClient.setClientGroupCode(config.getBusinessChannelCode());
        }

        //业务层未配置时使用sdk配置的ProBusinessInfo参数
        BusinessInfo localProConfigBusinessInfo = null;
        // A fresh BusinessInfo stands in for a missing one, so the field lookups below need no
        // null checks.
        if (businessInfo == null) {
            businessInfo = new BusinessInfo();
        }
        CloudAppEnv currentAppEnv = config.getAppEnv();
        // The environment ordinal picks the fallback entry: 0 takes index 0, 3 takes index 1 and
        // any other takes index 2 of the array filled by initProBusinessInfo. If the environment
        // is null or the array is missing or short, the exception is caught and the fallback stays
        // null.
        try {
            int ordinal = currentAppEnv.ordinal();
            if (ordinal == 0) {
                localProConfigBusinessInfo = ProHelper.businessInfos[0];
            } else if (ordinal == 3) {
                localProConfigBusinessInfo = ProHelper.businessInfos[1];
            } else {
                localProConfigBusinessInfo = ProHelper.businessInfos[2];
            }
        } catch (Exception e) {
            Log.e("ProHelper", "ProBusinessInfo is null");
        }
        // appLicenseId and serverToken are filled from the fallback only when the caller left them
        // empty. A non-empty domainName is pushed to ProHelper before domainNames is read below.
        if (TextUtils.isEmpty(businessInfo.appLicenseId) && localProConfigBusinessInfo != null)
            businessInfo.appLicenseId = localProConfigBusinessInfo.appLicenseId;
        if (TextUtils.isEmpty(businessInfo.serverToken) && localProConfigBusinessInfo != null)
            businessInfo.serverToken = localProConfigBusinessInfo.serverToken;
        if (!TextUtils.isEmpty(businessInfo.domainName))
            ProHelper.updateDomainName(config.getAppEnv(), businessInfo.domainName);

        initBundle.putString("aid", businessInfo.appLicenseId);
        if (!TextUtils.isEmpty(businessInfo.appKey)) {
            initBundle.putString("ak", businessInfo.appKey);
        }
        initBundle.putString("userToken", businessInfo.serverToken);
        if (ProHelper.domainNames != null) {
            Log.d(TAG, "getProDomainames " + ProHelper.domainNames);
            initBundle.putStringArray("httpDomainName", ProHelper.domainNames);
        }
        Log.d(TAG, "initBundle bakTopDomainName = " + businessInfo.bakTopDomainName);
        // The value counts as already encrypted when it Base64-decodes to a whole number of
        // 16-byte blocks and decrypting it with mMemberId gives non-empty text. Example: 32
        // decoded bytes pass the length test, while 20 bytes give 20 % 16 = 4 and are encrypted
        // again.
        if (!TextUtils.isEmpty(businessInfo.bakTopDomainName)) {
            boolean isAlreadyEncrypt = false;
            try {
                // 解码后长度为16的整数倍视为已加密的数据
                boolean isEncryptedFormat;
                try {
                    isEncryptedFormat = Base64.decode(businessInfo.bakTopDomainName, Base64.NO_WRAP).length % 16 == 0;
                } catch (IllegalArgumentException e) {
                    isEncryptedFormat = false;
                }
                if (isEncryptedFormat) {
                    Log.d(TAG, " bakTopDomainName is hex ");
                    // The key is mMemberId as it stands at this point, before the memId fallback
                    // further down can fill it.
                    if (!TextUtils.isEmpty(AesUtils.decrypt(businessInfo.bakTopDomainName, mMemberId))) {
                        Log.d(TAG, " bakTopDomainName has been encrypt ");
                        initBundle.putString("bakTopDomainName", businessInfo.bakTopDomainName);
                        isAlreadyEncrypt = true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "int bakTopDomainName has not encrypt = " + e.getMessage());
            }
            Log.e(TAG, " bakTopDomainName isAlreadyEncrypt = " + isAlreadyEncrypt);
            // A plain value is encrypted and written back into businessInfo, so a later init with
            // the same object sees the encrypted form and passes it on unchanged. If encryption
            // throws, no bakTopDomainName key is added.
            if (!isAlreadyEncrypt) {
                try {
                    Log.d(TAG, "encrypt bakTopDomainName before = " + businessInfo.bakTopDomainName);
                    businessInfo.bakTopDomainName = AesUtils.encrypt(businessInfo.bakTopDomainName, mMemberId);
                    Log.d(TAG, "encrypt bakTopDomainName end = " + businessInfo.bakTopDomainName);
                    initBundle.putString("bakTopDomainName", businessInfo.bakTopDomainName);
                } catch (Exception e) {
                    Log.e(TAG, "encrypt bakTopDomainName error = " + e.getMessage());
                }
            }
        }
        if (!TextUtils.isEmpty(businessInfo.userId)) {
            initBundle.putString("userId", businessInfo.userId);
        }
        // elkDomainName uses the fallback only when empty, and the key is added only when a value
        // exists.
        if (TextUtils.isEmpty(businessInfo.elkDomainName) && localProConfigBusinessInfo != null) {
            businessInfo.elkDomainName = localProConfigBusinessInfo.elkDomainName;
        }
        if (!TextUtils.isEmpty(businessInfo.elkDomainName)) {
            initBundle.putString("elkDomainName", businessInfo.elkDomainName);
        }
        if (config.getScreenshotInterval() > 0) {
            initBundle.putInt("screenshotInterval", config.getScreenshotInterval());
        }
        // sdk动态配置的memId
        if (TextUtils.isEmpty(businessInfo.memId) && TextUtils.isEmpty(mMemberId) && localProConfigBusinessInfo != null) {
            businessInfo.memId = mMemberId = localProConfigBusinessInfo.memId;
            Log.d(TAG, " using configProBusinessInfo memberId " + mMemberId);
        }
        initBundle.putString("memberId", mMemberId);
        // The key is added only when the flag is true, so a false flag leaves the client's
        // default.
        if (mSdkConfig.isWsAuthOnlyDeviceId()) {
            initBundle.putBoolean("wsAuthOnlyDeviceId", mSdkConfig.isWsAuthOnlyDeviceId());
        }
        // Every client setting made before this point has to come first, because init reads the
        // Bundle and the static settings.
        CloudAppClient.init(mContext, mCloudCallback, config.getAppEnv(), config.isEnableLog(), initBundle);

        // The same final listener object is removed in fini, so the two calls match by identity.
        CloudAppClient.setUploadGlobalListener(mUploadGlobalListener);
        if (Constants.isBoxRTSA()) {
            CloudAppClient.setPlayerType(PlayerType.PLAYER_RTSA);
        }
        CloudAppClient.setMemberId(mMemberId);

        if (Constants.isBoxStream()) {
            CloudAppClient.setRtsa2StreamParams(false, 2, 30);
        }

        // The hot-fix update check runs only on the first init after start-up or after fini,
        // because mIsInited is still false there.
        if (!mIsInited) {
            Log.d(TAG, "init checkSdkHotFixUpdate ");
            HotFixHandler.checkSdkHotFixUpdate(context, config.getBusinessChannelCode(), "", "");
        }
        mIsInited = true;
        Log.d(TAG, "======== end of init ========= costTime " + (System.currentTimeMillis() - initTraceCostTime));
        // The success JSON is sent with HTTP-style 200; its projectId field carries the value of
        // mMemberId.
        if (config.getSdkInitListener() != null) {
            JSONObject result = new JSONObject();
            try {
                result.putOpt("action", "init");
                result.putOpt("result", "success");
                result.putOpt("code", "1");
                result.putOpt("projectId", mMemberId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            config.getSdkInitListener().onInitResult(200, result.toString());
        }
        return true;
    }

    /**
     * Parses the fixed JSON into ProHelper.businessInfos and ProHelper.domainNames, which share
     * indexes. getString throws on a missing key; the exception is caught, leaving later slots
     * null, and initImpl checks the fallback entry for null before use.
     */
    private void initProBusinessInfo() {
        String proBusinessInfo = "[{\"env\": \"local\",\"pid\": \"\",\"memid\": \"YOUR_MEMBER_ID\",\"applicenseId\": \"YOUR_APP_LICENSE_ID\",\"serverToken\": \"YOUR_SERVER_TOKEN\",\"domainName\":\"https://cptest.example\",\"elkDomainName\":\"https://log-server.example\"},{\"env\": \"pro\",\"pid\": \"\",\"memid\": \"YOUR_MEMBER_ID\",\"applicenseId\": \"YOUR_APP_LICENSE_ID\",\"serverToken\": \"YOUR_SERVER_TOKEN\",\"domainName\":\"https://cptest.example\",\"elkDomainName\":\"https://log-server.example\"},{\"env\": \"pro_cluster\",\"pid\": \"\",\"memid\": \"\",\"applicenseId\": \"\",\"serverToken\": \"\",\"domainName\":\"\",\"elkDomainName\":\"https://log-server.example\"}]";
        try {
            if (TextUtils.isEmpty(proBusinessInfo)) {
                return;
            }
            Log.d("ProHelper", "initProBusinessInfo");
            JSONArray array = new JSONArray(proBusinessInfo);
            ProHelper.businessInfos = new BusinessInfo[array.length()];
            ProHelper.domainNames = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                if (jsonObject != null) {
                    BusinessInfo info = new BusinessInfo();
                    info.env = jsonObject.getString("env");
                    info.proId = jsonObject.getString("pid");
                    info.memId = jsonObject.getString("memid");
                    info.appLicenseId = jsonObject.getString("applicenseId");
                    info.serverToken = jsonObject.getString("serverToken");
                    info.domainName = jsonObject.getString("domainName");
                    info.elkDomainName = jsonObject.getString("elkDomainName");
                    ProHelper.businessInfos[i] = info;
                    ProHelper.domainNames[i] = info.domainName;
                    Log.d("ProHelper", "read business " + info.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("ProHelper", "End of initProBusinessInfo ");
    }

    @Override
    public boolean isInited() {
        return mIsInited;
    }

    /**
     * The uid is made once per install: on first run a time-seeded Random gives an int, Math.abs
     * removes its sign, and commit writes it at once so later reads in this process see it.
     */
    private void initSpConfig(Context context, String roomId) {
        Log.i("Config", "initSpConfig" + " roomId " + roomId);
        try {
            SharedPreferences sharedPreferences = SpConst.getSharedPreferences(context);
            SpConst.uid = sharedPreferences.getString("sqcloud_uid", null);
            if (SpConst.uid == null) {
                SpConst.uid = Math.abs(new Random(System.currentTimeMillis()).nextInt()) + "";
                sharedPreferences.edit().putString("sqcloud_uid", SpConst.uid).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty roomId leaves the previous SpConst.liveRoomId in place.
        if (!TextUtils.isEmpty(roomId)) {
            SpConst.liveRoomId = roomId;
        }
    }

    /**
     * The listener is registered with HotFixHandler on each init. Its body catches Exception so a
     * failure while tearing down does not escape the crash handler.
     */
    public final void assembleCrashListener() {
        android.util.Log.d(TAG, "assembleCrashListener begin ");
        HotFixHandler.addCrashHandlerListener((thread, throwable, crashReportPath) -> {
            try {
                android.util.Log.d(TAG, "crashHandlerListener catch callback::  " + thread + ", " + throwable + " " + crashReportPath);
                Log.e(TAG, "crashHandlerListener " + thread + ", " + throwable + " " + crashReportPath);
                // 重置，可下次再调用sdk;
                com.sq.base.BaseState.reset();
                if (!fini()) {
                    Log.e(TAG, "crashHandlerListener sdk fini failed ");
                }
            } catch (Exception e) {
                android.util.Log.d(TAG, "crashHandlerListener exception " + e.getMessage());
            }
        });
    }

    /**
     * Order matters: the client is disconnected and shut down first, and exitStreaming runs while
     * mStartConfig and mCloudCallback are still set, since it uses both. The fields are cleared
     * only after that. The result is true on every path.
     */
    @Override
    public boolean fini() {
        ScreenshotHelper screenshotHelper = ScreenshotHelper.Holder.INSTANCE;
        CloudAppClient.disconnectDevices();
        CloudAppClient.fini();
        com.sq.base.BaseState.reset();
        exitStreaming();

        CloudAppClient.removeUploadGlobalListener(mUploadGlobalListener);
        if (mCloudCallback != null && mCloudCallback instanceof CloudCallbackImpl) {
            ((CloudCallbackImpl) mCloudCallback).fini();
            mCloudCallback = null;
        }
        screenshotHelper.screenshotListener = null;
        this.mStartConfig = null;
        this.mSdkConfig = null;
        this.mContext = null;
        this.mIsInited = false;
        return true;
    }

    @Override
    public String getVersion() {
        // Joins the fixed SDK version and build number with the hot-fix version name and code,
        // separated by commas.
        return "1.0.92, 1092, " + HotFixHandler.getSdkFixVersion() + ", " + HotFixHandler.getSdkFixVersionCode();
    }

    /**
     * No init check; the call goes straight to TraceCloudStats.
     */
    @Override
    public void traceTelriBexStats(Context context, String sessionId, String serverToken, String bussLogExt,
                                     IRequestListener listener) {
        TraceCloudStats.instance().traceCloudStats(context, sessionId, serverToken, bussLogExt, listener);
    }

    @Override
    public void speedTest(String url, IRequestListener listener) {
        SpeedTest.instance().actionSpeedTest(url, listener);
    }

    /**
     * No init check; the string and flag go unchanged to the client.
     */
    @Override
    public void updateTopDomainNames(String topDomainNames, boolean isAuth) {
        Log.d(TAG, "updateTopDomainNames " + topDomainNames + ", " + isAuth);
        CloudAppClient.updateBakTopDomainDomainNames(topDomainNames, isAuth);
    }

    @Override
    public void updateTokenAndSecret(String accessToken, String secretKey) {
        Log.d(TAG, "updateTokenAndSecret ");
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.updateTokenAndSecret(accessToken, secretKey);
    }

    /**
     * Only substrings are checked, in any order. For example "…/open/params?s=a&k=b&t=c" passes,
     * while a link missing "&t=" fails.
     */
    @Override
    public boolean verifyJoinLinkParams(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.contains("open/params?s=") && url.contains("&k=") && url.contains("&t=");
    }

    /**
     * A null device list makes the two-argument overload use the IDs stored by setDeviceList.
     */
    @Override
    public void initSdkLineScreenshot(Bundle bundle) {
        initSdkLineScreenshot(bundle, null);
    }

    @Override
    public void initSdkLineScreenshot(Bundle bundle, List<ScreenshotDevice> list) {
        // With no list, devices come from the list set by setDeviceList. A device that already has
        // a cached IP and license is skipped. requestCount counts only the devices asked for an
        // IP, while the whole list goes on to connectLineScreenshotDevices. Each request gets its
        // own copy of the bundle, as the requests run later.
        if (list == null || list.size() == 0) {
            Log.d(TAG, "initSdkLineScreenshot" + bundle);
            ScreenshotHelper screenshotHelper = ScreenshotHelper.Holder.INSTANCE;
            Bundle requestBundle = new Bundle();
            if (bundle != null) {
                requestBundle.putAll(bundle);
            }
            if (screenshotHelper.userDeviceIdList != null && screenshotHelper.userDeviceIdList.size() > 0) {
                int requestCount = 0;
                for (String userPhoneId : screenshotHelper.userDeviceIdList) {
                    if (!TextUtils.isEmpty(SpUtils.getIP(userPhoneId)) && CloudAppClient.checkIsHasLicenseCache(userPhoneId)) {
                        Log.d("ScreenshotHelper", "connectWsLineScreenshotAppRestart has existed continue");
                        continue;
                    }
                    requestBundle.putString("userPhoneId", userPhoneId);
                    Log.d("ScreenshotHelper", "connectWsLineScreenshotAppRestart requestUserPhoneIp " + userPhoneId);
                    CloudAppClient.requestUserPhoneIp(new Bundle(requestBundle), null);
                    requestCount++;
                }
                // The helper gets the caller's original bundle, which may be null, not
                // requestBundle, together with the number of IP requests sent.
                screenshotHelper.connectLineScreenshotDevices(requestCount, bundle, screenshotHelper.userDeviceIdList);
            }
        } else {
            Log.d(TAG, "initSdkLineScreenshot" + bundle + ", " + list.size());
            ScreenshotHelper.Holder.INSTANCE.startLineScreenshot(bundle, list);
        }
        // The crash log upload runs after either branch, but only when a bundle was given.
        if (bundle != null) {
            CrashHandler.uploadCrashLog(mContext, bundle);
        }
    }

    /**
     * Errors go through notifyInvalidToken first, so a token failure also reaches the init
     * listener, and then to the caller as 400.
     */
    @Override
    public void pollingGetScreenshot(Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.pollingGetCaptureScreenshotUrl(new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                LogHelper.log(" ====== pollingGetScreenshot onSuccess ====== ", result, TAG);
                if (listener != null) {
                    listener.onMessage(200, result);
                }
            }

            @Override
            public void onError(String message) {
                LogHelper.log(" ====== pollingGetScreenshot onError ====== ", message, TAG);
                notifyInvalidToken(CloudSdk.this, message);
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    /**
     * Drops every device connection the client holds, the same call groupControl makes when
     * closing.
     */
    @Override
    public void stopScreenShot() {
        CloudAppClient.disconnectDevices();
    }

    @Override
    public void notifyScreenshot(Bundle bundle, ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        ScreenshotHelper screenshotHelper = ScreenshotHelper.Holder.INSTANCE;
        if (bundle == null) {
            Log.d("ScreenshotHelper", " ====== notifyScreenshot bundle is null return  ====== ");
            if (listener != null) {
                listener.onMessage(400, "参数错误");
            }
            return;
        }
        try {
            // getInt returns 0 when the key is missing, so the request then matches whichever
            // ScreenshotChannel constant has ordinal 0.
            int screenshotChannel = bundle.getInt("screenshotChannel");
            String userPhoneId = bundle.getString("userPhoneId");
            String callbackUrl = bundle.getString("screenshot_callback_url");
            // An empty pkgName gets a fixed default, and this change stays in the caller's bundle.
            if (TextUtils.isEmpty(bundle.getString("pkgName"))) {
                bundle.putString("pkgName", "qcom.android");
            }
            if (screenshotChannel == ICloudSdkApi.ScreenshotChannel.SDK.ordinal()) {
                Log.d("ScreenshotHelper", " ====== notifyScreenshot SDK  ====== ");
                // Only one SDK-channel request can wait at a time: while a listener is pending, a
                // new request is dropped and its listener is never called.
                // notifyScreenshotConnectFailed and notifyToUpLayerScreenshotUpdate clear the
                // slot.
                if (screenshotHelper.screenshotListener != null) {
                    Log.d("ScreenshotHelper", "return line429");
                } else {
                    screenshotHelper.screenshotListener = listener;
                    // A device already stored with a cached IP is captured at once; otherwise the
                    // IP is fetched first and UserPhoneIpListener goes on from there.
                    if (SpUtils.isExistUserId(userPhoneId) && !TextUtils.isEmpty(SpUtils.getIP(userPhoneId))) {
                        screenshotHelper.requestScreenshot(bundle, listener);
                    } else {
                        Log.d("ScreenshotHelper", "to get phone");
                        CloudAppClient.requestUserPhoneIp(bundle, new UserPhoneIpListener(screenshotHelper, bundle, listener));
                    }
                }
            } else if (screenshotChannel == ICloudSdkApi.ScreenshotChannel.URL.ordinal() || !TextUtils.isEmpty(callbackUrl)) {
                CloudAppClient.notifyScreenshot(bundle,
                        new ScreenshotUrlListener(screenshotHelper, callbackUrl, userPhoneId, listener));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onMessage(400, "参数错误");
            }
        }
    }

    /**
     * Nothing happens unless the bundle and a non-empty ID list are both present.
     */
    @Override
    public void resumeScreenshot(Bundle bundle, List<String> userPhoneIds) {
        if (bundle == null || userPhoneIds == null || userPhoneIds.size() == 0) {
            Log.d("ScreenshotHelper", "resumeLineScreenshot bundle or userPhoneIds is null");
        } else {
            CloudAppClient.connectWsScreenshotAppRestart(bundle, userPhoneIds);
        }
    }

    @Override
    public void updateIMUserInfo(String uuid, String appId, String accountId, int clientVersion, int line, long uniqueId) {
    }

    /**
     * The list reference is stored for initSdkLineScreenshot and groupControl, and each device
     * then gets SyncAllUpload. One Bundle is reused, so userPhoneId is overwritten before each
     * call. A null list clears the stored list and syncs nothing.
     */
    @Override
    public void setDeviceList(List<String> deviceList) {
        Log.d(TAG, "setDeviceList is empty ? " + (deviceList == null));
        ScreenshotHelper screenshotHelper = ScreenshotHelper.Holder.INSTANCE;
        Log.i("ScreenshotHelper", "setUserDeviceIdList is empty ? " + (deviceList == null));
        if (deviceList != null) {
            Log.i("ScreenshotHelper", "setUserDeviceIdList size : " + deviceList.size());
        }
        screenshotHelper.userDeviceIdList = deviceList;
        if (deviceList != null) {
            Bundle bundle = new Bundle();
            for (String deviceId : deviceList) {
                bundle.putString("userPhoneId", deviceId);
                CloudAppClient.SyncAllUpload(bundle);
                Log.d(TAG, deviceId + "---- end SyncAllUpload -----");
            }
        }
    }

    @Override
    public long getCurrentDeviceRegionId() {
        return CloudAppClient.getTargetMachineRegionId();
    }

    @Override
    public void loginWithIM(Context context, String imSdkAppId, String userSig, IImLoginListener listener) {
        mIImLoginListener = listener;
    }

    /**
     * Reads through mContext, which is null before init and after fini.
     */
    @Override
    public List<JSONObject> getFetchFileRecordList(String userPhoneId) {
        return SpConst.getFetchTelriBexFileRecordList(mContext, userPhoneId);
    }

    @Override
    public void saveExtMessageToCloud(String userPhoneId, String message) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.saveExtMessageToCloud(userPhoneId, message);
    }

    @Override
    public void joinLiveRoom(String url, LiveRoomCallback callback) {
    }

    @Override
    public void root(int type, IRequestListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.root(type, listener);
    }

    /**
     * Unlike most sibling requests, errors here are not checked for an invalid token.
     */
    @Override
    public void reqApiGetAllInOneInfo(Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.reqApiGetAllInOneInfo(bundle, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                Log.i(TAG, "reqApiGetAllInOneInfo onError " + errorMsg);
                if (listener != null) {
                    listener.onMessage(400, errorMsg);
                }
            }

            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onMessage(200, message);
                }
            }
        });
    }

    /**
     * Errors are checked for an invalid token, which also notifies the init listener, before the
     * caller gets 400.
     */
    @Override
    public void getDeviceLocationStatus(Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.getDeviceLocationStatus(bundle, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                Log.i(TAG, "getDeviceLocationStatus onError " + errorMsg);
                notifyInvalidToken(CloudSdk.this, errorMsg);
                if (listener != null) {
                    listener.onMessage(400, errorMsg);
                }
            }

            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onMessage(200, message);
                }
            }
        });
    }

    /**
     * Same pattern as getDeviceLocationStatus: token check on error, then 200 or 400 to the
     * caller.
     */
    @Override
    public void getDeviceLocationAreas(Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.getDeviceLocationAreas(bundle, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                Log.i(TAG, "getDeviceLocationAreas onError " + errorMsg);
                notifyInvalidToken(CloudSdk.this, errorMsg);
                if (listener != null) {
                    listener.onMessage(400, errorMsg);
                }
            }

            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onMessage(200, message);
                }
            }
        });
    }

    // -------  上传文件监听器 ， 上传文件相关的 上传文件中，上传成功, 上传失败 ----

    public static void putUploadAction(CloudSdk sdk, JSONObject result, JSONObject uploadCallbackModel)
            throws JSONException {
        // A null model leaves result without an action key. The mime type name is read from the
        // top level first and then from a nested uploadModel.
        if (uploadCallbackModel == null) {
            Log.d(TAG, String.format(" result is %s ,  callback is %s ", result, uploadCallbackModel));
            return;
        }
        String mimeTypeStr = uploadCallbackModel.optString("fileMimeType");
        if (TextUtils.isEmpty(mimeTypeStr)) {
            JSONObject uploadModel = uploadCallbackModel.optJSONObject("uploadModel");
            if (uploadModel != null) {
                mimeTypeStr = uploadModel.optString("fileMimeType");
            }
        }
        // IMAGE reports image uploads, FILES file uploads and anything else (APK) app uploads. An
        // empty or unknown name makes valueOf throw IllegalArgumentException, which every caller
        // catches.
        switch (FileMimeType.valueOf(mimeTypeStr)) {
            case IMAGE:
                result.putOpt("action", "onImageUploading");
                break;
            case FILES:
                result.putOpt("action", "onFilesUploading");
                break;
            default:
                result.putOpt("action", "onAppUploading");
                break;
        }
    }

    /**
     * token 失效时通知业务层
     *
     * @return 是否为 token 失效错误
     */
    public static boolean notifyInvalidToken(CloudSdk sdk, String errorMessage) {
        // The failure is sent to the init listener as onFailureConnect with code 5021002 but
        // status 200. The callers shown here ignore the returned flag.
        boolean invalidToken = false;
        if (ErrMessage.checkInvalidToken(errorMessage)) {
            invalidToken = true;
            String result = Utils.buildResult("onFailureConnect", 5021002, "", null);
            if (sdk.mSdkConfig != null && sdk.mSdkConfig.getSdkInitListener() != null) {
                sdk.mSdkConfig.getSdkInitListener().onMessage(200, result);
            }
        }
        return invalidToken;
    }

    /**
     * Receives upload events from the client for every device. Each event goes to the start
     * listener while mStartConfig is set, otherwise to the init listener, and is dropped once fini
     * has cleared mSdkConfig.
     */
    public final IRequestListener mUploadGlobalListener = new IRequestListener() {
        // A weak reference to the last error dialog, so a second failure does not stack another
        // dialog while the first is still showing, and the dialog can still be collected.
        public WeakReference<CloudPlayerDialog> mCloudPlayerDialog;

        @Override
        public void onProgress(String message, float progress) {
            IRequestListener.super.onProgress(message, progress);

            JSONObject result = new JSONObject();
            try {
                JSONObject uploadCallbackModel = new JSONObject(message);
                putUploadAction(CloudSdk.this, result, uploadCallbackModel);
                result.putOpt("pkgName", uploadCallbackModel.optString("pkgName"));
                // Rounded to two decimals: 0.4567 gives Math.round(45.67) = 46, cast to float and
                // divided by 100, which is 0.46.
                result.putOpt("progress", (float) Math.round(progress * 100) / 100);
                result.putOpt("message", message);
                result.putOpt("status", "progress");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The result is built before this check, so a parse failure still yields a partial
            // result; only a missing mSdkConfig stops delivery.
            if (mSdkConfig == null) {
                Log.d(TAG, " mSdkConfig is null");
                return;
            }
            if (mStartConfig != null) {
                if (mStartConfig.getListener() != null) {
                    mStartConfig.getListener().onMessage(200, result.toString());
                }
            } else {
                if (mSdkConfig.getSdkInitListener() != null) {
                    mSdkConfig.getSdkInitListener().onMessage(200, result.toString());
                }
            }
        }

        @Override
        public void onSuccess(String message) {
            JSONObject result = new JSONObject();
            try {
                JSONObject uploadCallbackModel = new JSONObject(message);
                putUploadAction(CloudSdk.this, result, uploadCallbackModel);
                result.putOpt("isSuccess", true);
                result.putOpt("pkgName", uploadCallbackModel.optString("pkgName"));
                // Success always reports a progress of 100 and isSuccess true.
                result.putOpt("progress", 100);
                result.putOpt("message", message);
                result.putOpt("status", "success");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mSdkConfig == null) {
                Log.d(TAG, " mSdkConfig is null");
                return;
            }
            if (mStartConfig != null) {
                if (mStartConfig.getListener() != null) {
                    mStartConfig.getListener().onMessage(200, result.toString());
                }
            } else {
                if (mSdkConfig.getSdkInitListener() != null) {
                    mSdkConfig.getSdkInitListener().onMessage(200, result.toString());
                }
            }
        }

        // Shows an error dialog when conditions allow and then always reports the failure. If
        // pkgName is empty at the top level and uploadModel is absent, the lookup throws, is
        // caught, and pkgName stays empty.
        @Override
        public void onError(String message) {
            JSONObject uploadModel = null;
            String pkgName = null;
            JSONObject object = null;
            try {
                object = new JSONObject(message);
                uploadModel = object.optJSONObject("uploadModel");
                pkgName = object.optString("pkgName");
                if (TextUtils.isEmpty(pkgName)) {
                    pkgName = uploadModel.optString("pkgName");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (uploadModel != null) {
                try {
                    String errorModelUserPhoneId = uploadModel.optString("userPhoneId");
                    // The icon removal for the failed device runs whether or not a dialog is
                    // shown.
                    CloudAppClient.removeIconFromLauncher(errorModelUserPhoneId, pkgName, message, true);

                    if (mStartConfig != null) {
                        // 默认可以显示
                        boolean isShowErrorDialog = true;
                        // A session can turn the dialog off with the uploadFeatIsShowErrorDialog
                        // extra param; without that key the dialog is allowed.
                        if (mStartConfig.getExpendParams() != null) {
                            isShowErrorDialog = mStartConfig.getExpendParams().getBoolean("uploadFeatIsShowErrorDialog", true);
                        }
                        if (isShowErrorDialog) {
                            String userPhoneId = mStartConfig.getUserPhoneId();
                            boolean isCurrentDeviceInfoError = false;
                            // The error counts as current only when both IDs are non-empty and
                            // equal, so failures on other devices never open a dialog here.
                            if (!TextUtils.isEmpty(userPhoneId) && !TextUtils.isEmpty(errorModelUserPhoneId)) {
                                isCurrentDeviceInfoError = userPhoneId.equals(errorModelUserPhoneId);
                            }
                            boolean isDialogShowing = false;
                            try {
                                if (mCloudPlayerDialog != null && mCloudPlayerDialog.get() != null && mCloudPlayerDialog.get().isShowing()) {
                                    isDialogShowing = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // 在playing 且 错误信息与当前拉起云机一致才弹
                            if (!isDialogShowing && CloudAppClient.isPlaying() && isCurrentDeviceInfoError) {
                                Context context = Utils.getCurrentActivity();
                                // The top activity is preferred because a dialog needs a window;
                                // mContext is used only when no activity is found.
                                if (context != null || mContext != null) {
                                    // An unknown fileMimeType name makes valueOf throw. The outer
                                    // catch then skips the dialog, but the result below is still
                                    // sent.
                                    FileMimeType fileMimeType = FileMimeType.valueOf(uploadModel.optString("fileMimeType"));
                                    String shownMessage = object.optString("message");
                                    // APK errors read "[ dev1-com.pkg]msg"; other types put the
                                    // device ID and file name on the first line, as in
                                    // "dev1-a.png\nmsg", or just the ID when no filePath was sent.
                                    if (fileMimeType == FileMimeType.APK) {
                                        shownMessage = "[ " + errorModelUserPhoneId + "-" + pkgName + "]" + shownMessage;
                                    } else {
                                        // 传输了文件路径
                                        String filePath = object.optString("filePath");
                                        if (!TextUtils.isEmpty(filePath)) {
                                            String name = new File(filePath).getName();
                                            shownMessage = errorModelUserPhoneId + "-" + name + "\n" + shownMessage;
                                        } else {
                                            shownMessage = errorModelUserPhoneId + "\n" + shownMessage;
                                        }
                                    }
                                    CloudPlayerDialog.Builder builder = new CloudPlayerDialog.Builder(context != null ? context : mContext)
                                            .content(shownMessage)
                                            .confirm(HotFixHandler.getString(R.string.unisdk_dialog_cloudplay_ok))
                                            .dismissListener(dialog -> {
                                                if (mStartConfig != null && mStartConfig.isGroupControl()) {
                                                    ScreenshotHelper.Holder.INSTANCE.startLineScreenshot(new Bundle(), null);
                                                }
                                            });
                                    CloudPlayerDialog cloudPlayerDialog = builder.build();
                                    cloudPlayerDialog.show();
                                    mCloudPlayerDialog = new WeakReference<CloudPlayerDialog>(cloudPlayerDialog);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // If message did not parse, object is null: putUploadAction adds no action and the
            // errMsg line throws, so the result still sent lacks errMsg and status.
            JSONObject result = new JSONObject();
            try {
                putUploadAction(CloudSdk.this, result, object);
                result.putOpt("isSuccess", false);
                result.putOpt("pkgName", pkgName);
                // 错误信息
                if (uploadModel != null) {
                    result.putOpt("message", uploadModel.toString());
                } else {
                    result.putOpt("message", message);
                }
                result.putOpt("errMsg", object.optString("message"));
                result.putOpt("status", "error");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mSdkConfig == null) {
                Log.d(TAG, " mSdkConfig is null");
                return;
            }
            if (mStartConfig != null) {
                if (mStartConfig.getListener() != null) {
                    mStartConfig.getListener().onMessage(200, result.toString());
                }
            } else {
                if (mSdkConfig.getSdkInitListener() != null) {
                    mSdkConfig.getSdkInitListener().onMessage(200, result.toString());
                }
            }
        }
    };

    public SdkConfig getSdkConfig() {
        return mSdkConfig;
    }

    public StartConfig getStartConfig() {
        return mStartConfig;
    }

    /**
     * 通过客户端参数展开菜单项
     */
    @Override
    public String getFloatMenuConfigInDefault(Context context, String clientMenuInfo) {
        // Returns an empty string before init instead of a menu value.
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return "";
        }
        return SpConst.createFloatMenuDefaultValue(context, clientMenuInfo);
    }

    /**
     * 通过分享链接加入云机
     *
     * @param context   上下文
     * @param projectId 分享链接
     * @param config    启动参数
     */
    @Override
    public void joinCloudGame(Context context, String projectId, StartConfig config) {
        // Link values are parsed first so that config values set later can override them.
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        if (TextUtils.isEmpty(projectId)) {
            return;
        }
        Bundle bundle = new Bundle();
        if (projectId.contains("/game.html?")) {
            // The URL prefix is dropped first, so each key is matched only at the segment start.
            // Example: "…/game.html?s=abc" sets roomSession to "abc".
            for (String para : projectId.substring(projectId.indexOf("/game.html?") + "/game.html?".length()).split("&")) {
                int start;
                if ((start = para.indexOf("s=")) == 0) {
                    start += 2;
                    bundle.putString("roomSession", para.subSequence(start, para.length()).toString());
                }

                if ((start = para.indexOf("p=")) == 0) {
                    start += 2;
                    bundle.putString("pkgs", para.subSequence(start, para.length()).toString());
                }

                if ((start = para.indexOf("k=")) == 0) {
                    start += 2;
                    bundle.putString("secretKey", para.subSequence(start, para.length()).toString());
                }

                if ((start = para.indexOf("t=")) == 0) {
                    start += 2;
                    bundle.putString("accessToken", para.subSequence(start, para.length()).toString());
                }

                if ((start = para.indexOf("d=")) == 0) {
                    start += 2;
                    bundle.putString("userPhoneId", para.subSequence(start, para.length()).toString());
                }

                if ((start = para.indexOf("o=")) == 0) {
                    start += 2;
                    bundle.putString("owner", para.subSequence(start, para.length()).toString());
                }
            }
        }
        // With a config, it becomes the current session and its listener is installed on a
        // CloudCallbackImpl. The config's token and key replace the link's only when both are
        // non-empty, while userPhoneId from the config always replaces the link value, even when
        // null.
        if (config != null) {
            mStartConfig = config;
            if (mCloudCallback != null && mCloudCallback instanceof CloudCallbackImpl) {
                ((CloudCallbackImpl) mCloudCallback).setCloudSdkListener(config.getListener());
            }
            if (!TextUtils.isEmpty(config.getuToken()) && !TextUtils.isEmpty(config.getuKey())) {
                bundle.putString("accessToken", config.getuToken());
                bundle.putString("secretKey", config.getuKey());
            }
            setMuteVoiceOnStart(context, config.getUserPhoneId());
            bundle.putString("userPhoneId", config.getUserPhoneId());
            String userId = TextUtils.isEmpty(config.getUserId()) ? SpConst.uid : config.getUserId();
            bundle.putString("userId", userId);
            // The live-play UI forces portrait and returns. Without it, any config that does not
            // ask for the stream player UI opens CloudPlayerActivity; both get the "join" method
            // and the built bundle.
            if (config.isJoinUseLivePlayUI()) {
                Log.i(TAG, "joinCloudGame with livePlayUI");
                bundle.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Intent intentLive = new Intent(context, CloudJoinLivePlayActivity.class);
                intentLive.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentLive.putExtra("method", "join");
                intentLive.putExtras(bundle);
                context.startActivity(intentLive);
                return;
            } else if (!config.isUseStreamAcsPayerUI()) {
                Log.d(TAG, "joinCloudGame with customize ui");
                Intent intent = new Intent(context, CloudPlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("method", "join");
                intent.putExtras(bundle);
                context.startActivity(intent);
                return;
            }
        }
        // config为空或使用拉流播放界面时，采用默认界面打开
        bundle.putString("userId", SpConst.uid);
        bundle.putBoolean("show_menu", true);
        CloudAppClient.join(null, bundle);
    }

    /**
     * 清除SDK缓存
     */
    @Override
    public boolean cleanCloudSdkCache() {
        // An empty string is passed as the data argument.
        return this.cleanCloudSdkCache("");
    }

    /**
     * 快速启动云机，深度集成形式用法，参数配置同start
     *
     * @param context 上下文
     * @param config  参数配置
     * @return 是否启动成功
     */
    @Override
    public boolean startDirect(Context context, StartConfig config, Bundle extBundle) {
        // mContext is replaced before any check, so even a rejected call changes it. The null
        // checks return false without calling a listener.
        Log.i(TAG, "[trace] Direct start BEGIN ------- ");
        this.mContext = context;
        if (mSdkConfig == null) {
            return false;
        } else if (config == null) {
            return false;
        } else if (extBundle == null) {
            return false;
        }
        // The screenshot interval is updated before the init check, so it applies even when the
        // start is refused.
        ScreenshotHelper.Holder.INSTANCE.updateScreenshotInterval(config.getScreenshotInterval());
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            try {
                JSONObject object = new JSONObject();
                object.put("action", "init");
                object.put("message", "Please call function init first.");
                config.getListener().onMessage(400, object.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        // Protocol 1 selects ACS and 2 selects RTSA; 0, negatives and other values keep the
        // current player type, which init may have set to RTSA.
        int streamingProtocol = config.getProtocol();
        Log.i(TAG, "streamingProtocol " + streamingProtocol);
        if (streamingProtocol > 0) {
            if (streamingProtocol == 1) {
                CloudAppClient.setPlayerType(PlayerType.PLAYER_ACS);
            } else if (streamingProtocol == 2) {
                CloudAppClient.setPlayerType(PlayerType.PLAYER_RTSA);
            }
        }
        if (mCloudCallback != null && mCloudCallback instanceof CloudCallbackImpl) {
            ((CloudCallbackImpl) mCloudCallback).setStartConfig(config);
        }
        // The config becomes current before the permission check, so a refused start still leaves
        // it as the session that receives upload events.
        this.mStartConfig = config;

        // 权限检测
        if (mSdkConfig.isPermissionCheck() && !checkStoragePermission(context)) {
            JSONObject object = new JSONObject();
            try {
                object.put("action", "onUserPermission");
                object.put("message", "Need permissions: " + Manifest.permission.READ_EXTERNAL_STORAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            config.getListener().onMessage(400, object.toString());
            return false;
        }

        // The caller's extBundle is filled in place, so it keeps every key set here. Unlike
        // startImpl, there is no domain, platform or extra-param handling.
        Bundle bundle = extBundle;
        bundle.putString("pkgName", config.getPkgName());
        bundle.putString("accessToken", config.getuToken());
        bundle.putString("secretKey", config.getuKey());
        bundle.putInt("hangUpTime", config.getKeepingTime());
        bundle.putString("userPhoneId", config.getUserPhoneId());
        String userId = TextUtils.isEmpty(config.getUserId()) ? SpConst.uid : config.getUserId();
        bundle.putString("userId", userId);
        // 透传参数
        bundle.putString("config", config.getGameConfig());
        CloudType cloudType = mSdkConfig.getCloudType();
        // Any cloud type other than app or game is sent as "telribex".
        String cloudTypeStr = "telribex";
        if (cloudType == CloudType.CLOUD_TYPE_APP) {
            cloudTypeStr = "cloudapp";
        } else if (cloudType == CloudType.CLOUD_TYPE_GAME) {
            cloudTypeStr = "cloudgame";
        }
        bundle.putString("cloud_type", cloudTypeStr);
        bundle.putInt("vencType", mSdkConfig.getEncoderType());
        bundle.putBoolean("useQueue", config.isQueue());
        bundle.putBoolean("fastLaunch", true);
        bundle.putInt("idleTime", config.getIdleTime());
        bundle.putInt("position", config.getDevicePosition());
        // The click time goes into the bundle so the launch can report how long start-up took.
        bundle.putLong("traceCostTime", System.currentTimeMillis());
        bundle.putBoolean("enableLocalIME", config.isEnableLocalIME());
        android.util.Log.i(TAG, "start config orientation " + config.getOrientation() + ", cloudType " + bundle.getString("cloud_type"));
        bundle.putInt("orientation", config.getOrientation());
        if (!TextUtils.isEmpty(config.getScreenShotUrl())) {
            bundle.putString("screenshot_callback_url", config.getScreenShotUrl());
        }

        if (!TextUtils.isEmpty(config.getTransportMode())) {
            bundle.putString("transportMode", config.getTransportMode());
        }
        bundle.putBoolean("modeInteraction", config.isEnableModeInteractive());
        // A default queue UI listener is installed only when queuing is enabled.
        if (config.isQueue()) {
            CloudAppClient.setQueueListener(new CloudAppDefaultQueueUiListener());
        }
        // Bandwidth is changed only for a non-zero value; zero keeps the client's setting.
        if (config.getUploadAppBandwidth() != 0) {
            Log.d(TAG, "setUploadBandwidth = " + config.getUploadAppBandwidth());
            CloudAppClient.setUploadBandwidth(config.getUploadAppBandwidth());
        }

        setMuteVoiceOnStart(context, config.getUserPhoneId());

        // 多分辨率适配，读取缓存的分辨率
        int specialFrameAspectId = SpConst.getResolutionState(context, config.getUserPhoneId());
        boolean isEnableAutoFrameAspect = config.isEnableAutoFrameAspect();
        bundle.putBoolean("autoFrameAspect", isEnableAutoFrameAspect);
        if (isEnableAutoFrameAspect) {
            if (config.getFrameAspectType() != null) {
                Log.d(TAG, "setSpecifyFrameAspect = " + config.getFrameAspectType().ordinal());
                CloudAppClient.setSpecifyFrameAspect(false, config.getFrameAspectType().ordinal());
            } else if (specialFrameAspectId != -1){
                CloudAppClient.setSpecifyFrameAspect(false, specialFrameAspectId);
            } else { // 强制重置
                CloudAppClient.setSpecifyFrameAspect(false, FrameAspectType.FRAME_ASPECT_NON.ordinal());
            }
        }
        Log.i(TAG, " startTelriBex BEGIN costTime ------- ");
        LaunchCost.traceClickStart(bundle);
        // The launch mode string tells LaunchHelper which path started it.
        return LaunchHelper.launch(context, config, bundle, ScreenshotHelper.screenshotDir,"direct");
    }

    /**
     * 启动云机，配置参数以SdkConfig为主
     *
     * @param context 上下文
     * @param config  参数配置
     * @return 是否启动成功
     */
    @Override
    public boolean start(Context context, StartConfig config) {
        // A null fragment sends startImpl through LaunchHelper instead of a caller-supplied player
        // UI.
        return startImpl(context, config, null);
    }

    /**
     * 启动云机，可传入自定义UI的Fragment
     *
     * @param context  上下文
     * @param config   参数配置
     * @param fragment UI组件的Fragment
     * @return 是否启动成功
     */
    public boolean startImpl(Context context, StartConfig config, PlayerFragment fragment) {
        // Same flow as startDirect with a fresh Bundle, plus domain and platform updates, extra
        // parameters and an optional fragment.
        Log.i(TAG, "[trace]  start BEGIN ------- " + fragment);
        this.mContext = context;
        if (mSdkConfig == null || config == null) {
            Log.e(TAG, "startImpl return");
            return false;
        }
        ScreenshotHelper.Holder.INSTANCE.updateScreenshotInterval(config.getScreenshotInterval());
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            try {
                JSONObject object = new JSONObject();
                object.put("action", "init");
                object.put("message", "Please call function init first.");
                config.getListener().onMessage(400, object.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        // A domain in the start config updates ProHelper for the current environment, replacing
        // any domain set during init.
        if (!TextUtils.isEmpty(config.getDomainName())) {
            ProHelper.updateDomainName(mSdkConfig.getAppEnv(), config.getDomainName());
        }

        // A platform given here replaces the one chosen at init and switches the client API, so it
        // applies to later calls as well.
        if (config.getPlatform() != null) {
            Log.d(TAG, "In start isUseCpcPlatform from upLayer " + config.getPlatform());
            SPlatform.setPlatformType(config.getPlatform());
            CloudAppClient.useCpcApi(SPlatform.isCpcPlatform());
            if (mSdkConfig.getPlatform() != config.getPlatform()) {
                Log.e(TAG, "Attention: the has been transfer platform in start, from " + mSdkConfig.getPlatform() + " to " + config.getPlatform());
            }
        }
        int streamingProtocol = config.getProtocol();
        Log.i(TAG, "streamingProtocol " + streamingProtocol);
        if (streamingProtocol > 0) {
            if (streamingProtocol == 1) {
                CloudAppClient.setPlayerType(PlayerType.PLAYER_ACS);
            } else if (streamingProtocol == 2) {
                CloudAppClient.setPlayerType(PlayerType.PLAYER_RTSA);
            }
        }
        if (mCloudCallback != null && mCloudCallback instanceof CloudCallbackImpl) {
            ((CloudCallbackImpl) mCloudCallback).setStartConfig(config);
        }
        this.mStartConfig = config;

        // 权限检测
        if (mSdkConfig.isPermissionCheck() && !checkStoragePermission(context)) {
            JSONObject object = new JSONObject();
            try {
                object.put("action", "onUserPermission");
                object.put("message", "Need permissions: " + Manifest.permission.READ_EXTERNAL_STORAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            config.getListener().onMessage(400, object.toString());
            Log.e(TAG, "need permission return");
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString("pkgName", config.getPkgName());
        bundle.putString("accessToken", config.getuToken());
        bundle.putString("secretKey", config.getuKey());
        bundle.putInt("hangUpTime", config.getKeepingTime());
        bundle.putString("userPhoneId", config.getUserPhoneId());
        String userId = TextUtils.isEmpty(config.getUserId()) ? SpConst.uid : config.getUserId();
        bundle.putString("userId", userId);
        // 透传参数
        bundle.putString("config", config.getGameConfig());
        bundle.putBoolean("enableProgressBar", config.isEnablePlayerInnerProgressBar());
        CloudType cloudType = mSdkConfig.getCloudType();
        String cloudTypeStr = "telribex";
        if (cloudType == CloudType.CLOUD_TYPE_APP) {
            cloudTypeStr = "cloudapp";
        } else if (cloudType == CloudType.CLOUD_TYPE_GAME) {
            cloudTypeStr = "cloudgame";
        }
        bundle.putString("cloud_type", cloudTypeStr);
        bundle.putInt("vencType", mSdkConfig.getEncoderType());
        bundle.putBoolean("useQueue", config.isQueue());
        bundle.putBoolean("fastLaunch", true);
        bundle.putInt("idleTime", config.getIdleTime());
        bundle.putInt("idleBackgroundTime", config.getIdleBackgroundTime());
        bundle.putInt("position", config.getDevicePosition());
        bundle.putLong("traceCostTime", System.currentTimeMillis());
        bundle.putBoolean("enableLocalIME", config.isEnableLocalIME());
        android.util.Log.i(TAG, "start config orientation " + config.getOrientation() + ", cloudType " + bundle.getString("cloud_type"));
        bundle.putInt("orientation", config.getOrientation());
        if (!TextUtils.isEmpty(config.getScreenShotUrl())) {
            bundle.putString("screenshot_callback_url", config.getScreenShotUrl());
        }
        if (!TextUtils.isEmpty(config.getTransportMode())) {
            bundle.putString("transportMode", config.getTransportMode());
        }

        if (config.isQueue()) {
            CloudAppClient.setQueueListener(new CloudAppDefaultQueueUiListener());
        }
        // The wallpaper, app store and pre-install values are put even when null.
        bundle.putString("wallpaperUrl", config.getWallpaperUrl());

        bundle.putString("appStoreDownloadUrl", config.getAppstoreDownloadUrl());
        bundle.putString("preInstallApps", config.getPreInstallApp());

        if (config.getUploadAppBandwidth() != 0) {
            Log.d(TAG, "setUploadBandwidth = " + config.getUploadAppBandwidth());
            CloudAppClient.setUploadBandwidth(config.getUploadAppBandwidth());
        }

        // 多分辨率适配，读取缓存的分辨率
        int specialFrameAspectId = SpConst.getResolutionState(context, config.getUserPhoneId());
        boolean isEnableAutoFrameAspect = config.isEnableAutoFrameAspect();
        bundle.putBoolean("autoFrameAspect", isEnableAutoFrameAspect);
        if (isEnableAutoFrameAspect) {
            if (config.getFrameAspectType() != null) {
                Log.d(TAG, "setSpecifyFrameAspect = " + config.getFrameAspectType().ordinal());
                CloudAppClient.setSpecifyFrameAspect(false, config.getFrameAspectType().ordinal());
            } else if (specialFrameAspectId != -1){
                CloudAppClient.setSpecifyFrameAspect(false, specialFrameAspectId);
            } else { // 强制重置
                CloudAppClient.setSpecifyFrameAspect(false, FrameAspectType.FRAME_ASPECT_NON.ordinal());
            }
        }

        Log.d(TAG, "isCpcPlatform " + SPlatform.isCpcPlatform());
        // The instance, region, device and domain keys are sent only on the CPC platform.
        if (SPlatform.isCpcPlatform()) {
            bundle.putInt("bindStatus", config.getBindStatus());
            bundle.putString("instanceId", config.getInstanceId());
            bundle.putLongArray("cloudRegionIds", new long[]{config.getCloudRegionId()});
            bundle.putString("deviceId", config.getDeviceId());
            bundle.putString("httpDomainName", config.getDomainName());
        }
        // realAtype from the state config is added only when non-zero; optInt gives 0 when the key
        // is missing.
        int realAtype = Constants.getStateConfig().optInt("realAtype");
        if (realAtype != 0) {
            bundle.putInt("realAtype", realAtype);
        }
        // Extra params are merged last, so any key in them overrides the same key set above.
        if (config.getExpendParams() != null) {
            bundle.putAll(config.getExpendParams());
        }
        Log.i(TAG, " startTelriBex with shortcut ");
        bundle.putBoolean("shortcutLaunchApp", config.isShorcutLaunch());
        bundle.putBoolean("groupControl", config.isGroupControl());

        setMuteVoiceOnStart(context, config.getUserPhoneId());

        Log.i(TAG, " startTelriBex BEGIN costTime ------- ");
        LaunchCost.traceClickStart(bundle);
        // With a fragment, the client starts inside the caller's UI; otherwise LaunchHelper opens
        // the SDK's own screen.
        if (fragment != null) {
            Log.i(TAG, " start with uplayer customize Activity UI ");
            return CloudAppClient.start(fragment, bundle);
        }
        Log.i(TAG, " start with unionSdk ");
        return LaunchHelper.launch(context, config, bundle, ScreenshotHelper.screenshotDir,"start");
    }

    /**
     * The mute state stored for this device is applied before launch, so each device keeps its own
     * audio setting.
     */
    public final void setMuteVoiceOnStart(Context context, String userPhoneId) {
        if (context == null) {
            Log.d(TAG, "setMuteVoiceOnStart" + " context is null");
            return;
        }
        boolean isMute = SpConst.getTelriBexMuteState(context, userPhoneId);
        CloudAppClient.muteVoice(isMute);
    }

    /**
     * 检查存储读取权限，未授权时在 Activity 中发起申请
     *
     * @return 是否已授权
     */
    public final boolean checkStoragePermission(Context context) {
        // Any missing grant returns false at once. A request is made only when the context is an
        // Activity and no rationale is due. The result arrives later in that activity's
        // onRequestPermissionsResult, so the caller has to start again after the grant.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Log.d(TAG, " User have not granted permission ");
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 65297);
                    Log.d(TAG, " requestPermissions ");
                }
            }
            return false;
        }
        return true;
    }

    /**
     * 打开云机分享功能,云机和扫码页面需要在同一app
     *
     * @param context 上下文
     * @param config  参数配置
     * @return 是否打开成功
     */
    @Override
    public boolean openSharedDevice(Context context, StartConfig config) {
        // A null fragment makes the overload launch through LaunchHelper in "share" mode.
        return openSharedDevice(context, config, null);
    }

    /**
     * 打开云机分享功能,云机和扫码页面需要在同一app
     *
     * @param context 上下文
     * @param config  参数配置
     * @return 是否打开成功
     */
    @Override
    public boolean openSharedDevice(Context context, StartConfig config, PlayerFragment fragmentUI) {
        // Here init is checked before mContext is set, so a call before init leaves mContext as it
        // was.
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return false;
        }
        this.mContext = context;
        if (mSdkConfig == null) {
            return false;
        } else if (config == null) {
            return false;
        }
        ScreenshotHelper.Holder.INSTANCE.updateScreenshotInterval(config.getScreenshotInterval());

        if (mCloudCallback != null && mCloudCallback instanceof CloudCallbackImpl) {
            ((CloudCallbackImpl) mCloudCallback).setStartConfig(config);
        }
        this.mStartConfig = config;

        // 权限检测
        if (mSdkConfig.isPermissionCheck() && !checkStoragePermission(context)) {
            JSONObject object = new JSONObject();
            try {
                object.put("action", "onUserPermission");
                object.put("message", "Need permissions: " + Manifest.permission.READ_EXTERNAL_STORAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            config.getListener().onMessage(400, object.toString());
            return false;
        }

        Bundle bundle = new Bundle();
        bundle.putString("pkgName", config.getPkgName());
        bundle.putString("accessToken", config.getuToken());
        bundle.putString("secretKey", config.getuKey());
        bundle.putInt("hangUpTime", config.getKeepingTime());
        // The bundle carries the sharedToken and uses fastLaunch false, unlike the two start
        // paths.
        bundle.putString("sharedToken", config.getSharedToken());
        bundle.putString("userPhoneId", config.getUserPhoneId());
        String userId = TextUtils.isEmpty(config.getUserId()) ? SpConst.uid : config.getUserId();
        bundle.putString("userId", userId);
        bundle.putString("config", config.getGameConfig());
        bundle.putInt("vencType", mSdkConfig.getEncoderType());
        bundle.putInt("position", config.getDevicePosition());
        bundle.putBoolean("useQueue", config.isQueue());
        bundle.putBoolean("fastLaunch", false);
        bundle.putInt("idleTime", config.getIdleTime());
        bundle.putInt("orientation", config.getOrientation());
        if (!TextUtils.isEmpty(config.getScreenShotUrl())) {
            bundle.putString("screenshot_callback_url", config.getScreenShotUrl());
        }
        // Device permissions are sent only when present.
        if (!TextUtils.isEmpty(config.getPhonePermissions())) {
            bundle.putString("permissions", config.getPhonePermissions());
        }
        bundle.putBoolean("enableLocalIME", config.isEnableLocalIME());
        int realAtype = Constants.getStateConfig().optInt("realAtype");
        if (realAtype != 0) {
            bundle.putInt("realAtype", realAtype);
        }

        setMuteVoiceOnStart(context, config.getUserPhoneId());
        // Extra params are merged after the fixed keys, so they override the same names.
        bundle.putAll(config.getExpendParams());

        if (fragmentUI != null) {
            Log.i(TAG, "[trace] openSharedDevice BEGIN ------- ");
            return CloudAppClient.openSharedDevice(fragmentUI, bundle);
        } else {
            return LaunchHelper.launch(context, config, bundle, ScreenshotHelper.screenshotDir,"share");
        }
    }

    /**
     * Clears the session config and sets mCloudCallback as the client's callback again. Without a
     * start config it only logs.
     */
    public void exitStreaming() {
        Log.e(TAG, " exitStreaming ");
        if (mStartConfig != null) {
            Log.e(TAG, " ------ clean -------- ");
            mStartConfig.clean();
            CloudAppClient.setCallBack(mCloudCallback);
        }
    }

    /**
     * Only an explicitly denied camera permission triggers the request, and the scanner is not
     * opened then; the caller must call again once it is granted. The scan result returns through
     * onActivityResult with requestCode.
     */
    @Override
    public void startScanQRCode(Activity activity, int requestCode) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    65280);
        } else {
            Intent intent = new Intent(activity, CaptureActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Errors pass through notifyInvalidToken before the caller gets 400.
     */
    @Override
    public void createDeviceBatchTask(Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.createDeviceBatchTask(bundle, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                Log.i(TAG, "createDeviceBatchTask onError " + errorMsg);
                notifyInvalidToken(CloudSdk.this, errorMsg);
                if (listener != null) {
                    listener.onMessage(400, errorMsg);
                }
            }

            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onMessage(200, message);
                }
            }
        });
    }

    /**
     * The timeout is cancelled first so it cannot fire after this failure. A waiting listener gets
     * 400 with an empty path, and the target and listener are always cleared so the next
     * SDK-channel notifyScreenshot can register.
     */
    public void notifyScreenshotConnectFailed(String message) {
        ScreenshotHelper screenshotHelper = ScreenshotHelper.Holder.INSTANCE;
        LogHelper.log("notifyScreenshotConnectFailed" + " msg = ", message, "ScreenshotHelper");
        // 停止请求截图的超时计时
        if (screenshotHelper.handler != null) {
            screenshotHelper.handler.removeMessages(ScreenshotHelper.MSG_SCREENSHOT_TIMEOUT);
        }
        if (screenshotHelper.screenshotListener != null && !TextUtils.isEmpty(screenshotHelper.targetDeviceId)) {
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            try {
                result.putOpt("action", "onScreenshotUpdate");
                data.putOpt("path", "");
                data.putOpt("deviceId", screenshotHelper.targetDeviceId);
                result.putOpt("data", data);
                result.putOpt("message", message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            screenshotHelper.screenshotListener.onMessage(400, result.toString());
            Log.d("ScreenshotHelper", "notifyScreenshotConnectFailed "
                    + result.toString());
        }
        screenshotHelper.targetDeviceId = null;
        screenshotHelper.screenshotListener = null;
    }

    /**
     * Delivers a screenshot path for one device: it checks the device, drops repeats, picks a
     * listener and reports 200 when the file exists or 400 when it does not. Each early return
     * clears the waiting screenshot listener.
     */
    public void notifyToUpLayerScreenshotUpdate(String userPhoneId, String url, ICloudSdkListener callback) {
        ScreenshotHelper screenshotHelper = ScreenshotHelper.Holder.INSTANCE;
        Log.d("ScreenshotHelper", "======> cb notifyToUpLayerScreenshotUpdate deviceId "
                + userPhoneId);
        if (TextUtils.isEmpty(userPhoneId) || TextUtils.isEmpty(url)) {
            screenshotHelper.screenshotListener = null;
            return;
        }
        if (!SpUtils.isExistUserId(userPhoneId)) {
            Log.d("ScreenshotHelper", "notifyToUpLayerScreenshotUpdate not exist return");
            screenshotHelper.screenshotListener = null;
            return;
        }
        // 停止请求截图的超时计时
        if (screenshotHelper.handler != null) {
            screenshotHelper.handler.removeMessages(ScreenshotHelper.MSG_SCREENSHOT_TIMEOUT);
        }
        boolean isDoubleRepeat = false;
        // 与上次记录的时间间隔小于截图间隔的一半，则属于重复
        if (com.sq.sdk.cloudgame.callback.ScreenshotHistory.updateTimes.size() > 0 && com.sq.sdk.cloudgame.callback.ScreenshotHistory.updateTimes.containsKey(userPhoneId)) {
            long preUpdateTsp = com.sq.sdk.cloudgame.callback.ScreenshotHistory.updateTimes.get(userPhoneId);
            long currentUpdateTsp = System.currentTimeMillis();
            long sub = currentUpdateTsp - preUpdateTsp;
            Log.i("ScreenshotHistory", "isDoubleRepeat ms " + sub + ", intervalMs " + com.sq.sdk.cloudgame.callback.ScreenshotHistory.intervalMs);
            if (sub < (com.sq.sdk.cloudgame.callback.ScreenshotHistory.intervalMs / 2)) {
                Log.i("ScreenshotHistory", "isDoubleRepeat < return true ");
                isDoubleRepeat = true;
            } else {
                com.sq.sdk.cloudgame.callback.ScreenshotHistory.updateTimes.put(userPhoneId, currentUpdateTsp);
            }
        } else {
            if (!TextUtils.isEmpty(userPhoneId) && !com.sq.sdk.cloudgame.callback.ScreenshotHistory.updateTimes.containsKey(userPhoneId)) {
                com.sq.sdk.cloudgame.callback.ScreenshotHistory.updateTimes.put(userPhoneId, System.currentTimeMillis());
            }
        }
        if (isDoubleRepeat) {
            Log.d("ScreenshotHelper", "notifyToUpLayerScreenshotUpdate" + " isDoubleRepeat return");
            screenshotHelper.screenshotListener = null;
            return;
        }

        // The shared instance is read back through its getters here, and sdkConfig is used when no
        // other listener is available.
        SdkConfig sdkConfig = ((CloudSdk) getInstance()).getSdkConfig();
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            result.putOpt("action", "onScreenshotUpdate");
            data.putOpt("path", url);
            data.putOpt("deviceId", userPhoneId);
            result.putOpt("data", data);
            StartConfig startConfig = ((CloudSdk) getInstance()).getStartConfig();
            // Listener order: the callback passed in, then the current start config's listener,
            // then the init listener.
            if (callback == null && startConfig != null && startConfig.getListener() != null) {
                callback = startConfig.getListener();
            }

            if (new File(url).exists()) {
                if (callback != null) {
                    callback.onMessage(200, result.toString());
                    Log.d("ScreenshotHelper", "notifyToUpLayerScreenshotUpdate"
                            + "  success " + result.toString());
                } else {
                    if (sdkConfig.getSdkInitListener() != null) {
                        sdkConfig.getSdkInitListener().onMessage(200, result.toString());
                    }
                }

                // 通知指定的回调
                if (screenshotHelper.screenshotListener != null) {
                    // The waiting listener is served and cleared only when its target is this
                    // device. If its target no longer exists it is cleared without a call;
                    // otherwise it keeps waiting for its own device.
                    if (!TextUtils.isEmpty(screenshotHelper.targetDeviceId)
                            && screenshotHelper.targetDeviceId.equals(userPhoneId)) {
                        screenshotHelper.screenshotListener.onMessage(200, result.toString());
                        Log.d("ScreenshotHelper", "notifyToUpLayerScreenshotUpdate"
                                + " specify cb success "
                                + result.toString());
                        screenshotHelper.targetDeviceId = null;
                        screenshotHelper.screenshotListener = null;
                    } else if (!SpUtils.isExistUserId(screenshotHelper.targetDeviceId)) {
                        // 如果userPhoneId已经不存在，那么这个指定回调也无需再收到通知
                        screenshotHelper.targetDeviceId = null;
                        screenshotHelper.screenshotListener = null;
                        Log.i("ScreenshotHelper", " notifyToUpLayerScreenshotUpdate"
                                + " isExistUserId not clear ");
                    } else {
                        Log.i("ScreenshotHelper", " notifyToUpLayerScreenshotUpdate"
                                + " nothing ");
                    }
                }
            } else {
                // A missing file is reported with 400 along the same listener order, and the
                // waiting listener is handled the same way as on success.
                result.putOpt("message", "截图文件不存在, 请确认是否已开启云机");
                if (callback != null) {
                    callback.onMessage(400, result.toString());
                    Log.d("ScreenshotHelper", "notifyToUpLayerScreenshotUpdate"
                            + "  failed " + result.toString());
                } else {
                    if (sdkConfig.getSdkInitListener() != null) {
                        sdkConfig.getSdkInitListener().onMessage(400, result.toString());
                    }
                }

                // 通知指定的回调
                if (screenshotHelper.screenshotListener != null) {
                    if (!TextUtils.isEmpty(screenshotHelper.targetDeviceId)
                            && screenshotHelper.targetDeviceId.equals(userPhoneId)) {
                        screenshotHelper.screenshotListener.onMessage(400, result.toString());
                        Log.d("ScreenshotHelper", "notifyToUpLayerScreenshotUpdate"
                                + " specify cb failed "
                                + result.toString());
                        screenshotHelper.targetDeviceId = null;
                        screenshotHelper.screenshotListener = null;
                    } else if (!SpUtils.isExistUserId(screenshotHelper.targetDeviceId)) {
                        screenshotHelper.targetDeviceId = null;
                        screenshotHelper.screenshotListener = null;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception reports 400 along the same listener order and always clears the target
            // and the waiting listener.
            e.printStackTrace();
            try {
                result.putOpt("message", "截图不存在");
            } catch (JSONException jsonE) {
                jsonE.printStackTrace();
            }
            if (callback != null) {
                callback.onMessage(400, result.toString());
            } else {
                if (sdkConfig.getSdkInitListener() != null) {
                    sdkConfig.getSdkInitListener().onMessage(400, result.toString());
                }
            }
            screenshotHelper.targetDeviceId = null;
            screenshotHelper.screenshotListener = null;
        }
    }

    @Override
    public void reboot(Bundle bundle) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        // A null bundle uses the no-argument reboot.
        if (bundle == null) {
            CloudAppClient.reboot();
        } else {
            CloudAppClient.reboot(bundle);
        }
    }

    @Override
    public boolean requestUploadSdkLogs(Bundle params, ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return false;
        }
        // A missing userPhoneId is filled from the current session or, failing that, a random
        // UUID. The caller's params bundle is changed, and the result is false on every path, so
        // only the listener tells the outcome.
        if (TextUtils.isEmpty(params.getString("userPhoneId"))) {
            StartConfig startConfig = getStartConfig();
            if (startConfig != null && !TextUtils.isEmpty(startConfig.getUserPhoneId())) {
                params.putString("userPhoneId", getStartConfig().getUserPhoneId());
            } else {
                params.putString("userPhoneId", UUID.randomUUID().toString());
            }
        }
        CloudAppClient.uploadClientLogs(params, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                if (listener != null) {
                    listener.onMessage(400, errorMsg);
                }
            }

            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onMessage(200, message);
                }
            }
        });
        return false;
    }

    @Override
    public String getDeviceId() {
        return CloudAppClient.getDeviceId();
    }

    /**
     * Results are logged and then passed on as 200 or 400; errors are not checked for an invalid
     * token.
     */
    @Override
    public void requestDeviceDistribute(Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.requestDeviceDistribute(bundle, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                LogHelper.log(" ====== requestDeviceDistribute onError ====== ", errorMsg, TAG);
                if (listener != null) {
                    listener.onMessage(400, errorMsg);
                }
            }

            @Override
            public void onSuccess(String message) {
                LogHelper.log(" ====== requestDeviceDistribute onSuccess ====== ", message, TAG);
                if (listener != null) {
                    listener.onMessage(200, message);
                }
            }
        });
    }

    /**
     * A plain pass-through: 200 on success, 400 on error, with no token check.
     */
    @Override
    public void switchTelriBexClassify(Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.switchTelriBexClassify(bundle, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                if (listener != null) {
                    listener.onMessage(400, errorMsg);
                }
            }

            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onMessage(200, message);
                }
            }
        });
    }

    /**
     * Errors pass through notifyInvalidToken before the caller gets 400.
     */
    @Override
    public void modifyDeviceLocation(Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.modifyDeviceLocation(bundle, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                Log.i(TAG, "modifyDeviceLocation onError " + errorMsg);
                notifyInvalidToken(CloudSdk.this, errorMsg);
                if (listener != null) {
                    listener.onMessage(400, errorMsg);
                }
            }

            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onMessage(200, message);
                }
            }
        });
    }

    /**
     * Maps to the client's cancelModifiedDeviceLocation, with the same token check on error.
     */
    @Override
    public void cancelDeviceLocation(Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.cancelModifiedDeviceLocation(bundle, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                Log.i(TAG, "cancelModifiedDeviceLocation onError " + errorMsg);
                notifyInvalidToken(CloudSdk.this, errorMsg);
                if (listener != null) {
                    listener.onMessage(400, errorMsg);
                }
            }

            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onMessage(200, message);
                }
            }
        });
    }

    /**
     * Errors are checked for an invalid token before being passed on.
     */
    @Override
    public void getDeviceAppIntersect(Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.getDeviceAppIntersect(bundle, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                Log.i(TAG, "getDeviceAppIntersect onError " + errorMsg);
                notifyInvalidToken(CloudSdk.this, errorMsg);
                if (listener != null) {
                    listener.onMessage(400, errorMsg);
                }
            }

            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onMessage(200, message);
                }
            }
        });
    }

    /**
     * Results are logged and passed on as 200 or 400, with no token check.
     */
    @Override
    public void requestDeviceRenewal(Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.requestDeviceRenewal(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String message) {
                LogHelper.log(" ====== requestDeviceRenewal onSuccess ====== ", message, TAG);
                if (listener != null) {
                    listener.onMessage(200, message);
                }
            }

            @Override
            public void onError(String message) {
                LogHelper.log(" ====== requestDeviceRenewal onError ====== ", message, TAG);
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    /**
     * Results are logged and passed on as 200 or 400, with no token check.
     */
    @Override
    public void requestDeviceList(Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.requestDeviceList(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                LogHelper.log(" ====== requestDeviceList onSuccess ====== ", result, TAG);
                if (listener != null) {
                    listener.onMessage(200, result);
                }
            }

            @Override
            public void onError(String message) {
                LogHelper.log(" ====== requestDeviceList onError ====== ", message, TAG);
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    /**
     * A null extra-params bundle means no userPhoneId and no cloud storage query.
     */
    @Override
    public void requestUploadApps(String operation, Map<String, String> paths) {
        requestUploadApps(operation, paths, null);
    }

    /**
     * Reads url, fileName, title and description from the bundle and uses mContext, so it needs a
     * live init.
     */
    @Override
    public long startSystemDownload(Bundle bundle) {
        return com.sq.base.pub.PubUtils.startSystemDownload(mContext, bundle.getString("url"),
                bundle.getString("fileName"), bundle.getString("title"), bundle.getString("description"));
    }

    /**
     * Only INSTALL uploads anything. Map entries with an empty path or a file that does not exist
     * are skipped, and each remaining file is uploaded with no listener, so progress comes through
     * mUploadGlobalListener.
     */
    @Override
    public void requestUploadApps(String operation, Map<String, String> paths, Bundle extParams) {
        LogHelper.log(" requestUploadApps === ", operation, TAG);
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        String userPhoneId = null;
        boolean queryCloudStorage = false;
        if (extParams != null) {
            userPhoneId = extParams.getString("userPhoneId");
            queryCloudStorage = extParams.getBoolean("queryCloudStorage");
        }
        switch (operation) {
            case "INSTALL":
                for (String packageName : paths.keySet()) {
                    String filePath = paths.get(packageName);
                    if (TextUtils.isEmpty(filePath)) {
                        Log.d(TAG, " filePath is empty");
                        continue;
                    }
                    if (!new File(filePath).exists()) {
                        Log.d(TAG, String.format(" file %s not exists", filePath));
                        continue;
                    }
                    CloudAppClient.uploadFile(userPhoneId, packageName, filePath, queryCloudStorage, null);
                }
                break;
            case "UNINSTALL":
                break;
            default:
                break;
        }
    }

    /**
     * No init check; the request and listener go straight to the client.
     */
    @Override
    public void reqSwapMachine(Bundle bundle, IRequestListener listener) {
        CloudAppClient.reqSwapMachine(bundle, listener);
    }

    /**
     * Returns null, not an empty set, before init.
     */
    @Override
    public Set<String> getUploadingFiles() {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return null;
        }
        return CloudAppClient.getUploadingList();
    }

    @Override
    public void cancelUploadFile(String userPhoneId, String filePath, IRequestListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.cancelUploadFile(userPhoneId, filePath, listener);
    }

    /**
     * Builds a separate bundle with the same key names as init, adding only non-empty fields.
     * httpDomainName here is a single string, where init passes an array. No init check.
     */
    @Override
    public boolean speedShieldCheck(SpeedShieldConfig config, IRequestListener listener) {
        Log.d(TAG, "speedShieldCheck" + " called tenantId " + config.tenantId);
        Bundle init = new Bundle();
        if (!TextUtils.isEmpty(config.appId)) {
            init.putString("aid", config.appId);
        }
        if (!TextUtils.isEmpty(config.appKey)) {
            init.putString("ak", config.appKey);
        }
        if (!TextUtils.isEmpty(config.tenantId)) {
            init.putString("memberId", config.tenantId);
        }
        if (!TextUtils.isEmpty(config.serverToken)) {
            init.putString("userToken", config.serverToken);
        }
        if (!TextUtils.isEmpty(config.domainName)) {
            init.putString("httpDomainName", config.domainName);
        }
        if (!TextUtils.isEmpty(config.signKey)) {
            init.putString("signKey", config.signKey);
        }
        return CloudAppClient.speedShieldCheck(init, listener);
    }

    /**
     * Only RIGHTS_GRANT and RIGHTS_ROOM_REFRESH report to the listener; the other types are sent
     * without a callback. The result is true once dispatched, including for a type no branch
     * matches, and false only when an exception is thrown, such as from a null bundle in a branch
     * that reads it.
     */
    @Override
    public boolean requestTphdApi(CloudTphdRightsApiType type, Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return false;
        }
        try {
            if (type == CloudTphdRightsApiType.RIGHTS_ADD) {
                String permissions = bundle.getString("permissions");
                String[] token_array = bundle.getStringArray("token_array");
                CloudAppClient.rightsAdd(permissions, token_array);
            } else if (type == CloudTphdRightsApiType.RIGHTS_APPLY) {
                String token = bundle.getString("accessToken");
                String permissions = bundle.getString("permissions");
                String ownerId = bundle.getString("owner");
                CloudAppClient.rightsApply(token, permissions, ownerId);
            } else if (type == CloudTphdRightsApiType.RIGHTS_AUDIT) {
                String permissions = bundle.getString("permissions");
                String token = bundle.getString("accessToken");
                int auditStatus = bundle.getInt("audit_status", 0);
                String ownerId = bundle.getString("owner");
                CloudAppClient.rightsAudit(permissions, token, auditStatus, ownerId);
            } else if (type == CloudTphdRightsApiType.RIGHTS_GRANT) {
                CloudAppClient.roomRightGrant(bundle, new IRequestListener() {
                    @Override
                    public void onError(String errorMsg) {
                        if (listener != null) {
                            listener.onMessage(400, errorMsg);
                        }
                    }

                    @Override
                    public void onSuccess(String message) {
                        if (listener != null) {
                            listener.onMessage(200, message);
                        }
                    }
                });
            } else if (type == CloudTphdRightsApiType.RIGHTS_CANCEL) {
                String cancel_permissions = bundle.getString("permissions");
                String token = bundle.getString("accessToken");
                CloudAppClient.rightsCancel(cancel_permissions, token);
            } else if (type == CloudTphdRightsApiType.RIGHTS_ROOM_CLOSE) {
                CloudAppClient.roomClose();
            } else if (type == CloudTphdRightsApiType.RIGHTS_VISITOR_EXIT) {
                String[] exit_token_array = bundle.getStringArray("token_array");
                CloudAppClient.visitorExit(exit_token_array);
            } else if (type == CloudTphdRightsApiType.RIGHTS_ROOM_REFRESH) {
                String userId = bundle.getString("userId");
                CloudAppClient.roomRightRefresh(userId, new IRequestListener() {
                    @Override
                    public void onError(String errorMsg) {
                        if (listener != null) {
                            listener.onMessage(400, errorMsg);
                        }
                    }

                    @Override
                    public void onSuccess(String message) {
                        if (listener != null) {
                            listener.onMessage(200, message);
                        }
                    }
                });
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true as soon as the request is queued; the outcome arrives at the listener, after
     * the invalid-token check on errors.
     */
    @Override
    public boolean requestShareDeviceApi(final CloudShareApiType type, Bundle bundle, final ICloudSdkListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return false;
        }
        CloudAppClient.invokeCloudShareApi(type, bundle, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                Log.i(TAG, "requestShareDeviceApi onError " + errorMsg);
                notifyInvalidToken(CloudSdk.this, errorMsg);
                if (listener != null) {
                    listener.onMessage(400, errorMsg);
                }
            }

            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onMessage(200, message);
                }
            }
        });
        return true;
    }

    /**
     * No init check; the key code goes straight to the client.
     */
    @Override
    public void sendKeyEvent(int keyCode) {
        CloudAppClient.sendKeyEvent(keyCode);
    }

    /**
     * 通知云机摇一摇传感器事件
     *
     * @param state 1 为 open，其它非负值为 close
     * @return 固定返回 false
     */
    @Override
    public boolean sensorShaking(int state) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return false;
        }
        try {
            JSONObject object = new JSONObject();
            object.putOpt("type", "sensorsShaking");
            // A negative state sends the event without an event field; 1 sends open and any other
            // non-negative value sends close.
            if (state >= 0) {
                object.putOpt("event", (state == 1 ? "open" : "close"));
            }
            CloudAppClient.sendActionEvent("", object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The single-argument form passes only the package, leaving the start class to the client.
     */
    @Override
    public void launchApp(String pkgName) {
        Log.d(TAG, "launchApp " + pkgName);
        CloudAppClient.startGame(pkgName);
    }

    @Override
    public void launchApp(String pkgName, String clazz) {
        CloudAppClient.startGame(pkgName, clazz);
    }

    /**
     * The data string goes to the client unchanged, and the result is always true.
     */
    @Override
    public boolean cleanCloudSdkCache(String data) {
        CloudAppClient.cleanCloudSdkCache(data);
        return true;
    }

    @Override
    public boolean tuneQuality(ICloudSdkApi.QualityLevel level) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return false;
        }
        // The enum ordinal is the profile value sent, so reordering QualityLevel constants changes
        // which profile each level selects.
        CloudAppClient.setProfile(level.ordinal());
        return true;
    }

    /**
     * Forwards to ScreenshotHelper with fixed 0.5 and 100 as its last two arguments.
     */
    public boolean connectScreenShotDevices(boolean isConnect, String userPhoneId, String accessToken, int screenshotInterval,
                                            int[] sizes) {
        return ScreenshotHelper.Holder.INSTANCE.connectScreenShotDevices(isConnect, userPhoneId, accessToken, screenshotInterval,
                0.5, 100);
    }

    /**
     * Opening copies the bundle, marks it as group control and starts line screenshots on every
     * stored device except the excluded one. It needs a non-empty exclude ID, token, secret,
     * userId and stored list, and does nothing when any is missing. Closing drops all device
     * connections.
     */
    @Override
    public void groupControl(boolean isOpen, Bundle bundle, String excludeUserPhoneId) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        Log.d(TAG, "groupCtrl- startGroupControl isOpen " + isOpen);
        if (isOpen) {
            Bundle groupBundle = new Bundle(bundle);
            groupBundle.putBoolean("groupControl", true);
            ScreenshotHelper screenshotHelper = ScreenshotHelper.Holder.INSTANCE;
            Log.d("ScreenshotHelper", "groupCtrl- startWsExcludeUserPhoneId excludeUserPhoneId "
                    + excludeUserPhoneId + ", " + groupBundle);
            if (!TextUtils.isEmpty(excludeUserPhoneId)) {
                String accessToken = groupBundle.getString("accessToken");
                String secretKey = groupBundle.getString("secretKey");
                String userId = groupBundle.getString("userId");
                if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(secretKey) && !TextUtils.isEmpty(userId)
                        && screenshotHelper.userDeviceIdList != null && screenshotHelper.userDeviceIdList.size() > 0) {
                    ArrayList<ScreenshotDevice> devices = new ArrayList<>(screenshotHelper.userDeviceIdList.size());
                    for (String deviceId : screenshotHelper.userDeviceIdList) {
                        if (excludeUserPhoneId.equals(deviceId)) {
                            continue;
                        }
                        ScreenshotDevice device = new ScreenshotDevice();
                        device.userPhoneId = deviceId;
                        device.tempToken = accessToken;
                        device.tempSecret = secretKey;
                        device.userId = userId;
                        // Each device gets the platform in force now, CPC or SQC, from SPlatform.
                        device.platform = SPlatform.isCpcPlatform() ? SPlatform.PlatformType.CPC
                                : SPlatform.PlatformType.SQC;
                        devices.add(device);
                    }
                    screenshotHelper.startLineScreenshot(groupBundle, devices);
                }
            }
        } else {
            CloudAppClient.disconnectDevices();
        }
    }

    @Override
    public void sendCustomMsgToCloudByWs(String action, JSONObject data) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.sendCustomizeMsgToCloudAppInOffline(action, data);
    }

    /**
     * Wraps the URLs as {"funcName":"install_urls","data":urls} and sends them as an ext message.
     * No init check, and an empty string is ignored.
     */
    @Override
    public void sendInstallUrlsToCloud(String urls) {
        if (TextUtils.isEmpty(urls)) {
            Log.d(TAG, " postInstallUrls urls is null ");
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.putOpt("funcName", "install_urls");
            object.put("data", urls);
            CloudAppClient.sendExtMessageToCloud(object.toString());
            Log.d(TAG, " postInstallUrls is  " + object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the raw message string, unlike sendInstallUrlsToCloud, which wraps its data in JSON.
     */
    @Override
    public void sendMsgToCloud(String message) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        CloudAppClient.sendExtMessageToCloud(message);
    }

    /**
     * An empty string is ignored; no init check.
     */
    @Override
    public void sendPreInstallAppsToCloud(String apps) {
        if (TextUtils.isEmpty(apps)) {
            Log.d(TAG, " sendPreInstallAppsToCloud urls is null ");
            return;
        }
        Log.d(TAG, " sendPreInstallAppsToCloud is  " + apps);
        CloudAppClient.sendPreInstallApps(apps);
    }

    @Override
    public boolean stop(Context context) {
        Log.e(TAG, " stop ");
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return false;
        }
        // When multiplexing, the session's keep time is handed to the client before stop so the
        // device can stay reserved for that long.
        if (getSdkConfig() != null && getSdkConfig().isMultiplexing()) {
            StartConfig config = mStartConfig;
            if (config != null) {
                CloudAppClient.setKeepingTime(config.getKeepingTime());
            }
        }
        CloudAppClient.stop();
        // An Activity context is finished after the client stops; other contexts are left alone.
        if (context != null && context instanceof Activity) {
            ((Activity) context).finish();
        }
        return true;
    }

    /**
     * No extra params means no target device, no save directory and no cloud storage query.
     */
    @Override
    public void uploadFileToTelriBex(String pkgName, String filePath, FileMimeType type, IRequestListener listener) {
        uploadFileToTelriBex(pkgName, filePath, type, null, listener);
    }

    /**
     * Extra params are optional; without them userPhoneId and saveTargetDir are null and
     * queryCloudStorage is false. The listener gets this upload's result, and
     * mUploadGlobalListener also receives client-wide upload events.
     */
    @Override
    public void uploadFileToTelriBex(String pkgName, String filePath, FileMimeType type, Bundle extParams,
                                       IRequestListener listener) {
        if (!mIsInited) {
            Log.e(TAG, "Please call function init first. ");
            return;
        }
        String userPhoneId = null;
        String saveTargetDir = null;
        boolean queryCloudStorage = false;
        if (extParams != null) {
            userPhoneId = extParams.getString("userPhoneId");
            saveTargetDir = extParams.getString("saveTargetDir");
            queryCloudStorage = extParams.getBoolean("queryCloudStorage");
        }
        CloudAppClient.uploadFile(userPhoneId, pkgName, filePath, saveTargetDir, type, queryCloudStorage, listener);
    }
}
