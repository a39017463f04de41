/*
 * Runs one cloud player launch at a time on a shared cached thread pool. launch() stores the
 * launch Bundle as the cached launch key, then submits a task that dispatches on its "method"
 * value to the join, start, share or direct path, each ending in AcsPlayerService.callSuperLaunch.
 * The start path first tries a stored license through startImplFromCache and only calls startImpl
 * when that returns false. Exceptions that escape a path are caught once inside the task, passed
 * to sendTermination and reported as a START_IMPL_EXCEPTION step. onLaunchStart, interruptLaunch
 * and stop set the flags read by isTaskCanceled, isQuietMode and isClosing, and the lock-guarded
 * cachedBundle carries parameters between these methods.
 */
package com.zallevan.client.launch;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.BooleanConcatLogHelper;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.api.ExceptionInfoLogHelper;
import com.zallevan.client.api.IntConcatLogHelper;
import com.zallevan.client.api.StringInfoLogHelper;
import com.zallevan.client.cache.PlayerLicenseCache;
import com.zallevan.client.config.InstallBlackConfig;
import com.zallevan.client.config.LanguageConfig;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.exception.ForceCloseException;
import com.zallevan.client.launch.adapter.AliWyCloudAdapter;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.PlayerSession;
import com.zallevan.client.player.PlayerType;
import com.zallevan.client.player.RetryHelper;
import com.zallevan.client.player.Rtsa2StreamHelper;
import com.zallevan.client.player.SdkInitConfigHelper;
import com.zallevan.client.player.ShareDeviceLauncher;
import com.zallevan.client.request.IRequest;
import com.zallevan.client.request.RequestApi;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.request.cpc.CpcApiManager;
import com.zallevan.client.request.cpc.HttpDomainHelper;
import com.zallevan.client.speedshield.SpeedShieldManager;
import com.zallevan.client.trace.ElkCpcStreamTracer;
import com.zallevan.client.trace.TraceReporter;
import com.zallevan.client.trace.RequestInfoFormatter;
import com.zallevan.client.trace.ali.AliTraceUploader;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.AcsSdk;
import com.cylara.utils.AppContext;
import com.cylara.utils.CryptoUtil;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;
import com.galravex.telribex.R;

import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;


/**
 * Process-wide singleton reached through getInstance(). Every getInstance() call also replaces the
 * static executor when it is missing, shut down or terminated, so after cancelLaunch() a caller
 * must go through getInstance() again before launch() can queue work.
 */
public class PlayerLauncher {
    private static final String TAG = "PlayerLauncher";
    /**
     * volatile so the double-checked creation in getInstance() publishes a fully built instance to
     * other threads.
     */
    private static volatile PlayerLauncher sInstance = null;
    /**
     * Set by onLaunchStart and cleared by markStopped; isClosing and isTaskCanceled read it.
     */
    private boolean mStarted;
    /**
     * Set by interruptLaunch and cleared only by onLaunchStart, so it stays true after stop()
     * until the next session begins.
     */
    private boolean userInterrupt = false;
    /**
     * Not assigned in this class; the launch task logs launchTime minus this value as the
     * start-to-launch cost.
     */
    public long startTime;
    /**
     * Set by the launch task right after the network check; onStreamStarted measures stream start
     * against it.
     */
    public long launchTime;
    /**
     * Shared by every launch and shut down with shutdownNow in cancelLaunch, which ends any other
     * task queued on it as well.
     */
    private static ExecutorService sExecutor;
    /**
     * Only the most recently submitted launch task is kept, and cancelLaunch cancels only that
     * one.
     */
    private Future<?> launchFuture;
    /**
     * Guards every read and write of cachedBundle.
     */
    private final Object lock = new Object();
    /**
     * Never reassigned; setCachedBundle clears and refills this one object, so the lock and the
     * object stay paired and readers only ever get copies.
     */
    private Bundle cachedBundle = new Bundle();
    /**
     * Set from "cloud_type" at the start of each launch task; null when the key is absent, which
     * makes all three mode checks false.
     */
    private String curLaunchCloudModeType;
    /**
     * Only written and read through the two static accessors below.
     */
    private static boolean sLaunchFlag;

    public static void setLaunchFlag(boolean launchFlag) {
        sLaunchFlag = launchFlag;
    }

    public static boolean isLaunchFlag() {
        return sLaunchFlag;
    }

    public static PlayerLauncher getInstance() {
        if (sInstance == null) {
            synchronized (PlayerLauncher.class) {
                if (sInstance == null) {
                    sInstance = new PlayerLauncher();
                }
            }
        }

        // Runs on every call, not just on first creation, so a pool killed by cancelLaunch is
        // swapped for a new one here.
        if (sExecutor == null || sExecutor.isTerminated() || sExecutor.isShutdown()) {
            sExecutor = Executors.newCachedThreadPool();
        }
        return sInstance;
    }

    /**
     * Starts a new session: marks the launcher started and clears the interrupt flag, so
     * isQuietMode becomes false and isClosing false again.
     */
    public void onLaunchStart() {
        mStarted = true;
        userInterrupt = false;
        // The retry count logged by the start, join and share paths restarts from zero for this
        // session.
        RetryHelper.getInstance().reset();
        // A new session: its result is reported even when the last one already reported a failure.
        CloudAppClientInternal.recycle();
    }

    /**
     * Only clears the started flag; userInterrupt is left as it is, so after stop() isTaskCanceled
     * is false even for an interrupted launch.
     */
    public void markStopped() {
        mStarted = false;
    }

    /**
     * Between stop() and the next onLaunchStart() the launcher is closing.
     */
    public static boolean isClosing() {
        // False when no instance exists yet, but true for an instance created before its first
        // onLaunchStart, because mStarted starts out false.
        return sInstance != null && !sInstance.mStarted;
    }

    /**
     * After the user interrupted the launch, its errors are not shown on screen.
     */
    public boolean isQuietMode() {
        return userInterrupt;
    }

    /**
     * The parameters of the current launch; LaunchCost, the caches and the trackers key on them.
     */
    public Bundle getLaunchKey() {
        // Returns a copy taken under the lock, so a caller that edits the result does not change
        // the cached parameters.
        return getCachedBundle();
    }

    public String getTraceId() {
        // Empty string when no "traceId" is cached; the cache path copies the launch's traceId
        // into the bundle it caches, so the value survives a cache launch.
        return getCachedString("traceId", "");
    }

    /**
     * The stream is up: a cached launch may now push the game config to the cloud.
     */
    public void onStreamStarted(Bundle bundle) {
        // If no launch task has run, launchTime is still 0 and the logged cost is the whole
        // current epoch time in milliseconds.
        Log.info(TAG, "[trace] onStreamStarted cost " + (System.currentTimeMillis() - launchTime) + "ms");
        sendGameConfigToCloud(bundle);
    }

    public void onTerminated() {
        Log.info(TAG, " ===== onTerminated ==== ");
        // Only the cached "isStreaming" flag is cleared; the rest of the cached launch parameters
        // stay for later readers.
        putCachedBoolean("isStreaming", false);
    }

    // 日志中隐去密钥和令牌
    private static String toLogString(Bundle bundle) {
        // Works on a copy so the caller's bundle keeps its credentials; every bundle logged in
        // this class goes through here.
        Bundle logBundle = new Bundle(bundle);
        logBundle.remove("secretKey");
        logBundle.remove("accessToken");
        logBundle.remove("originalAccessToken");
        return logBundle.toString();
    }

    public boolean launch(final Bundle launchBundle) {
        Log.info(TAG, new StringBuilder("AndyFlow [trace] launch begin ").append(toLogString(launchBundle)).toString());
        // The cache is updated before the executor check, so even a rejected launch changes what
        // getLaunchKey returns.
        setCachedBundle(launchBundle);
        // Fails when cancelLaunch shut the pool down and no getInstance() call has replaced it
        // since; nothing runs in that case.
        if (sExecutor == null || sExecutor.isTerminated() || sExecutor.isShutdown()) {
            Log.info(TAG, "AndyFlow [trace] launch executorService is null or terminated or shutdown,ignore");
            return false;
        }
        // True only means the task was queued. Outcomes and failures are delivered through
        // AcsPlayerService (sendTermination or terminateWithResource) and the ELK report, not through this
        // return value.
        launchFuture = sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked before anything else; the ForceCloseException with code 5021305
                    // lands in the catch below, which terminates the player and reports that code.
                    if (!HttpDomainHelper.getInstance().isNetworkAvailable(AppContext.getContext())) {
                        Log.warn(TAG, "AndyFlow [trace] launch system network is not available !!! ");
                        throw new ForceCloseException(5021305,
                                AppContext.getContext().getString(R.string.streamsdk_network_unavailable));
                    }
                    Context context = AppContext.getContext();
                    // Kept separate from the field so the cache-path cost below is measured from
                    // this task's own start.
                    long launchBegin = System.currentTimeMillis();
                    launchTime = launchBegin;
                    String launchMethod = launchBundle.getString("method");
                    curLaunchCloudModeType = launchBundle.getString("cloud_type");
                    Log.error(TAG, "[trace] cost time [start --> launch]  " + (launchTime - startTime) + "ms");
                    LaunchCost.traceCostInPartKey(launchBundle, "launch");
                    // Written before any path runs so the player sees this launch's idle timeout.
                    setIdleTimeout(launchBundle);
                    // 获取i18n语言cfg文件
                    LanguageConfig.reqDownloadI18LanguageCfg(null);
                    boolean isEnableCallInstallBlackList = SdkInitConfigHelper.configItem.isEnableCallInstallBlackList;
                    Log.info(TAG, "launch isEnableCallInstallBlackList = " + isEnableCallInstallBlackList + ", mCurLaunchCloudModeType " + curLaunchCloudModeType);
                    // isTelriBexMode() works here because curLaunchCloudModeType has just been
                    // set from this bundle.
                    if (isEnableCallInstallBlackList || isTelriBexMode()) {
                        // 请求黑名单配置表
                        InstallBlackConfig.requestInstallBlackList(launchBundle);
                    }

                    // The method string picks the path; a null or unknown value reaches the last
                    // branch and terminates with 5021001 and the invalid-parameter text.
                    if ("join".equals(launchMethod)) {
                        Log.info(TAG, "launch with JOIN ");
                        // The secret key is stored before joinImpl, which catches its own
                        // exceptions, so join failures never reach the catch of this task.
                        String accessKeySecret = launchBundle.getString("secretKey");
                        Utils.setSecretKey(accessKeySecret);
                        joinImpl(context, launchBundle);
                    } else if ("start".equals(launchMethod)) {
                        Log.info(TAG, "launch with START ");
                        // Order matters: checkModeInteraction may clear PlayerLicenseCache, and it
                        // runs before startImplFromCache so a changed mode makes the cache attempt
                        // find nothing and fall through to startImpl.
                        PlayerSession.getInstance().reset();
                        LaunchParams.save(launchBundle);
                        Rtsa2StreamHelper.getInstance().onLaunchCheck(launchBundle);
                        // 模式交互状态判断
                        checkModeInteraction(launchBundle);
                        Log.info(TAG, "[trace] =========== launch from cache begin =========");
                        boolean isLaunchSuccessFromCache = startImplFromCache(context, launchBundle);
                        Log.info(TAG, "[trace] launch isLaunchFromCacheSuccess = " + isLaunchSuccessFromCache);
                        // The flag is written into both this bundle and RequestManager's bundle;
                        // sendGameConfigToCloud later reads "cacheLaunch" to decide whether a
                        // non-telribex launch pushes its config.
                        launchBundle.putBoolean("cacheLaunch", isLaunchSuccessFromCache);
                        if (RequestManager.getInstance().getBundle() != null) {
                            RequestManager.getInstance().getBundle().putBoolean("cacheLaunch", isLaunchSuccessFromCache);
                        }
                        long diff = System.currentTimeMillis() - launchBegin;
                        Log.error(TAG, "[trace] cost time [launch --> startFromCache]  " + (System.currentTimeMillis() - launchBegin) + "ms");
                        // Tracing is wrapped so a reporting failure cannot skip the fallback to
                        // startImpl below.
                        try {
                            TraceReporter.getInstance().trace(launchBundle, "launch",
                                    isLaunchSuccessFromCache ? 1L : 0L, "isLaunchCacheSuccess " +
                                            isLaunchSuccessFromCache);
                            ElkCpcStreamTracer.getInstance().markStepWithCost(ElkCpcStreamTracer.StreamingSteps.LAUNCH_CACHE, launchBundle,
                                    200, "CacheLaunch " + isLaunchSuccessFromCache,
                                    diff);
                        } catch (Exception e) {
                            Log.error(TAG, "report ELK error " + e.getMessage());
                        }
                        Log.info(TAG, "[trace] =========== launch from cache end ========= ");
                        // Fallback path: the stale license entry is removed first so a later
                        // launch does not try it again.
                        if (!isLaunchSuccessFromCache) {
                            PlayerLicenseCache.getInstance().clean(launchBundle);
                            Log.info(TAG, "trace launch go openstream " + toLogString(launchBundle));
                            Log.info(TAG, "IS_CPC_API " + CloudAppClientInternal.Config.IS_CPC_API);
                            if (!CloudAppClientInternal.Config.IS_CPC_API) {
                                // A retry launch refreshes the auth token before opening; a failed
                                // refresh is only printed, and "retry" is reset so a second run of
                                // the same bundle takes the else branch.
                                boolean isFromDoRetry = launchBundle.getBoolean("retry", false);
                                if (isFromDoRetry) {
                                    try {
                                        Log.info(TAG, "launch go autostream isFromDoRetry need update authToken first ");
                                        RequestManager.getInstance().getAuthToken(AppContext.getContext(), launchBundle);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    launchBundle.putBoolean("retry", false);
                                } else {
                                    String accessKeySecret = launchBundle.getString("secretKey");
                                    Utils.setSecretKey(accessKeySecret);
                                }
                            } else {
                                Log.info(TAG, " use cpc api");
                            }
                            // Exceptions from startImpl, including the 5021207 and 5021204
                            // failures, propagate to the catch of this task.
                            startImpl(context, launchBundle);
                        }
                    } else if ("share".equals(launchMethod)) {
                        Log.info(TAG, "launch with SHARE ");
                        // startShare picks the request path by IS_CPC_API; a thrown exception
                        // skips the control request below.
                        boolean isShareOpenSuccess = startShare(context, launchBundle);
                        if (isShareOpenSuccess) {
                            try {
                                // The two-second pause runs on the launch thread; an interrupt
                                // from cancelLaunch ends it with InterruptedException and no
                                // control request is sent.
                                Thread.sleep(2000);
                                // 申请房间控制权限
                                String permmission = launchBundle.getString("permissions", "");
                                // Any permissions string containing "control" is narrowed to
                                // exactly "control", e.g. "view,control" becomes "control" before
                                // roomRightGrant; the grant result is only logged.
                                if (!TextUtils.isEmpty(permmission) && permmission.contains("control")) {
                                    launchBundle.putString("permissions", "control");
                                    CloudAppClient.roomRightGrant(launchBundle, new IRequestListener() {
                                        @Override
                                        public void onError(String errorMsg) {
                                            DispatchConcatLogHelper.logConcatStrings("roomRightGrant onError", errorMsg, TAG);
                                        }

                                        @Override
                                        public void onSuccess(String result) {
                                            DispatchConcatLogHelper.logConcatStrings("roomRightGrant onSuccess", result, TAG);
                                        }
                                    });
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if ("direct".equals(launchMethod)) {
                        Log.info(TAG, "launch with DIRECT ");
                        // The direct path skips all open requests: the bundle goes straight to
                        // RequestManager and the cache, and the callSuperLaunch result is only
                        // logged.
                        RequestManager.getInstance().putBundle(launchBundle);
                        setCachedBundle(launchBundle);
                        SpUtils.addUserPhoneInfo(launchBundle.getString("userPhoneId"),
                                launchBundle.getString("address"), launchBundle.getInt("aport"), launchBundle.getString("deviceId"));
                        boolean result = AcsPlayerService.getInstance().callSuperLaunch(launchBundle);
                        Log.error(TAG, "DIRECT callSuperLaunch " + result);
                    } else {
                        AcsPlayerService.getInstance().terminateWithResource(
                                5021001,
                                R.string.invalid_params);
                    }
                } catch (Exception e) {
                    Log.error(TAG, new StringBuilder("launch error ").append(e.getMessage()).toString());
                    // The player is terminated before reporting, so a failure while building the
                    // report cannot block termination; report errors are only logged.
                    AcsPlayerService.getInstance().sendTermination(e);
                    try {
                        // A ForceCloseException reports its own content as request_info and its
                        // own error code; the report is built on a copy so launchBundle is
                        // untouched.
                        if (e instanceof ForceCloseException) {
                            Bundle reportBundle = new Bundle(launchBundle);
                            String msg = ((ForceCloseException) e).getExpContent();
                            reportBundle.putString("request_info", msg);
                            ElkCpcStreamTracer.getInstance().markStep(ElkCpcStreamTracer.StreamingSteps.START_IMPL_EXCEPTION, reportBundle, ((ForceCloseException) e).getErrCode(), e.getMessage());
                        } else if (e instanceof AcsPlayerException) {
                            // An AcsPlayerException reports the formatted URL, headers and body of
                            // the failed request with its own code.
                            String msg = RequestInfoFormatter.format(((AcsPlayerException) e).getRequestUrl(),
                                    ((AcsPlayerException) e).getRequestHeaders(), ((AcsPlayerException) e).getRequestBody());
                            Bundle reportBundle = new Bundle(launchBundle);
                            reportBundle.putString("request_info", msg);
                            ElkCpcStreamTracer.getInstance().markStep(ElkCpcStreamTracer.StreamingSteps.START_IMPL_EXCEPTION, reportBundle, ((AcsPlayerException) e).getCode(), e.getMessage());
                        } else {
                            // Any other exception is reported with code 400 and no request_info.
                            ElkCpcStreamTracer.getInstance().markStep(ElkCpcStreamTracer.StreamingSteps.START_IMPL_EXCEPTION, launchBundle, 400, e.getMessage());
                        }
                    } catch (Exception ee) {
                        ExceptionInfoLogHelper.appendMessageAndLogInfo(ee, new StringBuilder("launch elk report error "), TAG);
                    }
                }
            }
        });
        // True means only that the task was queued.
        return true;
    }

    private boolean startShare(Context context, Bundle launchBundle) {
        // "pkgs" falls back to "qcom.android" only when "pkgName" is absent or null; an empty
        // string is kept as it is.
        LaunchCost.traceCostInPartKey(launchBundle, "http_autostream_begin");
        launchBundle.putString("pkgs", launchBundle.getString("pkgName", "qcom.android"));
        boolean isShareOpenSuccess = false;
        if (!CloudAppClientInternal.Config.IS_CPC_API) {
            isShareOpenSuccess = shareStartInSqc(context, launchBundle);
        } else {
            isShareOpenSuccess = shareStartInCpc(context, launchBundle);

        }
        return isShareOpenSuccess;
    }

    private boolean shareStartInSqc(Context context, Bundle launchBundle) {
        // openSharedDevice works on RequestManager's bundle, so the cache is refreshed from it
        // afterwards and callSuperLaunch gets that bundle rather than launchBundle.
        RequestManager.getInstance().putBundle(launchBundle);
        setCachedBundle(launchBundle);
        RequestManager.getInstance().openSharedDevice(context, launchBundle);
        setCachedBundle(RequestManager.getInstance().getBundle());
        long begin = System.currentTimeMillis();
        Log.info(TAG, " shareStartInSQC  begin = " + begin);
        boolean result = AcsPlayerService.getInstance().callSuperLaunch(RequestManager.getInstance().getBundle());
        long end = System.currentTimeMillis();
        // Logs the end timestamp, the retry count and the elapsed milliseconds of the launch call.
        Log.info(TAG, String.format(
                "shareStartInSQC is %s ,  retry count %s \uff0ccost is %s ",
                end, RetryHelper.getInstance().getRetryCount(), end - begin));
        return result;
    }


    public void interruptLaunch() {
        Log.info(TAG, " ===== userInterrupt ==== ");
        // Cancels first and flags afterwards, so any error the dying task reports after this point
        // sees quiet mode only once the flag is set.
        cancelLaunch();
        userInterrupt = true;
    }

    public boolean isCloudAppMode() {
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder("isLaunchUseCloudAppMode mCurLaunchCloudModeType "), curLaunchCloudModeType, TAG);
        // Null or empty types give false, so before a launch task has run, all three mode checks
        // are false; each check also logs the stored type.
        return !TextUtils.isEmpty(curLaunchCloudModeType) && "cloudapp".equals(curLaunchCloudModeType);
    }

    public boolean isCloudGameMode() {
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder("isLaunchUseCloudGameMode mCurLaunchCloudModeType "), curLaunchCloudModeType, TAG);
        return !TextUtils.isEmpty(curLaunchCloudModeType) && "cloudgame".equals(curLaunchCloudModeType);
    }

    public boolean isTelriBexMode() {
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder("isLaunchUseTelriBexMode mCurLaunchCloudModeType "), curLaunchCloudModeType, TAG);
        return !TextUtils.isEmpty(curLaunchCloudModeType) && "telribex".equals(curLaunchCloudModeType);
    }

    public boolean isDeviceReady() {
        return Utils.isStatusReady(Utils.getDeviceStatus());
    }

    public boolean isTaskCanceled() {
        Log.info(TAG, new StringBuilder(" ===== isTaskCanceled ==== mUserInterrupt ").append(userInterrupt)
                .append(", mIsStarted ").append(mStarted).toString());
        // True only for an interrupted launch whose session is still started: interruptLaunch then
        // stop() gives false, and the next onLaunchStart clears the interrupt.
        return userInterrupt && mStarted;
    }

    public void cancelLaunch() {
        Log.info(TAG, new StringBuilder(" =====cancel==== ").append(AcsPlayerService.getInstance().getState()).toString());
        if (sExecutor != null && !sExecutor.isShutdown()) {
            // shutdownNow interrupts every running task on the shared pool and refuses new ones,
            // so launch() returns false until getInstance() replaces it.
            sExecutor.shutdownNow();
        }
        if (launchFuture != null) {
            // cancel(true) interrupts the launch thread, so the sleeps in the share path and in
            // the retry loops end with InterruptedException.
            launchFuture.cancel(true);
        }
    }


    public void stop() {
        markStopped();
    }

    public IRequest getRequest() {
        return RequestManager.getInstance();
    }

    public void sendGameConfigToCloud(Bundle bundle) {
        try {
            if (null != bundle) {
                Log.info(TAG, "sendGameConfigToCloud " + CloudAppClientInternal.cloudType + ", " + toLogString(bundle));
                // The branch is chosen by CloudAppClientInternal.cloudType, not by this launcher's
                // curLaunchCloudModeType.
                if ("telribex".equals(CloudAppClientInternal.cloudType)) {
                    String pkgName = bundle.getString("config_pkg_name", "");
                    Log.info(TAG, "telribex CLOUD_APP_KEY_CONFIG_PKG values " + pkgName);
                    // The telribex branch needs both config_pkg_name and config to be non-empty
                    // and sends whatever it has, cache launch or not.
                    if (!TextUtils.isEmpty(pkgName)) {
                        String config = bundle.getString("config", "");
                        if (!TextUtils.isEmpty(config)) {
                            Log.info(TAG, "telribex sendGameConfigToCloud exec ");
                            JSONObject data = new JSONObject();
                            data.put("pkg", pkgName);
                            // The config text is encoded with the platform default charset, which
                            // is UTF-8 on Android, then base64-encoded.
                            data.put("_cp_config", CryptoUtil.base64Encode(config.getBytes()));
                            CloudAppClient.sendActionEvent("onUpdateCpConfig", data);
                        }
                    }
                } else {
                    // Other modes push config only after a cache launch; a network launch has
                    // "cacheLaunch" false from the launch task, so nothing is sent.
                    boolean isCacheLaunch = bundle.getBoolean("cacheLaunch", false);
                    if (isCacheLaunch) {
                        String config = bundle.getString("config", "");
                        if (!TextUtils.isEmpty(config)) {
                            Log.info(TAG, "cloudapp sendGameConfigToCloud exec ");
                            JSONObject data = new JSONObject();
                            // This branch names the package by "pkgName", while the telribex
                            // branch uses "config_pkg_name".
                            data.put("pkg", bundle.getString("pkgName"));
                            data.put("_cp_config", CryptoUtil.base64Encode(config.getBytes()));
                            CloudAppClient.sendActionEvent("onUpdateCpConfig", data);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // JSON or send failures are only printed; the stream keeps running without the config
            // update.
            e.printStackTrace();
        }


    }

    public Bundle getCachedBundle() {
        synchronized (lock) {
            return new Bundle(cachedBundle);
        }
    }

    /**
     * A null bundle empties the cache; otherwise the mappings are copied, so keys added to the
     * source later do not show up here.
     */
    private void setCachedBundle(Bundle bundle) {
        synchronized (lock) {
            cachedBundle.clear();
            if (bundle != null) {
                cachedBundle.putAll(bundle);
            }
        }
    }

    /**
     * Each put and get holds the lock for one operation only; a caller that reads then writes is
     * not atomic across the two calls.
     */
    public void putCachedString(String key, String value) {
        synchronized (lock) {
            cachedBundle.putString(key, value);
        }
    }

    public void putCachedInt(String key, int value) {
        synchronized (lock) {
            cachedBundle.putInt(key, value);
        }
    }

    public void putCachedBoolean(String key, boolean value) {
        synchronized (lock) {
            cachedBundle.putBoolean(key, value);
        }
    }

    public boolean getCachedBoolean(String key, boolean defaultValue) {
        synchronized (lock) {
            return cachedBundle.getBoolean(key, defaultValue);
        }
    }

    public String getCachedString(String key, String defaultValue) {
        synchronized (lock) {
            return cachedBundle.getString(key, defaultValue);
        }
    }

    public int getCachedInt(String key, int defaultValue) {
        synchronized (lock) {
            // Like the other getters, returns the default when the key is missing or holds a
            // different type.
            return cachedBundle.getInt(key, defaultValue);
        }
    }

    /**
     * Returns true when the launch is finished without the network path: either the cached license
     * launched, or a license dialog was already shown. ForceCloseException and AcsPlayerException
     * are rethrown to the launch task; any other exception is swallowed and gives false, so
     * startImpl runs next.
     */
    private boolean startImplFromCache(Context context, Bundle launchBundle) throws Exception {
        try {
            long startConnect = System.currentTimeMillis();
            String pkg = launchBundle.getString("pkgName");
            String userPhoneId = launchBundle.getString("userPhoneId");
            // The cache is keyed by userPhoneId, with userId used when it is empty.
            if (TextUtils.isEmpty(userPhoneId)) {
                userPhoneId = launchBundle.getString("userId");
            }
            Log.info(TAG, "startImplFromCache userPhoneId = " + userPhoneId);
            boolean isExist = PlayerLicenseCache.getInstance().isExist(pkg, userPhoneId);
            Log.info(TAG, "AndyFlow PlayerLicenseCache isExist = " + isExist);
            if (isExist) {
                // 判断Cache缓存中是否存在多元素
                boolean hasDuplicate = PlayerLicenseCache.getInstance().hasDuplicateBundles();
                Log.info(TAG, "PlayerLicenseCache hasDuplicate = " + hasDuplicate);
                // More than one cached entry is treated as unusable: the step is marked failed
                // with 400 and the network path runs.
                if (hasDuplicate) {
                    Log.info(TAG, " PlayerLicenseCache hasDuplicateBundles ");
                    ElkCpcStreamTracer.getInstance().markStep(ElkCpcStreamTracer.StreamingSteps
                                    .LAUNCH_CACHE_FAILED, launchBundle, 400,
                            "hasDuplicateBundles");
                    return false;
                }
                // A missing entry skips to the final return false.
                Bundle fromCacheBundle = PlayerLicenseCache.getInstance().getBundle(userPhoneId);
                if (fromCacheBundle != null) {
                    if (AliWyCloudAdapter.getInstance().checkTicketsIsNotExist(fromCacheBundle)) {
                        Log.warn(TAG, "!!! The tickets is not exist in cache !!! ");
                        return false;
                    }
                    // The cached entry is copied, so these edits reach PlayerLicenseCache only
                    // through the explicit saves.
                    Bundle cacheBundle = new Bundle();
                    cacheBundle.putAll(fromCacheBundle);
                    // Tokens are merged and the entry is saved before the per-launch fields below
                    // are laid over it.
                    saveLaunchCache(launchBundle, cacheBundle);
                    // Per-launch values always replace the cached ones, and launchDelayed is
                    // forced to 0 for a cache launch.
                    cacheBundle.putString("traceCode", launchBundle.getString("traceCode"));
                    cacheBundle.putString("traceId", launchBundle.getString("traceId"));
                    cacheBundle.putString("clientGroupCode", launchBundle.getString("clientGroupCode"));
                    cacheBundle.putLong("traceCostTime", launchBundle.getLong("traceCostTime"));
                    cacheBundle.putLong("launchDelayed", 0);
                    cacheBundle.putInt("bindStatus", launchBundle.getInt("bindStatus"));
                    cacheBundle.putInt("guajiModeStatus", launchBundle.getInt("guajiModeStatus"));
                    cacheBundle.putString("guajiModePkgName", launchBundle.getString("guajiModePkgName"));
                    // These optional values replace cached ones only when non-empty, so an empty
                    // config in this launch keeps the cached config.
                    if (!TextUtils.isEmpty(launchBundle.getString("config"))) {
                        cacheBundle.putString("config", launchBundle.getString("config"));
                    }
                    if (!TextUtils.isEmpty(launchBundle.getString("config_pkg_name"))) {
                        cacheBundle.putString("config_pkg_name", launchBundle.getString("config_pkg_name"));
                    }
                    cacheBundle.putBoolean("notDownloadProfile", launchBundle.getBoolean("notDownloadProfile"));
                    cacheBundle.putString("profileJson", launchBundle.getString("profileJson"));
                    cacheBundle.putBoolean("enableLocalIME", launchBundle.getBoolean("enableLocalIME"));
                    if (!TextUtils.isEmpty(launchBundle.getString("wallpaperUrl"))) {
                        cacheBundle.putString("wallpaperUrl", launchBundle.getString("wallpaperUrl"));
                    }
                    if (!TextUtils.isEmpty(launchBundle.getString("appStoreDownloadUrl"))) {
                        cacheBundle.putString("appStoreDownloadUrl", launchBundle.getString("appStoreDownloadUrl"));
                    }
                    if (!TextUtils.isEmpty(launchBundle.getString("preInstallApps"))) {
                        cacheBundle.putString("preInstallApps", launchBundle.getString("preInstallApps"));
                    }
                    // Copied whenever the key is present, even when its value is null.
                    if (launchBundle.containsKey("networkOperatorSpecified")) {
                        cacheBundle.putString("networkOperatorSpecified", launchBundle.getString("networkOperatorSpecified"));
                    }
                    // Removed when absent so a playTracks value cached by an earlier launch is not
                    // replayed.
                    if (launchBundle.containsKey("playTracks")) {
                        int playTracks = launchBundle.getInt("playTracks");
                        cacheBundle.putInt("playTracks", playTracks);
                    } else {
                        cacheBundle.remove("playTracks");
                    }
                    boolean isLaunchSuccessFromCache;
                    // 缓存校验是否通过, 通过后才用缓存拉流
                    boolean isCacheVerified;
                    if (CloudAppClientInternal.Config.IS_CPC_API) {
                        LaunchCost.traceCostInPartKey(launchBundle, "http_check_phone_status_begin_cpc");
                        // Caller type 1 marks this call as the cache path; startImplRetry passes
                        // 0.
                        cacheBundle.putInt("startStreamingFlowCallerType", 1);
                        boolean startStreamingFlowResult = CpcApiManager.getInstance().getApi().startStreamingFlow(cacheBundle);
                        Log.info(TAG, "startImplFromCache isLaunchSuccessFromCache = " + startStreamingFlowResult);
                        LaunchCost.traceCostInPartKey(launchBundle, "http_check_phone_status_end_cpc");
                        //  if 缓存中获取成功, 则记录请求一次获取云应用接口,否则不记录
                        if (startStreamingFlowResult && (isCloudAppMode() || isCloudGameMode())) {
                            requestAppApplyForCloudApp(launchBundle, 1);
                        }
                        isLaunchSuccessFromCache = startStreamingFlowResult;
                        isCacheVerified = startStreamingFlowResult;
                    } else {
                        // Codes: 0 means verified, 1 means a license dialog was shown, -1 means
                        // use the network path. Example: code 1 gives success true but verified
                        // false, so the method returns true without callSuperLaunch and startImpl
                        // is skipped.
                        int resultCode = requestLicenseVerify(context, cacheBundle, 0);
                        Log.warn(TAG, "requestHttpLicenseVerify resp code  " + resultCode);
                        LaunchCost.traceCostInPartKey(launchBundle, "http_check_license");

                        isLaunchSuccessFromCache = resultCode != -1;
                        isCacheVerified = isLaunchSuccessFromCache && resultCode == 0;
                    }
                    Log.warn(TAG, "AndyFlow startStreamingFlow resp  " + isCacheVerified);
                    LaunchCost.traceCostInPartKey(launchBundle, "http_check_license");
                    // Only a verified cache reaches the player; a failed callSuperLaunch returns
                    // false and the network path takes over.
                    if (isCacheVerified) {
                        Log.warn(TAG, "callSuperLaunch " + toLogString(cacheBundle));
                        LaunchBundleHelper.prepareCacheBundle(cacheBundle);
                        cacheBundle.putBoolean("cacheLaunch", true);
                        CloudAppClientInternal.prepareDefaultLaunch(cacheBundle);
                        boolean playCallSuperLaunchResult = AcsPlayerService.getInstance().callSuperLaunch(cacheBundle);
                        Log.info(TAG, "===> getPlayerLicenseVerify callSuperLaunch result = "
                                + playCallSuperLaunchResult);
                        isLaunchSuccessFromCache = playCallSuperLaunchResult;
                        if (isLaunchSuccessFromCache) {
                            // On success the cache bundle becomes the live bundle for
                            // RequestManager and for getLaunchKey.
                            RequestManager.getInstance().putBundle(cacheBundle);
                            setCachedBundle(cacheBundle);
                            LaunchCost.traceCostInPartKey(launchBundle, "call_acs_player_launch_by_cache");
                            // Saved again, now carrying cacheLaunch true and the per-launch
                            // overlay.
                            PlayerLicenseCache.getInstance().save(launchBundle, cacheBundle);
                        } else {
                            cacheBundle.putBoolean("cacheLaunch", false);
                        }
                    }
                    long endConnect = System.currentTimeMillis();
                    Log.info(TAG,
                            String.format("[trace] For Cache endConnect is %s , cost is %s ",
                                    endConnect, endConnect - startConnect));
                    return isLaunchSuccessFromCache;
                }
            }
        } catch (Exception e) {
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("startImplFromCache error "), TAG);
            // Launch-ending errors propagate; other errors (for example a JSONException from a
            // malformed verify response) fall through to false.
            if (e instanceof ForceCloseException || e instanceof AcsPlayerException) {
                throw e;
            }
        }
        return false;
    }

    /**
     * 云应用和云游戏模式下按需调用 apply 接口
     *
     * @param launchBundle 启动参数
     * @param fromTag      1 表示缓存启动, 0 表示正常启动
     * @return 未调用 apply 时为 true, 否则为 apply 结果是否非空
     */
    private boolean requestAppApplyForCloudApp(Bundle launchBundle, int fromTag) {
        // Skips apply only when hanging mode is on for the same package and neither mode
        // interaction nor a retry asks for it. Example: guajiModeStatus 1, pkgName and
        // guajiModePkgName both "a", the two flags false: no call, and true is returned. Any of
        // these differs: apply runs and the result tells whether the reply is non-empty. Both
        // callers here ignore the return value.
        boolean isGoAppApply = false;
        if (isCloudAppMode() || isCloudGameMode()) {
            int guajiModeStatus = launchBundle.getInt("guajiModeStatus");
            String guajiModePkgName = launchBundle.getString("guajiModePkgName");
            String startFromPkg = launchBundle.getString("pkgName");
            boolean isSameGuajiPkg = false;
            // A null or empty pkgName never counts as the same package, so apply runs.
            if (!TextUtils.isEmpty(startFromPkg) && startFromPkg.equals(guajiModePkgName)) {
                isSameGuajiPkg = true;
            }
            // 是否进入了交互模式
            boolean enableModeInteraction = launchBundle.getBoolean("enable_mode_interaction");
            boolean isErr1104RetryGoAppApply = launchBundle.getBoolean(
                    "enableRetryGoAppApply");
            // 挂机模式下同一应用, 且未进入交互模式、未要求重试时, 不再调用 apply
            if (guajiModeStatus == 1 && isSameGuajiPkg && !enableModeInteraction &&
                    !isErr1104RetryGoAppApply) {
            } else {
                isGoAppApply = true;
            }
            Log.info("PlayerLauncher", "AndyFlow startAppApplyForCloudApp phone/info guajiModeStatus " + guajiModeStatus +
                    ", guajiModePkgName " + guajiModePkgName + ", startFromPkg " + startFromPkg + ", isSameGuajiPkg " + isSameGuajiPkg +
                    ", isEnableModeInteraction " + enableModeInteraction + ", isErr1104RetryGoAppApply " + isErr1104RetryGoAppApply +
                    ", fromTag  " + fromTag + ", isGoAppApply " + isGoAppApply);
            if (isGoAppApply) {
                String desc = fromTag == 1 ? "startFromCache" :
                        "startFromNormal guajiModePkgName = " + guajiModePkgName +
                                ", guajiModeStatus = " + guajiModeStatus;
                // fromTag doubles as the traced value: 1 for the cache path, 0 for the normal
                // path.
                TraceReporter.getInstance().trace(launchBundle, "requestApplyCloudApp",
                        fromTag, desc);
                LaunchCost.traceCostInPartKey(launchBundle, "http_req_cloudapp_begin_cpc");
                String result = CpcApiManager.getInstance().getApi().applyCloudApp(launchBundle);
                Log.info(TAG, new StringBuilder("startAppApplyForCloudApp result ").append(!TextUtils.isEmpty(result)).toString());
                LaunchCost.traceCostInPartKey(launchBundle, "http_req_cloudapp_end_cpc");
                return !TextUtils.isEmpty(result);
            }
        }
        return true;
    }


    /**
     * 将启动参数中的令牌信息写入缓存参数并保存
     *
     * @param launchBundle 启动参数
     * @param cacheBundle  缓存中的启动参数
     */
    private void saveLaunchCache(Bundle launchBundle, Bundle cacheBundle) {
        // With auth tokens, RequestManager's bundle is refilled with the cached parameters and the
        // caller's original token is stored, then getAuthToken runs. The cache takes accessToken
        // and secretKey read back from that bundle. When RequestManager has no bundle, the values
        // are read from cacheBundle itself.
        if (Utils.isUseAuthToken(launchBundle)) {
            try {
                Bundle sdkBundle = RequestManager.getInstance().getBundle();
                if (sdkBundle != null) {
                    sdkBundle.clear();
                    sdkBundle.putAll(cacheBundle);
                } else {
                    sdkBundle = cacheBundle;
                }
                // 保存原始的 cloud-token, 跟客户传的一致。
                sdkBundle.putString("originalAccessToken", launchBundle.getString("accessToken"));
                RequestManager.getInstance().getAuthToken(AppContext.getContext());
                // 保存真正在使用的
                cacheBundle.putString("originalAccessToken", launchBundle.getString("accessToken"));
                cacheBundle.putString("accessToken", sdkBundle.getString("accessToken"));
                cacheBundle.putString("secretKey", sdkBundle.getString("secretKey"));
            } catch (Exception e) {
                // A failure here is only printed; the cache is still saved below with whatever
                // tokens it holds.
                e.printStackTrace();
            }
        } else {
            // Without auth tokens, this launch's token and secret key simply replace the cached
            // ones.
            cacheBundle.putString("accessToken", launchBundle.getString("accessToken"));
            cacheBundle.putString("secretKey", launchBundle.getString("secretKey"));
        }
        // Runs in both branches.
        PlayerLicenseCache.getInstance().save(launchBundle, cacheBundle);
    }

    private void setIdleTimeout(Bundle launchBundle) {
        int idleBackgroundTime = launchBundle.getInt("idleBackgroundTime");
        IntConcatLogHelper.logConcatInt("idleBackgroundTime = ", idleBackgroundTime, TAG);
        int appIdleTimeout;
        // A missing key or 0 means no timeout (Integer.MAX_VALUE); otherwise seconds become
        // milliseconds, e.g. 300 becomes 300000. Values above 2147483 wrap around in the int
        // multiplication.
        if (idleBackgroundTime == 0) {
            appIdleTimeout = Integer.MAX_VALUE;
        } else {
            appIdleTimeout = idleBackgroundTime * 1000;
        }
        // commit() writes synchronously, so the value is stored before the launch path goes on.
        AcsSdk.getPreferences().edit().putInt("appIdleTimeout", appIdleTimeout).commit();
    }

    /**
     * 功能： 检查手机模式是否变化, 结果写入 enable_mode_interaction
     *
     * @param launchBundle 启动参数
     */

    private void checkModeInteraction(Bundle launchBundle) throws Exception {
        // Does nothing unless IS_CPC_API is on and "modeInteraction" is not false (it defaults to
        // true).
        boolean enableInteractive = launchBundle.getBoolean("modeInteraction",
                true);
        boolean isNotSameMode = false;
        BooleanConcatLogHelper.logConcatBoolean("--- checkIsCloudModeInteraction enableInteractive = ",
                enableInteractive, TAG);
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            if (enableInteractive) {
                // Reset before the request, so the bundle never carries a result from an earlier
                // check into this one.
                launchBundle.putBoolean("enable_mode_interaction", false);
                LaunchCost.traceCostInPartKey(launchBundle, "http_check_phone_info_begin_cpc");
                // Retries come from the SDK config, so the number of attempts and the pauses are
                // shared with startImpl.
                isNotSameMode = reqCheckPhoneInfo(launchBundle, 0, SdkInitConfigHelper.configItem.httpApiFailRetryMaxCount, SdkInitConfigHelper.configItem.httpApiFailRetryInterval);
                BooleanConcatLogHelper.logConcatBoolean("--- End of reqCheckPhoneInfo phone/info--- isNotSameMode = ", isNotSameMode,
                        TAG);
                if (!isNotSameMode) {
                    // Same mode but a different share status also invalidates the cache: e.g.
                    // launch shareStatus 1 against cached 0 cleans the entry, while a missing key
                    // counts as 0 on both sides.
                    int shareStatus = launchBundle.getInt("shareStatus", 0);
                    Log.info(TAG, "checkIsCloudModeInteraction shareStatus = " + shareStatus);
                    Bundle fromCacheBundle = PlayerLicenseCache.getInstance().getBundle(launchBundle.getString
                            ("userPhoneId"));
                    if (fromCacheBundle != null && shareStatus != fromCacheBundle.getInt("shareStatus", 0)) {
                        Log.info(TAG, "shareStatus is the mode has been changed, so clean cache");
                        PlayerLicenseCache.getInstance().clean(launchBundle);
                    }
                } else {
                    boolean isTelriBexModeCache = PlayerLicenseCache.getInstance().isTelriBexMode(launchBundle.getString
                            ("userPhoneId"));
                    boolean isDeviceIdNull = Utils.isBundleValueEmpty(launchBundle, "deviceId");
                    Bundle fromCacheBundle = null;
                    // A mode change with no deviceId from the caller takes the deviceId from a
                    // telribex-mode cache entry; it must be read before the clean below removes
                    // that entry.
                    if (isDeviceIdNull && isTelriBexModeCache) {
                        fromCacheBundle = PlayerLicenseCache.getInstance().getBundle(launchBundle.getString("userPhoneId"));
                        if (fromCacheBundle != null && !Utils.isBundleValueEmpty(fromCacheBundle, "deviceId")) {
                            launchBundle.putString("deviceId", fromCacheBundle.getString
                                    ("deviceId"));
                            Log.info(TAG, "phone/info result is the mode has been changed and the deviceId " +
                                    "is NULL from upLayer, so replace it by cache");
                        }
                    }
                    PlayerLicenseCache.getInstance().clean(launchBundle);
                }
                // Read later by requestAppApplyForCloudApp to decide whether apply must run.
                launchBundle.putBoolean("enable_mode_interaction", isNotSameMode);
                LaunchCost.traceCostInPartKey(launchBundle, "http_check_phone_info_end_cpc");
            }
        }
    }

    /**
     * 功能： 调用phone / info 接口访问
     *
     * @param launchBundle  启动参数
     * @param retryCount    重试次数
     * @param retryMax      最大重试次数
     * @param retryInterval 重试间隔
     * @return 模式是否发生变化
     */


    private boolean reqCheckPhoneInfo(Bundle launchBundle, int retryCount, int retryMax, long retryInterval) throws Exception {
        // Retries by recursion with an increasing count. Example: retryMax 2 makes calls with
        // counts 0, 1 and 2, and the third failure throws 5021204. A count of -1 disables retries,
        // and a ForceCloseException propagates at once.
        try {
            Log.info(TAG, "reqCheckPhoneInfo start retryCount " +
                    retryCount + ", maxCount " + retryMax);
            boolean isNotSameMode = HttpApiDispatch.reqCheckPhoneInfo(launchBundle);
            Log.info(TAG, "reqCheckPhoneInfo end retryCount " + retryCount +
                    ", maxCount " + retryMax + ", isNotSameMode = " + isNotSameMode);
            return isNotSameMode;
        } catch (Exception e) {
            Log.error(TAG, new StringBuilder("reqCheckPhoneInfo error: ").append(android.util.Log.getStackTraceString(e)).toString());
            if (e instanceof ForceCloseException) {
                throw e;
            }
            if ((-1 == retryCount) || retryCount >= retryMax) {
                throw new AcsPlayerException(5021204,
                        AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_getphoneinfo_failed), e.getMessage());
            } else {
                retryCount++;
                // Runs inside the catch block, so an interrupt during the pause escapes as
                // InterruptedException instead of retrying.
                Thread.sleep(retryInterval);
                Log.info(TAG, String.format("looping  reqCheckPhoneInfo count is %d maxCount is %d", retryCount, retryMax));
                return reqCheckPhoneInfo(launchBundle, retryCount, retryMax, retryInterval);
            }
        }
    }


    public void setAfkTime(int seconds, int userFinalState, final IRequestListener requestListener) {
        // Reads tokens and ids from RequestManager's current bundle, so it expects a launch to
        // have filled that bundle.
        final Bundle params = new Bundle();
        Bundle cacheBundle = RequestManager.getInstance().getBundle();
        String cloudToken = cacheBundle.getString("accessToken");
        String vmToken = cacheBundle.getString("secretKey");
        params.putString("accessToken", cloudToken);
        params.putString("secretKey", vmToken);
        String pkg = cacheBundle.getString("pkgName");
        // An empty package or "android" is replaced by "qcom.android".
        if (TextUtils.isEmpty(pkg) || "android".equals(pkg)) {
            pkg = "qcom.android";
        }
        params.putString("pkg", pkg);
        String userPhoneId = cacheBundle.getString("userPhoneId");
        if (TextUtils.isEmpty(userPhoneId)) {
            userPhoneId = cacheBundle.getString("userId");
        }
        params.putString("userPhoneId", userPhoneId);
        params.putString("userId", cacheBundle.getString("userId"));
        // The timeout is sent as a decimal string of seconds.
        params.putString("hangUpTime", String.valueOf(seconds));
        RequestApi.setAfkTime(params, new IRequestListener() {
            @Override
            public void onError(String errorMsg) {
                Log.info(TAG, "========setAFKTime onError  retry max callback fail========");
                // Without a listener, an error is raised through notifyError with 5021015; a
                // success without a listener is only traced.
                if (requestListener != null) {
                    requestListener.onError(errorMsg);
                } else {
                    CloudAppClientInternal.notifyError(5021015, errorMsg);
                }
                TraceReporter.getInstance()
                        .trace(params, "setAFKTime", 5021015L,
                                new StringBuilder("onError seconds =").append(seconds).toString());
            }

            @Override
            public void onSuccess(String result) {
                DispatchConcatLogHelper.logConcatStrings("========setAFKTime onSuccess========", result, TAG);
                if (requestListener != null) {
                    requestListener.onSuccess(result);
                }
                TraceReporter.getInstance()
                        .trace(params, "setAFKTime", 200L,
                                new StringBuilder("onSuccess seconds =").append(seconds).toString());
            }
        });
    }


    /**
     * Returns 0 when the reply's "result" is true. Returns 1 after notifying an unavailable
     * license, waiting 500 ms and showing dialog 5021200 when "type" is 2. Returns -1 for an empty
     * reply or any other JSON. Malformed JSON throws, and startImplFromCache turns that into a
     * network launch.
     */
    private int requestLicenseVerify(Context context, Bundle launchBundle, int retryCount) throws Exception {
        Log.info(TAG, "[trace] requestHttpLicenseVerify begin ");
        String playerLicenseVerify = RequestManager.getInstance().getPlayerLicenseVerify(context, launchBundle);
        Log.info(TAG, "[trace] getPlayerLicenseVerify resp data = " + playerLicenseVerify);
        // retryCount is only reported here; startImplFromCache always passes 0.
        ElkCpcStreamTracer.getInstance().markStepWithRequest(ElkCpcStreamTracer.StreamingSteps.API_REQ_CHECK_PHONE_STATUS, launchBundle, 200,
                "getPlayerLicenseVerify result :: " + playerLicenseVerify,
                "device/check/reconnect", retryCount);
        if (!TextUtils.isEmpty(playerLicenseVerify)) {
            Log.info(TAG, " getPlayerLicenseVerify response ok ");
            JSONObject result = new JSONObject(playerLicenseVerify);
            Log.info(TAG, new StringBuilder("getPlayerLicenseVerify result ").append(result.toString()).toString());
            if (result.optBoolean("result")) {
                Log.info(TAG, " getPlayerLicenseVerify available !!! ");
                return 0;
            }
            if (result.optInt("type") == 2) {
                String msg = result.optString("msg");
                String dialogMsg = TextUtils.isEmpty(msg)
                        ? AppContext.getContext().getResources().getString(R.string.streamsdk_ui_connect_error) : msg;
                Log.info(TAG, " getPlayerLicenseVerify unavailable to show dialog ...");
                CloudAppClientInternal.onLicenseUnavailable();
                Thread.sleep(500L);
                AcsPlayerService.getInstance().showErrorDialog(5021200, dialogMsg);
                return 1;
            }
            Log.info(TAG, " getPlayerLicenseVerify go autostream !!! ");
        }
        return -1;
    }


    /**
     * With "useQueue" absent or true, no open request is made: RequestManager gets launchBundle
     * and callSuperLaunch runs with it directly. With it false, IS_CPC_API picks the request flow
     * and the other setting picks RequestManager.start. Exceptions are logged and rethrown
     * unchanged.
     */
    private boolean startImplRetry(final Context context, final Bundle launchBundle, int retryCount, int retryMax, long retryInterval) throws Exception {
        try {
            Log.info(TAG, "AndyFlow [trace] startImpl retryCount " + retryCount);
            long endConnect = 0;
            boolean isSuccess = false;
            LaunchCost.traceCostInPartKey(launchBundle, "http_autostream_begin");
            launchBundle.putString("pkgs", launchBundle.getString("pkgName"));
            // Set before any request so later steps and getLaunchKey see this launch.
            RequestManager.getInstance().putBundle(launchBundle);
            setCachedBundle(launchBundle);
            boolean isUserQueue = launchBundle.getBoolean("useQueue", true);
            if (!isUserQueue) {
                if (CloudAppClientInternal.Config.IS_CPC_API) {
                    LaunchCost.traceCostInPartKey(launchBundle, "http_check_phone_status_begin_cpc");
                    launchBundle.putInt("startStreamingFlowCallerType", 0);
                    isSuccess = CpcApiManager.getInstance().getApi().startStreamingFlow(launchBundle);
                    LaunchCost.traceCostInPartKey(launchBundle, "http_check_phone_status_end_cpc");
                    Log.info(TAG, "AndyFlow startImpl invoke startStreamingFlow isSuccess " + isSuccess);
                    if (!isSuccess) {
                        // Example: retryMax 3 allows four startStreamingFlow calls with three
                        // pauses before 5021207 is thrown; each retry repeats the setup above.
                        if ((-1 == retryCount) || retryCount >= retryMax) {
                            throw new AcsPlayerException(5021207, Utils.getLocalizedString(String.valueOf(5021207),
                                    AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_phone_status_error)));
                        } else {
                            retryCount++;
                            Thread.sleep(retryInterval);
                            Log.info(TAG, String.format("startStreamingFlow return false and then looping startImpl count is %d maxCount is %d", retryCount, retryMax));
                            return startImplRetry(context, launchBundle, retryCount, retryMax, retryInterval);
                        }
                    }
                    // The apply result is ignored; the open continues either way.
                    if (isCloudAppMode() || isCloudGameMode()) {
                        requestAppApplyForCloudApp(launchBundle, 0);
                    }
                    // 本地校验阿里云协议
                    if (AliWyCloudAdapter.getInstance().checkIsAliGateway(launchBundle)) {
                        LaunchCost.traceCostInPartKey(launchBundle, "http_aligatewayticket_begin_cpc");
                        // 请求阿里云调度
                        HttpApiDispatch.reqGetAliCloudGatewayTicket(launchBundle);
                        LaunchCost.traceCostInPartKey(launchBundle, "http_aligatewayticket_end_cpc");
                    }
                    LaunchCost.traceCostInPartKey(launchBundle, "http_openstreaming_begin_cpc");
                    CpcApiManager.getInstance().getApi().openStreaming(launchBundle);
                    LaunchCost.traceCostInPartKey(launchBundle, "http_openstreaming_end_cpc");
                    // Re-stored after openStreaming so RequestManager and the cache hold the
                    // bundle as the open left it.
                    RequestManager.getInstance().putBundle(launchBundle);
                    setCachedBundle(launchBundle);
                } else {
                    RequestManager.init(context);
                    RequestManager.getInstance().start(context);
                    setCachedBundle(RequestManager.getInstance().getBundle());
                }
            }
            // This local shadows the public startTime field, which is not changed here.
            long startTime = System.currentTimeMillis();
            Log.info(TAG, "startImpl startConnect  begin = " + startTime);
            LaunchCost.traceCostInPartKey(launchBundle, "http_autostream_end");
            CloudAppClientInternal.prepareDefaultLaunch(launchBundle);
            // The player receives RequestManager's bundle, which holds whatever the chosen branch
            // left there.
            isSuccess = AcsPlayerService.getInstance().callSuperLaunch(RequestManager.getInstance().getBundle());
            endConnect = System.currentTimeMillis();
            Log.info(TAG, String.format(
                    "startImpl endConnect is %s ,  retry count %s \uff0ccost is %s ",
                    endConnect, RetryHelper.getInstance().getRetryCount(), endConnect - startTime));
            LaunchCost.traceCostInPartKey(launchBundle, "call_acs_player_launch_autostream");
            return isSuccess;
        } catch (Exception e) {
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("startImpl Exception "), TAG);
            throw e;
        }
    }

    /**
     * Counts start at 0 and use the SDK-configured retry maximum and interval.
     */
    private boolean startImpl(final Context context, final Bundle launchBundle) throws Exception {
        return startImplRetry(context, launchBundle, 0, SdkInitConfigHelper.configItem.httpApiFailRetryMaxCount, SdkInitConfigHelper.configItem.httpApiFailRetryInterval);
    }

    private boolean joinImpl(Context context, Bundle launchBundle) {
        try {
            // Only an empty "pkgs" is defaulted; unlike the share path it is not copied from
            // "pkgName".
            if (TextUtils.isEmpty(launchBundle.getString("pkgs"))) {
                launchBundle.putString("pkgs", "qcom.android");
            }
            Log.info(TAG, "joinImpl " + toLogString(launchBundle));
            launchBundle.getString("transportMode", "p2p");
            String playerType = launchBundle.getString("playerType", "-1");
            Log.info(TAG, "joinImpl playerType " + playerType);
            try {
                int type = Integer.parseInt(playerType);
                // The default "-1" and the value 0 leave the player type unchanged; e.g. "2"
                // selects the third constant if one exists. Non-numeric text is printed and
                // ignored.
                if (type > 0 && type < PlayerType.values().length) {
                    CloudAppClient.setPlayerType(PlayerType.values()[type]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // RequestManager must hold the bundle before init and join, and the cache is refreshed
            // from what join leaves.
            RequestManager.getInstance().putBundle(launchBundle);
            setCachedBundle(launchBundle);
            RequestManager.init(context);
            RequestManager.getInstance().join(context);
            setCachedBundle(RequestManager.getInstance().getBundle());
            long startConnect = System.currentTimeMillis();
            Log.info(TAG, " joinConnect  begin = " + startConnect);
            boolean isSuccess = AcsPlayerService.getInstance().callSuperLaunch(RequestManager.getInstance().getBundle());
            long endConnect = System.currentTimeMillis();
            Log.info(TAG, String.format(
                    "joinConnect is %s ,  retry count %s \uff0ccost is %s ",
                    endConnect, RetryHelper.getInstance().getRetryCount(), endConnect - startConnect));
            return isSuccess;
        } catch (Exception e) {
            e.printStackTrace();
            // InterruptedIOException is what a cancelled launch produces here, so it is only
            // logged; other errors terminate the player. Either way false is returned, and launch
            // ignores it.
            if (e instanceof InterruptedIOException) {
                Log.info(TAG, "shutdown \uff0cno handle ");
            } else {
                AcsPlayerService.getInstance().sendTermination(e);
            }
            return false;
        }
    }

    private boolean shareStartInCpc(final Context context, final Bundle launchBundle) {
        // prepare gets the original bundle while openShare gets a copy, so changes openShare makes
        // never reach launchBundle, from which the launch task later reads "permissions".
        ShareDeviceLauncher.getInstance().prepare(launchBundle);
        long startConnect = 0;
        boolean isShareOpenSuccess = false;
        long endConnect = 0;
        startConnect = System.currentTimeMillis();
        Log.info(TAG, " shareStartInCPC  begin = " + startConnect);
        Bundle bundle = new Bundle(launchBundle);
        try {
            isShareOpenSuccess = ShareDeviceLauncher.getInstance().openShare(context, bundle);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder().append("shareStartInCPC Exception "), TAG);
            // This rethrow compiles without a throws clause only because openShare declares no
            // checked exceptions, so the error is unchecked and travels up through startShare to
            // the catch of the launch task.
            throw e;
        }
        Log.info(TAG, " shareStartInCPC  isShareOpenSuccess " + isShareOpenSuccess);
        endConnect = System.currentTimeMillis();
        Log.info(TAG, String.format(
                "shareStartInCPC is %s ,  retry count %s \uff0ccost is %s ",
                endConnect, RetryHelper.getInstance().getRetryCount(), endConnect - startConnect));
        return isShareOpenSuccess;
    }

    /**
     * 上报行为埋点数据
     *
     * @param trace 埋点数据
     */
    public void uploadBehaviorInfo(final JSONObject trace) {
        // Runs on TaskExecutor, not the launch pool, so cancelLaunch does not stop uploads. If the
        // first upload throws, the second is skipped.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestManager.getInstance().uploadTraceBehaviorInfo(AppContext.getContext(), trace);
                    AliTraceUploader.getInstance().upload(trace);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 上报速盾埋点数据
     *
     * @param trace 埋点数据
     */
    public void uploadSudunInfo(final JSONObject trace) {
        // Adds topCpuUsageProcesses to the caller's own JSONObject before uploading, so the caller
        // sees the extra key afterwards.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String processesInfo = SpeedShieldManager.getTopCpuUsageProcesses();
                    if (!TextUtils.isEmpty(processesInfo)) {
                        trace.put("topCpuUsageProcesses", processesInfo);
                    }
                    RequestManager.getInstance().uploadTraceSudunInfo(AppContext.getContext(), trace);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void fillRoomSession(Bundle bundle) {
        // Uses an empty roomSession when RequestManager's bundle has none, then lets Utils apply
        // it to the same bundle.
        bundle.putString("roomSession", RequestManager.getInstance().getBundle().getString("roomSession", ""));
        Utils.applyRoomSession(bundle);
    }


}
