/*
 * Manages speed-shield and fire-shield requests through one shared instance, filling request
 * bundles with tenant fields from ConfigHelp.sConfigItem before handing them to HttpApiDispatch.
 * collectShieldInfo holds its bundle and message in instance fields until ConfigHelp reports that
 * SDK init is complete, and onSdkInitComplete replays that held data. A successful collect report
 * clears the held data. speedShieldCheck compares a fingerprint read from system properties with
 * one generated natively, and sends the check request only when the two match.
 * getTopCpuUsageProcesses is a separate static helper that turns one top snapshot into JSON.
 */
package com.zallevan.client.speedshield;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.FireShield;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.api.ExceptionInfoLogHelper;
import com.zallevan.client.api.ExceptionMessageHelper;
import com.zallevan.client.player.ConfigHelp;
import com.zallevan.client.request.cpc.HttpConfig;
import com.zallevan.client.trace.TraceReporter;
import com.zallevan.client.utils.RomUtil;
import com.zallevan.client.utils.Utils;
import com.google.gson.Gson;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.utils.AppContext;
import com.cylara.utils.DeviceInfo;
import com.cylara.utils.Log;
import com.cylara.utils.SystemPropertyUtil;
import com.cylara.utils.ShellCommand;
import com.cylara.utils.TaskExecutor;
import com.galravex.telribex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明:加速盾管理类
 */
public final class SpeedShieldManager {
    private static final String TAG = "SpeedshieldManager";

    /**
     * Message waiting to be reported by collectShieldInfo. It is set when a collect call arrives
     * before init completes, and again just before each report request is sent. Only a successful
     * collect report response resets it to null.
     */
    private String speedShieldInfoCache;

    /**
     * Copy of the bundle from a collect call made before init completed, which onSdkInitComplete
     * passes back to collectShieldInfo. Only that pre-init branch sets it to a bundle, and a
     * successful report resets it to null.
     */
    private Bundle speedShieldParamCache;

    /**
     * Keys parsed from the init-strategy response. The field is null until a response parses, and
     * each later successful parse replaces it.
     */
    private String[] strategyKeys;

    /**
     * 获取实例
     */
    public static SpeedShieldManager getInstance() {
        // The instance is built when Holder is first loaded, so JVM class initialisation makes
        // creation lazy and one-time without an explicit lock.
        return SpeedShieldManager.Holder.getInstance();
    }


    public static final class Holder {
        private static final SpeedShieldManager INSTANCE = new SpeedShieldManager();


        public static SpeedShieldManager getInstance() {
            return SpeedShieldManager.Holder.INSTANCE;
        }
    }

    /**
     * Runs one batch-mode top snapshot limited to 10 tasks and reads user, CPU and command from
     * each row. isStreaming is true when any row's user is MediaCodec. If the shell call throws,
     * the exception is printed and the rows gathered so far are kept, giving
     * {"isStreaming":false,"processesInfo":"[]"} when none were read.
     */
    public static String getTopCpuUsageProcesses() {
        List<String> list = new ArrayList<>();

        boolean isStreaming = false;
        try {
            ShellCommand topCommand = new ShellCommand();
            topCommand.execute("top -o USER,%CPU,CMDLINE -s 2 -m 10 -n 1 -b -q");
            String result = topCommand.getOutput();
            String[] lines = result.split("\n");
            boolean header = true;
            for (String line : lines) {
                //第一行是标题,没用
                if (header) {
                    header = false;
                    continue;
                }
                // Columns are split on whitespace runs, and rows with fewer than three tokens,
                // such as a blank trailing line, are skipped. Only the third token is kept as
                // cmdline, so a command line containing spaces is cut at its first space.
                String[] fields = line.split("\\s+");
                if (fields.length < 3) {
                    continue;
                }
                String user = fields[0];
                String cpuUsage = fields[1];
                String command = fields[2];
                if (user.equalsIgnoreCase("MediaCodec")) {
                    isStreaming = true;
                }
                // Example: the row "u0_a12 35.0 app" becomes
                // {"user":"u0_a12","cpu":"35.0","cmdline":"app"}. The loop below joins these
                // pieces with commas inside square brackets.
                String jsonPiece = String.format("{\"user\":\"%s\",\"cpu\":\"%s\",\"cmdline\":\"%s\"}", user, cpuUsage,
                    command);
                list.add(jsonPiece);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //拼接组装
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        for (int i = 0; i < list.size(); i++) {
            stringBuilder.append(list.get(i));
            if (i < list.size() - 1) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append("]");
        // processesInfo is put as a String, so the returned JSON carries the array as an escaped
        // string value, not as a nested array.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isStreaming", isStreaming);
            jsonObject.put("processesInfo", stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.info(TAG, "getTopCpuUsageProcesses: " + jsonObject.toString());
        return jsonObject.toString();
    }


    /**
     * sdk初始化完成之后调用这个方法
     */
    public synchronized void onSdkInitComplete() {
        Log.info(TAG, "collectShieldInfo after sdkInit complete mSpeedShieldParamCache is null ? " + (speedShieldParamCache == null)
                + ", mSpeedShieldInfoCache is null ? " + (TextUtils.isEmpty(speedShieldInfoCache)));

        // Replays held data only when a message is cached. collectShieldInfo takes its report
        // branch only if ConfigHelp.isSdkInitComplete now returns true, and otherwise holds the
        // data again. Both methods lock this instance, so the replay cannot interleave with
        // another collect call.
        if (!TextUtils.isEmpty(speedShieldInfoCache)) {
            collectShieldInfo(speedShieldParamCache, speedShieldInfoCache);
        }

    }

    /**
     * 请求防护策略数据字
     */
    public synchronized void requestFireShieldInitStrategy(final Bundle bundle) {
        // synchronized covers only handing the Runnable to TaskExecutor. The tenant fill, the
        // request and the strategyKeys update in the callback all run without this lock.
        Log.info(TAG, "requestFireShieldInitStrategy: Begin ");
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                setFireShieldTenantInfo(bundle);
                // The tenant keys reach this request only when the caller passed a non-null
                // bundle, because setFireShieldTenantInfo fills the same object that is sent here.
                HttpApiDispatch.reqFireShieldInitStrategy(bundle, new IRequestListener() {
                    @Override
                    public void onError(String errMsg) {
                        Log.error(TAG, "requestFireShieldInitStrategy http" + " onError: "
                                + errMsg);
                    }

                    @Override
                    public void onSuccess(String msg) {
                        Log.info(TAG, "requestFireShieldInitStrategy http onSuccess: " + msg);
                        try {
                            if (!TextUtils.isEmpty(msg)) {
                                // The response must be a JSON array of strings. Anything else
                                // throws inside Gson and falls into the catch, which reports code
                                // 5021312 with the exception text. FireShield receives the raw
                                // msg, not the parsed array.
                                String[] dataArray = new Gson().fromJson(msg, String[].class);
                                Log.info(TAG, "requestFireShieldInitStrategy fromJson parse: " + Arrays.toString(dataArray));
                                setStrategyKeys(dataArray);
                                FireShield.onInitStrategyKeys(msg);
                                TraceReporter.getInstance().report(bundle, "/fireShield/v1/init/strategy",
                                        Integer.toString(5020000),
                                        Arrays.toString(dataArray));
                            } else {
                                Log.error(TAG, "requestFireShieldInitStrategy http onSuccess: result is null");
                                TraceReporter.getInstance().report(bundle, "/fireShield/v1/init/strategy",
                                        Integer.toString(5021312),
                                        "result is null");
                            }
                        } catch (Exception e) {
                            Log.error(TAG, "requestFireShieldInitStrategy http error : " + e.getMessage());
                            TraceReporter.getInstance().report(bundle, "/fireShield/v1/init/strategy",
                                    Integer.toString(5021312),
                                    ExceptionMessageHelper.appendExceptionMessage(e,
                                            new StringBuilder("getFireShieldInitStrategy error: ")));
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes the five tenant fields under aid, ak, userToken, signKey and memberId, plus the
     * current HTTP domain. speedShieldCheck later requires memberId and signKey to be non-empty.
     * When the config or its tenant info is missing, nothing is added and a trace with code
     * 5021312 is reported instead.
     */
    public void setFireShieldTenantInfo(Bundle bundle) {
        if (ConfigHelp.sConfigItem != null
                && ConfigHelp.sConfigItem.fireShieldTenantInfo != null) {
            // The new Bundle replaces only this method's parameter. A caller that passed null
            // keeps its null reference and never sees the added keys.
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("aid",
                    ConfigHelp.sConfigItem.fireShieldTenantInfo.appLicenseId);
            bundle.putString("ak", ConfigHelp.sConfigItem.fireShieldTenantInfo.appKey);
            bundle.putString("userToken",
                    ConfigHelp.sConfigItem.fireShieldTenantInfo.serverToken);
            bundle.putString("signKey",
                    ConfigHelp.sConfigItem.fireShieldTenantInfo.bodySignKey);
            bundle.putString("memberId",
                    ConfigHelp.sConfigItem.fireShieldTenantInfo.tenantId);
            bundle.putString("httpDomainName", HttpConfig.getDomainName());
        } else {
            Log.info(TAG, "setFireShieldTenantInfo: ConfigHelp.sConfigItem is null");
            TraceReporter.getInstance().report(bundle, "setFireShieldTenantInfo",
                    Integer.toString(5021312),
                    "fireShieldTenantInfo is null");

        }
    }

    /**
     * Returns the stored array itself, not a copy. It is null until an init-strategy response has
     * parsed.
     */
    public String[] getStrategyKeys() {
        return strategyKeys;
    }

    /**
     * 构造
     */
    private SpeedShieldManager() {
    }

    /**
     * Returns the result of reqSpeedShieldCheck only when the fingerprints match. Every other path
     * calls listener.onError with a {code, message} JSON string and returns false. The HTTP
     * callbacks report 5020000 with the server message on success and 5021314 on error.
     */
    public boolean speedShieldCheck(Bundle bundle, IRequestListener listener) {
        JSONObject resultJson = new JSONObject();
        try {
            int code = 0;
            String codeMsg = "";
            String speedshieldMsg = Utils.getLocalizedString(
                    Integer.toString(5021315),
                    AppContext.getContext().getString(R.string.streamsdk_dialog_msg_speedshield_api_check_failed));
            // resultJson starts out holding 5021315, so the catch block still has a code and
            // message to send if anything below throws before they are overwritten.
            resultJson.put("code", 5021315);
            resultJson.put("message", Utils.getLocalizedString(String.valueOf(5021315), speedshieldMsg));
            // Precondition: memberId and signKey, normally put there by setFireShieldTenantInfo,
            // must both be non-empty. Otherwise the result is code 5021312 with the params-loss
            // text.
            if (bundle != null && bundle.containsKey("memberId")
                    && !TextUtils.isEmpty(bundle.getString("memberId"))
                    && !TextUtils.isEmpty(bundle.getString("signKey"))) {
                Log.info(TAG, "speedShieldCheck tenantId : "
                        + bundle.getString("memberId"));
                String isHasBoxFingerprintJson = isHasBoxFingerprint(bundle);
                // isHasBoxFingerprint answers with a JSON string. On a match, its message carries
                // the generated fingerprint, which is sent below as the check payload.
                JSONObject isHasBoxFingerprintJsonObject = new JSONObject(isHasBoxFingerprintJson);
                int isHasBoxFingerprintCode = isHasBoxFingerprintJsonObject.optInt("code");
                String isHasBoxFingerprintMsg = isHasBoxFingerprintJsonObject.optString("message");
                if (isHasBoxFingerprintCode == 5020000) { //云机指纹获取成功，发送校验请求
                    // Both callbacks write into the captured resultJson, replacing its default
                    // code and message, and then forward it. When listener is null, the response
                    // is dropped.
                    return HttpApiDispatch.reqSpeedShieldCheck(bundle, isHasBoxFingerprintMsg,
                            new IRequestListener() {
                                @Override
                                public void onError(String errMsg) {
                                    if (listener != null) {
                                        try {
                                            resultJson.put("code",
                                                    5021314);
                                            resultJson.put("message",
                                                    Utils.getLocalizedString(
                                                            String.valueOf(
                                                                    5021314),
                                                            AppContext.getContext()
                                                                    .getString(
                                                                            R.string.streamsdk_dialog_msg_speedshield_api_check_failed)));
                                            listener.onError(resultJson.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onSuccess(String msg) {
                                    if (listener != null) {
                                        try {
                                            resultJson.put("code", 5020000);
                                            resultJson.put("message", msg);
                                            listener.onSuccess(resultJson.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                } else {
                    // A failed fingerprint step passes its own code through unchanged: 5021312,
                    // 5021313 or 5021315.
                    code = isHasBoxFingerprintCode;
                    codeMsg = isHasBoxFingerprintMsg;
                }
            } else {
                code = 5021312;
                codeMsg = Utils.getLocalizedString(String.valueOf(5021312),
                        AppContext.getContext().getString(R.string.streamsdk_dialog_msg_params_loss));
                Log.info(TAG, "speedShieldCheck tenantId is null ");
            }
            // Example: an empty sys.user.fingerprint makes isHasBoxFingerprint return 5021312. The
            // listener then gets onError with code 5021312 and a message built from the
            // find-finger-failed text, and the method returns false.
            resultJson.put("code", code);
            resultJson.put("message", Utils.getLocalizedString(String.valueOf(code), codeMsg));
            if (listener != null) {
                listener.onError(resultJson.toString());
            }
        } catch (Exception e) {
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("speedShieldCheck " +
                    "isHasBoxFingerprint failed "), TAG);
            if (listener != null) {
                listener.onError(resultJson.toString());
            }
        }
        return false;
    }

    /**
     * Returns {code, message} as a JSON string. The codes are 5020000 with the fingerprint when
     * the property value equals the native result exactly, 5021313 on a mismatch, 5021312 when the
     * property is empty, and 5021315 on any exception. Every outcome is also sent to
     * TraceReporter.
     */
    private static String isHasBoxFingerprint(Bundle bundle) {
        int code;
        String codeMsg;
        // 保存用于埋点的数据
        Bundle reportBundle = new Bundle(bundle);
        JSONObject resultJson = new JSONObject();
        try {
            //获取盒子侧的加密指纹和租户ID
            String boxEncryptedFingerprint = SystemPropertyUtil.getOrDefault("sys.user.fingerprint", "");
            String tenantId = SystemPropertyUtil.getOrDefault("sys.user.tenantId", "");
            reportBundle.putString("boxEncryptedFingerprint", boxEncryptedFingerprint + ", " + tenantId);
            Log.info(TAG, "speedShieldCheck isHasBoxFingerprint: boxEncryptedFingerprint = " + boxEncryptedFingerprint);
            if (!TextUtils.isEmpty(boxEncryptedFingerprint)) {
                // Runs before DeviceInfo.getDeviceId, so the id fed to the native fingerprint is
                // read after this initialisation.
                RomUtil.initDeviceId();
                //获取盒子侧的deviceId
                String boxDeviceId = DeviceInfo.getDeviceId();
                Log.info(TAG, "speedShieldCheck isHasBoxFingerprint: boxDeviceId = " + boxDeviceId);
                reportBundle.putString("deviceId", boxDeviceId);
                //jni 加密生成sdk侧的加密指纹
                String sdkEncryptedFingerprint = JniNative.genFp(tenantId, boxDeviceId);
                reportBundle.putString("sdkEncryptedFingerprint", sdkEncryptedFingerprint);
                Log.info(TAG, "speedShieldCheck isHasBoxFingerprint: sdkEncryptedFingerprint = " + sdkEncryptedFingerprint);
                if (boxEncryptedFingerprint.equals(sdkEncryptedFingerprint)) {
                    Log.info(TAG, "speedShieldCheck isHasBoxFingerprint: true");
                    code = 5020000;
                    codeMsg = sdkEncryptedFingerprint;
                } else {
                    code = 5021313;
                    codeMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_msg_find_finger_failed);
                }
            } else {
                code = 5021312;
                codeMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_msg_find_finger_failed);
            }
        } catch (Exception e) {
            Log.error(TAG, "speedShieldCheck isHasBoxFingerprint: exception "
                    + e.getMessage());
            code = 5021315;
            codeMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_msg_find_finger_failed);
        }
        try {
            resultJson.put("code", code);
            resultJson.put("message", codeMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 反馈加速盾检测结果
        TraceReporter.getInstance().report(reportBundle,
                "HasBoxFingerprint", code, codeMsg);
        Log.info(TAG, "speedShieldCheck isHasBoxFingerprint " + resultJson.toString());
        return resultJson.toString();
    }

    /**
     * 收集加速盾信息
     *
     * @param bundle 参数
     * @param msg    信息
     */
    public synchronized void collectShieldInfo(Bundle bundle, String msg) {
        // Before init completes, the bundle is copied and the message kept for onSdkInitComplete;
        // a later pre-init call overwrites both, so only the latest is replayed. After init, an
        // empty msg returns without touching the cache. The report is sent only when tenant info
        // is configured, and otherwise the message just stays cached.
        Log.info(TAG, "collectShieldInfo: Begin " + msg);
        if (ConfigHelp.isSdkInitComplete()) {
            Log.info(TAG, "collectShieldInfo cache data: " + speedShieldInfoCache);
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            // The message is cached before the request, so a failed request leaves it in place for
            // a later onSdkInitComplete to resend.
            speedShieldInfoCache = msg;
            Log.info(TAG, "collectShieldInfo exist cache fireShieldTenantInfo is  "
                    + ConfigHelp.sConfigItem.fireShieldTenantInfo);
            if (ConfigHelp.sConfigItem.fireShieldTenantInfo != null) {
                Log.info(TAG, "collectShieldInfo  to do HTTP ");
                setFireShieldTenantInfo(bundle);
                HttpApiDispatch.reqSpeedShieldCollectReport(bundle, msg, new IRequestListener() {
                    @Override
                    public void onError(String errMsg) {
                        Log.error(TAG, "collectShieldInfo http" + " onError: " + errMsg);
                    }

                    @Override
                    public void onSuccess(String msg) {
                        DispatchConcatLogHelper.logConcatStrings("collectShieldInfo" +
                                " http onSuccess: ", msg, TAG);
                        // Both caches are cleared only on success, so an error response leaves
                        // them for the next replay.
                        setShieldInfoCache(null);
                        setParamCache(null);
                    }
                });
            }
        } else {
            // The copy means later changes the caller makes to its bundle do not alter the
            // parameters replayed after init.
            speedShieldParamCache = new Bundle(bundle);
            speedShieldInfoCache = msg;
            Log.info(TAG, "collectShieldInfo save to temp cache data ");
        }
    }

    /**
     * fireShield策略校验
     */
    public void requestFireShieldStrategyCheck(Bundle bundle, String dataJson,
                                               IRequestListener httpRequestListener) {
        // Unlike requestFireShieldInitStrategy, this issues the dispatch call directly on the
        // caller's thread with no lock, and passes the caller's listener straight through.
        Log.info(TAG, "requestFireShieldStrategyCheck: Begin ");
        setFireShieldTenantInfo(bundle);
        HttpApiDispatch.reqFireShieldStrategyCheck(bundle, dataJson, httpRequestListener);
    }

    /**
     * Called with null from the collect-report success callback. Clearing this field makes
     * onSdkInitComplete skip its replay.
     */
    private String setShieldInfoCache(String info) {
        speedShieldInfoCache = info;
        return speedShieldInfoCache;
    }

    private Bundle setParamCache(Bundle bundle) {
        speedShieldParamCache = bundle;
        return speedShieldParamCache;
    }

    /**
     * Stores the array parsed from the init-strategy response, and getStrategyKeys hands out this
     * same array.
     */
    private String[] setStrategyKeys(String[] keys) {
        strategyKeys = keys;
        return strategyKeys;
    }
}
