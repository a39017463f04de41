/*
 * Fetches the SDK init config from the server and applies it to process-wide static state: the
 * shared configItem, the server-chosen player type and the init flags. requestSdkInitConfig picks
 * one of two request paths and is guarded by isInited, so repeat calls do nothing until a failure
 * branch or reset clears it. The CPC path passes the HTTP response to parseSdkInitConfigResult.
 * The other path passes raw text to onServerConfig. Both call onConfigComplete once they treat the
 * config as applied. Parsing writes fields one by one into configItem and pushes some values on to
 * other components: player MTU, retry codes, domain cache, trace whitelist and fire shield. reset
 * clears the flags and player types so a new request can be made, but leaves configItem values in
 * place.
 */
package com.zallevan.client.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.ExceptionErrorLogHelper;
import com.zallevan.client.api.ExceptionInfoLogHelper;
import com.zallevan.client.api.FireShield;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.cache.DomainCache;
import com.zallevan.client.config.MachineRegionalConfig;
import com.zallevan.client.config.SdkInitConfig;
import com.zallevan.client.request.SdkConfigRequest;
import com.zallevan.client.request.cpc.CpcApiManager;
import com.zallevan.client.speedshield.SpeedShieldManager;
import com.zallevan.client.trace.TraceElkHelper;
import com.zallevan.client.trace.TraceReporter;
import com.zallevan.client.trace.TraceReporter;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;
import com.sq.api.core.HttpResponse;
import com.sq.api.core.callbak.ResponseCallback;
import com.sq.base.pub.JsonUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * 处理SQ-Server响应的配置相关的信息
 */
public final class SdkInitConfigHelper {
    private static final String TAG = "ConfigHelp";

    /**
     * Raised before a request is sent and lowered on request failure or by reset; while it is
     * true, requestSdkInitConfig returns without sending.
     */
    private static boolean isInited;
    /**
     * Set only by onConfigComplete and cleared only by reset.
     */
    private static boolean isComplete;

    // 上层指定的播放器类型
    public static PlayerType userPlayerType;
    // server下发的播放器类型
    public static PlayerType serverPlayerType;

    /**
     * Shared settings object taken once when the class loads and written in place by both parsers;
     * a server field that is absent or not positive leaves its current value unchanged.
     */
    public static SdkInitConfig.ConfigItem configItem = SdkInitConfig.getConfigItem();

    /**
     * Overwrites the flag directly and returns the new value; passing false lets the next
     * requestSdkInitConfig send again.
     */
    public static boolean setInited(boolean inited) {
        isInited = inited;
        return isInited;
    }

    public static boolean isInited() {
        return isInited;
    }

    /**
     * True once a server config has been applied; fire-shield reports parked before that are then
     * replayed.
     */
    public static boolean isComplete() {
        return isComplete;
    }

    /**
     * Called only after a parse that the caller treats as success; marks completion and notifies
     * SpeedShieldManager.
     */
    private static void onConfigComplete() {
        isComplete = true;
        SpeedShieldManager.getInstance().onSdkInitComplete();
    }

    /**
     * 请求配置的数据
     */
    public static void requestSdkInitConfig(final Bundle bundle) {
        Log.info(TAG, "requestSdkInitConfig isInited " + isInited + ", isCpcApi " + CloudAppClientInternal.Config.IS_CPC_API + ", channel " + CloudAppClient.getChannel());
        if (!isInited) {
            // Raised before the request goes out, so a second call made meanwhile returns without
            // sending; each failure branch below lowers it again to allow a retry.
            isInited = true;

            if (CloudAppClientInternal.Config.IS_CPC_API) {
                Log.info(TAG, " todo reqSdkInitConfig ");
                try {
                    // A fresh empty Bundle is sent with the request; the caller's bundle is used
                    // only for trace reports and the parse.
                    CpcApiManager.getInstance().getApi().getSdkInitConfig(new Bundle(),
                            new ResponseCallback() {

                                @Override
                                public void onResponse(HttpResponse response) {
                                    // Only an HTTP 200 response is parsed; a null response or any
                                    // other status clears isInited so the request can be retried.
                                    if (response != null && response.getStatusCode() == 200) {
                                        Log.info(TAG, "reqSdkInitConfig success " + response.getBodyByteString());
                                        // A 200 response that fails to parse is traced but leaves
                                        // isInited true, so no further request is sent until reset
                                        // or setInited(false).
                                        if (!parseSdkInitConfigResult(bundle, response)) {
                                            TraceReporter.getInstance().report(bundle, "requestSdkInitConfig", 400L, "update SdkInitConfig failed");
                                        } else {
                                            onConfigComplete();
                                        }
                                    } else {
                                        isInited = false;
                                    }
                                }
                            }
                    );
                } catch (Exception e) {
                    // An exception thrown while starting the request is logged and isInited is
                    // cleared so a later call can retry.
                    ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("reqSdkInitConfig failed "), TAG);
                    isInited = false;
                }
            } else {
                // Channels with this prefix skip the request entirely; isInited stays true, so
                // later calls also skip, and this path never sets isComplete.
                if (CloudAppClient.getChannel().startsWith("shenghe")) {
                    Log.info(TAG, "SH requestSdkInitConfig not support in SQC ");
                } else {
                    // On success the raw text goes to onServerConfig and completion is marked;
                    // onServerConfig catches its own parse errors, so completion is set even when
                    // nothing was applied.
                    SdkConfigRequest.requestSdkConfig(bundle, new IRequestListener() {
                        @Override
                        public void onError(String message) {
                            Log.info(TAG, "requestSdkConfigInit onError " + message);
                            isInited = false;
                        }

                        @Override
                        public void onSuccess(String data) {
                            Log.info(TAG, " requestSdkConfigInit onSuccess " + data);
                            onServerConfig(data);
                            onConfigComplete();
                        }
                    });
                }
            }
        }
    }

    /**
     * Stored apart from serverPlayerType; getUserPlayerTypeName reads it back as a name.
     */
    public static void setUserSpecifyPlayerType(PlayerType type) {
        Log.info(TAG, "setUserSpecifyPlayerType from upLayer " + type);
        userPlayerType = type;
    }

    public static void onServerConfig(String data) {
        parseServerConfig(data);
    }

    /**
     * Applies a small subset of fields, and only when the config's fkTenantId equals this app
     * key's member id, so config for another tenant is ignored. For example, fkTenantId 42 is
     * applied only when getMemId() returns "42", and a missing fkTenantId reads as 0. A member id
     * that is not a number makes Long.parseLong throw, which is caught, so nothing is applied.
     */
    private static void parseServerConfig(String data) {
        try {
            JSONObject j = new JSONObject(data);
            // 当前sdk appKey的memberId，如果相同才设置，不影响到别人
            long ownerMemberId = j.optLong("fkTenantId");
            long thisAkMemberId = Long.parseLong(com.zallevan.client.request.RequestManager.getInstance().getMemId());
            if (thisAkMemberId == ownerMemberId) {
                // 获取播放器类型
                String playerType = j.optString("rtsaInterface");
                if (!TextUtils.isEmpty(playerType)) {
                    Log.info(TAG, "update from sq-server setPlayerType  " + playerType);
                    // Only these two names, compared case-insensitively, change serverPlayerType;
                    // any other value leaves the previous one in place.
                    if ("RTSA".equalsIgnoreCase(playerType)) {
                        serverPlayerType = PlayerType.PLAYER_RTSA;
                    } else if ("RTSA_v3".equalsIgnoreCase(playerType)) {
                        serverPlayerType = PlayerType.PLAYER_RTSA_V3;
                    }
                }

                // optInt yields 0 for a missing key, so the positive check keeps the current value
                // for missing, zero or negative input.
                int wssUploadFileRetryCount = j.optInt("errMaxTimesClearCache");
                if (wssUploadFileRetryCount > 0) {
                    configItem.errMaxTimesClearCache = wssUploadFileRetryCount;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the response was parsed; returns false for an empty body, a body without a
     * data key, a channel mismatch or an exception.
     */
    public static boolean parseSdkInitConfigResult(final Bundle bundle, HttpResponse resp) {
        return parseCpcSdkInitConfigResult(bundle, resp);
    }

    /**
     * Reads the data object and applies each known field to configItem in turn. Fields take effect
     * as they are read, so an exception thrown partway, such as a malformed machineRegional Base64
     * string, leaves earlier fields applied, skips the later ones and returns false. Only the fire
     * shield block has its own catch, so failures there do not abort the parse.
     */
    private static boolean parseCpcSdkInitConfigResult(final Bundle bundle, HttpResponse resp) {
        try {
            String data = resp.getBodyByteString();
            if (TextUtils.isEmpty(data)) {
                Log.info(TAG, " parseCPCSdkInitConfigResult is NULL return");
                return false;
            }
            JSONObject j = new JSONObject(resp.getBodyByteString());
            if (!j.has("data")) {
                Log.info(TAG, " parseCPCSdkInitConfigResult data is NULL return");
                return false;
            }

            JSONObject data1 = j.optJSONObject("data");
            // If data holds null or a non-object, no field is applied and the method still returns
            // true.
            if (data1 != null) {

                // Stored before the channel check, so the member id is kept even when the channel
                // does not match and the method returns false.
                long memberId = data1.optLong("fkTenantId");
                if (memberId > 0) {
                    CloudAppClient.setMemberId(memberId + "");
                }

                String channel = data1.optString("channel");
                if (!checkChannelMatch(channel)) {
                    Log.info(TAG, " Not match the channel and version return");
                    return false;
                }
                // 获取播放器类型
                String playerType = data1.optString("rtsaInterface");
                if (!TextUtils.isEmpty(playerType)) {
                    Log.info(TAG, "update from sq-server setPlayerType  " + playerType);
                    // Same mapping as in parseServerConfig: only RTSA and RTSA_v3,
                    // case-insensitive, change serverPlayerType.
                    if ("RTSA".equalsIgnoreCase(playerType)) {
                        serverPlayerType = PlayerType.PLAYER_RTSA;
                    } else if ("RTSA_v3".equalsIgnoreCase(playerType)) {
                        serverPlayerType = PlayerType.PLAYER_RTSA_V3;
                    }
                }

                // Only true has an effect: it sets the flag and clears the SDK cache at once;
                // false or absent never lowers a flag set earlier.
                boolean isForceClearCache = data1.optBoolean("isForceClearCache");
                if (isForceClearCache) {
                    configItem.isForceClearCache = true;
                    CloudAppClient.cleanCloudSdkCache("");
                }

                // This and the numeric fields below follow one rule: optInt returns 0 for a
                // missing key, so only a positive value replaces the stored one. For example,
                // httpTimeout -1 or absent keeps the old timeout, while 5000 replaces it.
                int errMaxTimesClearCache = data1.optInt("errMaxTimesClearCache");
                if (errMaxTimesClearCache > 0) {
                    configItem.errMaxTimesClearCache = errMaxTimesClearCache;
                }


                // 多语言包的版本
                String t18nLanguagePkgVersionCode = data1.optString("languageVersion");
                // Also written to preferences with commit, which writes synchronously, so the
                // version survives a restart.
                if (!TextUtils.isEmpty(t18nLanguagePkgVersionCode)) {
                    configItem.t18nLanguagePkgVersionCode = t18nLanguagePkgVersionCode;
                    Utils.getPlayConfigPreferences().edit().putString("LANGUAGE_PACKAGE_UPDATETIME", t18nLanguagePkgVersionCode).commit();
                }

                int httpTimeout = data1.optInt("httpTimeout");
                if (httpTimeout > 0) {
                    configItem.httpTimeout = httpTimeout;
                }

                int httpReadTimeout = data1.optInt("httpReadTimeout");
                if (httpReadTimeout > 0) {
                    configItem.httpReadTimeout = httpReadTimeout;
                }

                int httpStartLoopInterval = data1.optInt("httpStartLoopInterval");
                if (httpStartLoopInterval > 0) {
                    configItem.httpStartLoopInterval = httpStartLoopInterval;
                }
                int httpApiLoopRetryMaxCount = data1.optInt("httpApiLoopRetryMaxCount");
                if (httpApiLoopRetryMaxCount > 0) {
                    configItem.httpApiLoopRetryMaxCount = httpApiLoopRetryMaxCount;
                }
                int httpApiReqCloudGameLoopRetryMaxCount = data1.optInt("httpApiReqCloudGameLoopRetryMaxCount");
                if (httpApiReqCloudGameLoopRetryMaxCount > 0) {
                    configItem.httpApiReqCloudGameLoopRetryMaxCount = httpApiReqCloudGameLoopRetryMaxCount;
                }
                int httpApiFailRetryMaxCount = data1.optInt("httpApiFailRetryMaxCount");
                if (httpApiFailRetryMaxCount > 0) {
                    configItem.httpApiFailRetryMaxCount = httpApiFailRetryMaxCount;
                }
                int httpApiLoopInterval = data1.optInt("httpApiLoopInterval");
                if (httpApiLoopInterval > 0) {
                    configItem.httpApiLoopInterval = httpApiLoopInterval;
                }
                int httpApiFailRetryInterval = data1.optInt("httpApiFailRetryInterval");
                if (httpApiFailRetryInterval > 0) {
                    configItem.httpApiFailRetryInterval = httpApiFailRetryInterval;
                }

                int httpApiHotFixFailRetryMaxCount = data1.optInt("httpApiHotFixFailRetryMaxCount");
                if (httpApiHotFixFailRetryMaxCount > 0) {
                    configItem.httpApiHotFixFailRetryMaxCount = httpApiHotFixFailRetryMaxCount;
                }
                int httpApiHotFixFailRetryInterval = data1.optInt("httpApiHotFixFailRetryInterval");
                if (httpApiHotFixFailRetryInterval > 0) {
                    configItem.httpApiHotFixFailRetryInterval = httpApiHotFixFailRetryInterval;
                }

                int wssUploadFileRetryCount = data1.optInt("wssUploadFileRetryCount");
                if (wssUploadFileRetryCount > 0) {
                    configItem.wssUploadFileRetryCount = wssUploadFileRetryCount;
                }

                int wssUploadFileRetryInterval = data1.optInt("wssUploadFileRetryInterval");
                if (wssUploadFileRetryInterval > 0) {
                    configItem.wssUploadFileRetryInterval = wssUploadFileRetryInterval;
                }

                int retryConnectionMaxCount = data1.optInt("retryConnectionMaxCount");
                if (retryConnectionMaxCount > 0) {
                    configItem.retryConnectionMaxCount = retryConnectionMaxCount;
                }

                // 下发大区用来穿透用的信息
                final String machineRegional = data1.optString("machineRegional");
                // The raw Base64 text is what is persisted, and it is rewritten only when it
                // differs from the stored copy; the decoded text is pushed to
                // MachineRegionalConfig on every parse.
                if (!TextUtils.isEmpty(machineRegional)) {
                    Log.info(TAG, "update from sq-server setMachineRegional  " + machineRegional);
                    String local = Utils.getPlayConfigPreferences().getString("LANGUAGE_MACHINE_REGIONAL", "");
                    if (TextUtils.isEmpty(local) || !local.equals(machineRegional)) {
                        // 这里存字符串，下次带过来的是一样的就不更新
                        Utils.getPlayConfigPreferences().edit().putString("LANGUAGE_MACHINE_REGIONAL", machineRegional).commit();
                    }
                    // Base64.decode throws on malformed input; the outer catch handles that, so
                    // the remaining fields are not applied and the method returns false.
                    String decodedMachineRegional = new String(Base64.decode(machineRegional, Base64.DEFAULT));
                    Log.info(TAG, "update from sq-server setMachineRegional  " + decodedMachineRegional);
                    MachineRegionalConfig.getInstance().setLocalMachineInfo(decodedMachineRegional);
                    // 上报大区信息
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            long id = MachineRegionalConfig.getInstance().getTargetMachineLocation();
                            Log.info(TAG, "getTargetMachineLocation " + id);
                            TraceReporter.getInstance().report(
                                    bundle,
                                    "oth_machine_regional_id",
                                    id, machineRegional
                            );
                        }
                    });
                }

                // 上传重试相关配置
                int uploadRetryCount = data1.optInt("uploadRetryCount");
                if (uploadRetryCount > 0) {
                    configItem.uploadRetryCount = uploadRetryCount;
                }
                long uploadRetryDelayed = data1.optInt("uploadRetryDelayed");
                if (uploadRetryDelayed > 0) {
                    configItem.uploadRetryDelayed = uploadRetryDelayed;
                }
                long uploadFileTimeoutPeriod = data1.optInt("uploadFileTimeoutPeriod");
                if (uploadFileTimeoutPeriod > 0) {
                    configItem.uploadFileTimeoutPeriod = uploadFileTimeoutPeriod;
                }
                // Ratios are read with optDouble defaulting to 0 and narrowed to float; only a
                // positive ratio is kept.
                float uploadApkSizeRatio = (float) data1.optDouble("uploadApkSizeRatio", 0);
                if (uploadApkSizeRatio > 0) {
                    configItem.uploadApkSizeRatio = uploadApkSizeRatio;
                }
                float uploadFileSizeRatio = (float) data1.optDouble("uploadFileSizeRatio", 0);
                if (uploadFileSizeRatio > 0) {
                    configItem.uploadFileSizeRatio = uploadFileSizeRatio;
                }
                long uploadMinimumAvailableStorage = data1.optLong("uploadMinimumAvailableStorage");
                if (uploadMinimumAvailableStorage > 0) {
                    configItem.uploadMinimumAvailableStorage = uploadMinimumAvailableStorage;
                }
                String elkWhiteListKeys = data1.optString("elkWhiteListKeys");
                // A non-empty whitelist replaces the old one, and TraceElkHelper.refresh() is then
                // called after the new keys are in configItem.
                if (!TextUtils.isEmpty(elkWhiteListKeys)) {
                    configItem.elkWhiteListKeys = elkWhiteListKeys;
                    TraceElkHelper.refresh();
                }

                // Unlike the fields around it, this flag is written unconditionally, so an absent
                // key sets it to false.
                boolean enableCallInstallBlackList = data1.optBoolean("isEnableCallInstallBlackList");
                configItem.isEnableCallInstallBlackList = enableCallInstallBlackList;
                // 获取新 worker 域名的重试配置
                int workerFailRetryInterval = data1.optInt("httpApiGetNewWorkerDomainFailRetryInterval");
                if (workerFailRetryInterval > 0) {
                    configItem.httpApiGetNewWorkerDomainFailRetryInterval = workerFailRetryInterval;
                }
                int workerFailRetryCount = data1.optInt("httpApiGetNewWorkerDomainFailRetryMaxCount");
                if (workerFailRetryCount > 0) {
                    configItem.httpApiGetNewWorkerDomainFailRetryMaxCount = workerFailRetryCount;
                }

                int cbTopDomainNameUnavailableLimitCount = data1.optInt("cbTopDomainNameUnavailableLimitCount");
                if (cbTopDomainNameUnavailableLimitCount > 0) {
                    configItem.cbTopDomainNameUnavailableLimitCount = cbTopDomainNameUnavailableLimitCount;
                }


                // Stored as received and also handed to DomainCache in a background task; a
                // failure there is only logged and does not change the parse result.
                final String bakTopDomainNameEncrypted = data1.optString("bakTopDomainNameEncrypted");
                if (!TextUtils.isEmpty(bakTopDomainNameEncrypted)) {
                    configItem.bakTopDomainNameEncrypted = bakTopDomainNameEncrypted;
                    // 缓存备用顶级域名
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DomainCache.getInstance().setBakTopDomainNameToCache(bakTopDomainNameEncrypted);
                            } catch (Exception e) {
                                ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("sdkInit setBakTopDomainNameToCache failed "), TAG);
                            }
                        }
                    });
                }

                // Keep-alive intervals follow the same positive-only rule.
                int availiableInterval = data1.optInt("msgKeepDevicesAliveInterval");
                if (availiableInterval > 0) {
                    configItem.msgKeepDevicesAliveInterval = availiableInterval;
                }
                int unAvailiableInterval = data1.optInt("msgTryKeepErrorDevicesAliveInterval");
                if (unAvailiableInterval > 0) {
                    configItem.msgTryKeepErrorDevicesAliveInterval = unAvailiableInterval;
                }

                // udp mtu 下发
                int mtu = data1.optInt("mtuUdp");
                // A positive MTU is stored and also passed straight to AcsPlayer.
                if (mtu > 0) {
                    configItem.mtuUdp = mtu;
                    AcsPlayer.setMtu(mtu);
                }

                // Builds a map from error code to retry count, keeping only entries whose
                // clearCache is true. Entries without errorCode are skipped, and retryCount maps
                // to null when it is absent or JSON null. A later entry with the same code
                // overwrites an earlier one.
                JSONArray configArray = data1.optJSONArray("sdkExceptionConfigList");
                HashMap<String, Integer> errCodeClearCache = new HashMap<>();
                if (configArray != null) {

                    for (int i = 0; i < configArray.length(); i++) {
                        JSONObject errorConfig = configArray.optJSONObject(i);
                        if (errorConfig != null && errorConfig.has("errorCode")) {
                            String errorCode = errorConfig.optString("errorCode");
                            Integer retryCount = null;
                            if (errorConfig.has("retryCount") && !errorConfig.isNull("retryCount")) {
                                retryCount = errorConfig.optInt("retryCount");
                            }
                            boolean clearCache = errorConfig.optBoolean("clearCache");
                            if (clearCache) {
                                errCodeClearCache.put(errorCode, retryCount);
                            }
                        }
                    }
                    Log.info(TAG, "errCodeClearCache is  " + errCodeClearCache);
                }
                // Replaced on every parse, so a config without the list leaves an empty map rather
                // than the previous one.
                configItem.errCodeForceClearCache = errCodeClearCache;

                // 获取那些错误码自动重试
                String errCodeAutoRetry = data1.optString("errCodeAutoRetry");
                if (!TextUtils.isEmpty(errCodeAutoRetry)) {
                    // Split on commas with no trimming: "1001,1002" gives two codes, while "1001,
                    // 1002" keeps a leading space on the second. The array is stored, given to
                    // RetryHelper and traced with the raw string.
                    String[] errCodeAutoRetryArray = errCodeAutoRetry.split(",");
                    configItem.errCodeAutoRetryArray = errCodeAutoRetryArray;
                    Log.info(TAG, "errCodeAutoRetryArray is  " + errCodeAutoRetryArray);
                    RetryHelper.getInstance().initExtraRetryCode(errCodeAutoRetryArray);
                    TraceReporter.getInstance().report(bundle, "/openapi/v1/moStartFlowConfig/getInit", 5020000L, "errCodeAutoRetry from config : " + errCodeAutoRetry);
                }

                // Tri-state passed to FireShield: -1 when the key is absent, otherwise 1 for true
                // and 0 for false; configItem changes only when the key is present.
                int enableFireShieldCollect = -1;
                if (data1.has("enableFireShieldCollect")) {
                    boolean enable = data1.optBoolean("enableFireShieldCollect");
                    enableFireShieldCollect = enable ? 1 : 0;
                    configItem.isEnableFireShieldCollect = enable;
                }
                
                // Same tri-state scheme as the collect flag above.
                int fireShieldStrategyCheck = -1;
                if (data1.has("enableFireShieldStrategyCheck")) {
                    boolean check = data1.optBoolean("enableFireShieldStrategyCheck");
                    fireShieldStrategyCheck = check ? 1 : 0;
                    configItem.isEnableFireShieldStrategyCheck = check;
                }
                
                // 解析 fireshield tenant信息
                try {

                    // A missing key gives an empty string, which decodes to empty text, so JSON
                    // parsing is skipped and any tenant info from an earlier config stays in
                    // configItem.
                    String enTenantInfo = data1.optString("fireShieldTenantInfo").toString();
                    byte[] bytes = Base64.decode(enTenantInfo, Base64.DEFAULT);
                    enTenantInfo = new String(bytes, "UTF-8");
                    if (!TextUtils.isEmpty(enTenantInfo)) {
                        SdkInitConfig.FireShieldTenantInfo fireShieldTenantInfo = JsonUtils.fromJson(enTenantInfo, SdkInitConfig.FireShieldTenantInfo.class);
                        if (fireShieldTenantInfo != null) {
                            configItem.fireShieldTenantInfo = fireShieldTenantInfo;
                        }
                    }

                    // Tests configItem, not only this parse, so tenant info kept from an earlier
                    // config is sent to FireShield again and traced as success.
                    if (configItem.fireShieldTenantInfo != null) {
                        Log.info(TAG, "fireShieldTenantInfo from init config success");
                        FireShield.onInitTenantInfo(configItem.fireShieldTenantInfo, enableFireShieldCollect, fireShieldStrategyCheck);
                        TraceReporter.getInstance().report(new Bundle(), "/openapi/v1/moStartFlowConfig/getInit",
                                Integer.toString(5020000),
                                "fireShieldTenantInfo success : " + enTenantInfo);
                    } else {
                        Log.info(TAG, " fireShieldTenantInfo failed to getInit... ");
                        TraceReporter.getInstance().report(new Bundle(), "/openapi/v1/moStartFlowConfig/getInit",
                                Integer.toString(5021327),
                                "fireShieldTenantInfo failed : " + enTenantInfo);
                    }
                } catch (Exception e1) {
                    Log.info(TAG, "parseSdkInitConfigResult fireShieldTenantInfo failed " + e1.getMessage());
                    TraceReporter.getInstance().report(new Bundle(), "/openapi/v1/moStartFlowConfig/getInit",
                            Integer.toString(5021327),
                            "fireShieldTenantInfo failed : " + e1.getMessage());
                }


            }

        } catch (Exception e) {
            // Errors outside the fire shield block end parsing; fields applied before the error
            // stay in configItem.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 重置初始化状态和播放器类型
     */
    public static void reset() {
        isInited = false;
        isComplete = false;
        serverPlayerType = null;
        userPlayerType = null;
    }

    /**
     * 检查下发的渠道是否以当前App的渠道号开头
     *
     * @param channel 下发的渠道
     * @return 是否匹配
     */
    private static boolean checkChannelMatch(String channel) {
        if (TextUtils.isEmpty(channel)) {
            return false;
        }
        boolean isMatch = channel.startsWith(CloudAppClient.getChannel());
        Log.info(TAG, "checkMatch  " + channel + ", " + CloudAppClient.getChannel() + ", isMatch " + isMatch);
        return isMatch;
    }

    /**
     * Maps the user choice back to its server name; null or any other type falls back to "RTSA".
     */
    public static String getUserPlayerTypeName() {
        if (userPlayerType != null) {
            if (userPlayerType == PlayerType.PLAYER_RTSA) {
                return "RTSA";
            } else if (userPlayerType == PlayerType.PLAYER_RTSA_V3) {
                return "RTSA_v3";
            }
        }
        return "RTSA";
    }
}
