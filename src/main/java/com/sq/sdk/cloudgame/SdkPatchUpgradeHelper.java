/*
 * Checks the server for a newer SDK hot-fix patch for this app's channel, then downloads it, rolls
 * back to the base version or ignores it, and reports each outcome as a HOTFIX trace.
 * checkSdkHotFixUpdate first calls uploadTraceLog, which reads the locally stored hot-fix log
 * file. Each JSON line in that file goes to reportInstallResult, with the lines spaced out through
 * postDelayed. Only then does it request the latest fix version, and the success callback filters
 * the answer before HotFixHandler.startUpdate is started. lastTraceTime is stamped by
 * uploadTraceLog and read by traceHotFix, so traces come at least five seconds after the last log
 * upload. The main-looper handler is created lazily by postDelayed and shared by every delayed
 * task.
 */
package com.sq.sdk.cloudgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.os.HandlerCompat;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.config.SdkInitConfig;
import com.zallevan.client.trace.TraceType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sq.api.HttpResult;
import com.sq.base.pub.JsonUtils;
import com.sq.sdk.cloudgame.bean.LastFixBean;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.sq.sdk.cloudgame.trace.TraceHelper;
import com.sq.sdkhotfix.bean.PatchTaskParam;
import com.sq.sdkhotfix.download.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk热更检测与安装结果上报，按渠道 shenghecpcapp 或 shenghecpcapp_{suffix} 更新
 */
public class SdkPatchUpgradeHelper {

    private static final String TAG = "cp-sqSdkHotfix";

    //上次轨迹上传时间
    public static long lastTraceTime = 0;
    //主线程延迟任务
    public static Handler handler;

    /**
     * Sends one HOTFIX trace, timed against lastTraceTime. If the last log upload was 2000 ms ago,
     * delay is 5000 - 2000 = 3000 ms, so the trace runs 5 s after the upload. lastTraceTime is not
     * updated here, so several calls inside the same window all land near that same point. The
     * bundle is read only when the trace runs, so later changes to it appear in the trace. The
     * code defaults to 0 when the bundle has no "code" key.
     */
    public static void traceHotFix(Bundle bundle, String msg, String userId) {
        // While lastTraceTime is still 0, time equals the current epoch millis, so the trace goes
        // out immediately.
        long time = System.currentTimeMillis() - lastTraceTime;
        if (time > 5 * 1000) {
            TraceHelper.traceLog(TraceType.HOTFIX, "PatchManager",
                    bundle.getInt("code", 0), msg, userId, bundle);
            return;
        }
        //距上次上传超过5秒的轨迹立即上报，小于5秒的延迟上报
        final int delay = (int) (5 * 1000 - time);
        postDelayed(() -> {
            TraceHelper.traceLog(TraceType.HOTFIX, "PatchManager",
                    bundle.getInt("code", 0), msg, userId, bundle);
        }, delay);
    }

    //检测sqsdk热更新
    public static void checkSdkHotFixUpdate(Context context, String subChannelSuffix, String userId, String accessToken) {
        // Any exception while building the request is only printed, and the check is then silently
        // skipped.
        try {
            // These three values record a fix version that failed before. They are used below to
            // avoid downloading that same version again.
            final boolean isHotFixError = HotFixHandler.getSpIsHotFixError();
            final String sdkHotFixErrorVersion = HotFixHandler.getSpHotFixErrorVersion();
            final int sdkHotFixErrorVersionCode = HotFixHandler.getSpHotFixErrorVersionCode();
            //轨迹上报参数
            final Bundle sdkBundle = new Bundle();
            final String sdkFixVersion = HotFixHandler.getSdkFixVersion();
            final long sdkFixVersionCode = HotFixHandler.getSdkFixVersionCode();
            final String sdkVersion = HotFixHandler.getSdkVersion();
            final long sdkVersionCode = HotFixHandler.getSdkVersionCode();
            // A suffix "abc" gives "shenghecpcapp_abc". A null or empty suffix gives plain
            // "shenghecpcapp". The server reply must match this string unless it is a global push.
            final String channel = !TextUtils.isEmpty(subChannelSuffix) ? "shenghecpcapp_" + subChannelSuffix : "shenghecpcapp";
            sdkBundle.putString("sdkFixVersion", sdkFixVersion);
            sdkBundle.putLong("sdkFixVersionCode", sdkFixVersionCode);
            sdkBundle.putString("sdkVersion", sdkVersion);
            sdkBundle.putLong("sdkVersionCode", sdkVersionCode);
            sdkBundle.putString("channel", channel);

            // A copy is passed because uploadTraceLog adds the whole log content under "traceLog".
            // Passing the copy keeps that large entry out of sdkBundle, which later traces reuse.
            uploadTraceLog(context, new Bundle(sdkBundle));

            final Bundle bundle = new Bundle();
            // accessToken and userId are sent only when non-empty, so the server never receives
            // blank credentials.
            if (!TextUtils.isEmpty(accessToken)) bundle.putString("accessToken", accessToken);
            if (!TextUtils.isEmpty(userId)) bundle.putString("userId", userId);
            bundle.putString("sdkFixVersion", sdkFixVersion);
            bundle.putLong("sdkFixVersionCode", sdkFixVersionCode);
            bundle.putString("sdkVersion", sdkVersion);
            bundle.putLong("sdkVersionCode", sdkVersionCode);
            bundle.putString("channel", channel);
            bundle.putString("hotFixVersion", HotFixHandler.getVersion());
            bundle.putString("androidApi", String.valueOf(Build.VERSION.SDK_INT));
            bundle.putString("androidVersion", Build.VERSION.RELEASE);
            bundle.putString("manufacturer", Build.MANUFACTURER);
            bundle.putString("model", Build.MODEL);
            bundle.putString("clientCode", Utils.getUniqueCode(context));

            //日志中不输出 accessToken
            Bundle logBundle = new Bundle(bundle);
            logBundle.remove("accessToken");
            Log.d(TAG, "checkSdkHotFixUpdate bundle: " + logBundle);
            CloudAppClient.requestSdkLatestFixVersion(bundle, new IRequestListener() {
                @Override
                public void onSuccess(String message) {
                    try {
                        // The raw response is stored in sdkBundle, so every later trace from this
                        // check carries what the server returned.
                        sdkBundle.putString("fixApiData", message);
                        Gson gson = JsonUtils.gson;
                        // A parameterized type is built so that Gson fills the generic data field
                        // of HttpResult as a LastFixBean.
                        Type type = TypeToken.getParameterized(HttpResult.class, LastFixBean.class).getType();
                        HttpResult<LastFixBean> bean;
                        // A malformed response is turned into a null bean, which ends the check
                        // quietly with only a debug log and no trace.
                        try {
                            bean = gson.fromJson(message, type);
                        } catch (Exception e) {
                            com.sq.base.pub.Log.e("JsonUtil", e.getMessage());
                            bean = null;
                        }
                        if (bean == null) {
                            Log.d(TAG, "checkSdkHotFixUpdate fail bean " + message);
                            return;
                        }
                        LastFixBean lastFixBean = bean.getData();
                        if (lastFixBean == null) {
                            Log.d(TAG, "checkSdkHotFixUpdate fail bean " + message);
                            return;
                        }
                        // A global push skips the channel match. Otherwise the server's channel
                        // must equal the locally built channel exactly.
                        if (lastFixBean.isGlobalPushFlag()) {
                            Log.d(TAG, "checkSdkHotFixUpdate isGlobalPushFlag = true, global update.");
                        } else if (!channel.equals(lastFixBean.getChannel())) {
                            Log.d(TAG, "checkSdkHotFixUpdate ignore, channel is diff. this:"
                                    + channel + ", server:"
                                    + lastFixBean.getChannel());
                            return;
                        }
                        // A patch applies only to the base SDK it was built for, so both the
                        // version code and the version name must match the server's.
                        if (sdkVersionCode != lastFixBean.getSdkVersionCode() || !sdkVersion.equals(lastFixBean.getSdkVersion())) {
                            Log.d(TAG, "checkSdkHotFixUpdate ignore, base sdk version is diff."
                                    + " sdkVersionCode: " + sdkVersionCode + " sdkVersion: " + sdkVersion);
                            return;
                        }
                        // The config item supplies the retry count and retry interval that are
                        // passed to each PatchTaskParam below.
                        SdkInitConfig.ConfigItem configItem = SdkInitConfig.getConfigItem();
                        //执行回滚任务
                        if (lastFixBean.isRollbackFixVersion()) {
                            // A server target code of 0 means the base APK. The patch is cleared
                            // only when a patch is present locally, that is, when the local code
                            // is non-zero.
                            if (lastFixBean.getNewSdkFixVersionCode() == 0 && sdkFixVersionCode != 0) {
                                //回到基础版本
                                HotFixHandler.clearUpdate();
                                Log.d(TAG, "checkSdkHotFixUpdate, rollback to base version apk.");
                                traceHotFix(sdkBundle, "clear patch, and rollback to base apk", userId);
                            } else if (sdkFixVersionCode == lastFixBean.getNewSdkFixVersionCode()
                                    && sdkFixVersion.equals(lastFixBean.getNewSdkFixVersion())) {
                                //当前版本, 增量版本不变
                                Log.d(TAG, "checkSdkHotFixUpdate ignore, rollbackFixVersion is true. fixVersion is same with server：" +
                                        sdkFixVersion + "  " + sdkFixVersionCode);
                            } else {
                                // If the server target equals the version recorded as failing, the
                                // download is skipped and traced with isHotFixError=true. Any
                                // other target clears the error record and goes on to install.
                                if (isHotFixError) {
                                    if (sdkHotFixErrorVersion.equals(lastFixBean.getNewSdkFixVersion()) &&
                                            sdkHotFixErrorVersionCode == lastFixBean.getNewSdkFixVersionCode()) {
                                        String msg = "checkSdkHotFixUpdate ignore, isHotFixError is true. fixVersion is same with server：" +
                                                lastFixBean.getNewSdkFixVersion() + "  " + lastFixBean.getNewSdkFixVersionCode();
                                        Log.d(TAG, msg);
                                        sdkBundle.putString("isHotFixError", "true");
                                        traceHotFix(sdkBundle, msg, userId);
                                        return;
                                    } else {
                                        //wrong fix version fixed, delete error data
                                        HotFixHandler.cleanHotFixErrorSp();
                                        Log.d(TAG, "checkSdkHotFixUpdate isHotFixError is true , error fixVersion "
                                                + sdkHotFixErrorVersion + "  " + sdkHotFixErrorVersionCode
                                                + " . fixVersion is diff with server："
                                                + lastFixBean.getNewSdkFixVersion() + "  " + lastFixBean.getNewSdkFixVersionCode());
                                    }
                                }

                                //下载并安装补丁
                                Log.d(TAG, "checkSdkHotFixUpdate start download patch, rollbackFixVersion is true");
                                // Downloads the package from the given URL, checks it against the
                                // given MD5 and retries with the configured count and interval.
                                // PatchDownloadCallback receives sdkBundle and userId for its own
                                // tracing.
                                HotFixHandler.startUpdate(context, new PatchTaskParam(lastFixBean.getPackageUrl(),
                                        lastFixBean.getPackageMd5(), configItem.httpApiHotFixFailRetryMaxCount,
                                        configItem.httpApiHotFixFailRetryInterval), new PatchDownloadCallback(sdkBundle, userId));
                            }
                        } else {
                            //服务端版本号更高才下载
                            if (sdkFixVersionCode < lastFixBean.getNewSdkFixVersionCode()) {
                                // The same failed-version guard as in the rollback branch: a
                                // version that failed before is not fetched again until the server
                                // offers a different one.
                                if (isHotFixError) {
                                    if (sdkHotFixErrorVersion.equals(lastFixBean.getNewSdkFixVersion()) &&
                                            sdkHotFixErrorVersionCode == lastFixBean.getNewSdkFixVersionCode()) {
                                        String msg = "checkSdkHotFixUpdate ignore, isHotFixError is true. fixVersion is same with server：" +
                                                lastFixBean.getNewSdkFixVersion() + "  " + lastFixBean.getNewSdkFixVersionCode();
                                        Log.d(TAG, msg);
                                        sdkBundle.putString("isHotFixError", "true");
                                        traceHotFix(sdkBundle, msg, userId);
                                        return;
                                    } else {
                                        //wrong fix version fixed, delete error data
                                        HotFixHandler.cleanHotFixErrorSp();
                                        Log.d(TAG, "checkSdkHotFixUpdate isHotFixError is true , error fixVersion "
                                                + sdkHotFixErrorVersion + "  " + sdkHotFixErrorVersionCode
                                                + " . fixVersion is diff with server："
                                                + lastFixBean.getNewSdkFixVersion() + "  " + lastFixBean.getNewSdkFixVersionCode());
                                    }
                                }

                                //下载并安装补丁
                                Log.d(TAG, "checkSdkHotFixUpdate start download patch, rollbackFixVersion is false");
                                HotFixHandler.startUpdate(context, new PatchTaskParam(lastFixBean.getPackageUrl(),
                                        lastFixBean.getPackageMd5(), configItem.httpApiHotFixFailRetryMaxCount,
                                        configItem.httpApiHotFixFailRetryInterval), new PatchDownloadCallback(sdkBundle, userId));
                            } else {
                                Log.d(TAG, "checkSdkHotFixUpdate ignore, sdkFixVersionCode >= server newSdkFixVersionCode. this:"
                                        + sdkFixVersionCode + ", server:"
                                        + lastFixBean.getNewSdkFixVersionCode());
                            }
                        }
                    } catch (Exception e) {
                        // Failures inside the callback, such as a null field on the bean, are only
                        // printed, and no trace is sent.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "get sdk fix version onError " + error);
                    // The error text goes into the bundle's "result" and also becomes the trace
                    // message.
                    sdkBundle.putString("result", "server api error: " + error);
                    String msg = "server api error: " + error;
                    traceHotFix(sdkBundle, msg, userId);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the stored hot-fix log at <filesDir>/libUnionCloud/hotFixTraceLog.log. Each line
     * shaped like a JSON object goes to reportInstallResult, and the line at index i is scheduled
     * i * 3000 ms later. For example, index 2 runs after 6000 ms and index 0 runs at once. Lines
     * that are skipped still count toward the index, so they widen the gaps. One trace then
     * carries the full content, with message, userId and code taken from the last JSON line. After
     * that the file is deleted and lastTraceTime is stamped.
     */
    public static void uploadTraceLog(Context context, Bundle sdkBundle) {
        File sdkDirectory = new File(context.getFilesDir().getAbsolutePath() + "/" + "libUnionCloud");
        if (!sdkDirectory.exists()) {
            sdkDirectory.mkdirs();
        }
        File file = new File(sdkDirectory, "hotFixTraceLog.log");
        String userId, msg = "";
        int code = 0;
        try {
            // A missing file returns before deletion and before lastTraceTime is stamped, so
            // traceHotFix then sends its traces immediately.
            if (!file.exists()) {
                Log.d(TAG, "uploadInitFileTempTraceLog file not exist");
                return;
            }
            // The whole file is read into memory in 8192-byte chunks.
            InputStream inputStream = new FileInputStream(file);
            String content = null;
            byte[] bytes = null;
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                inputStream.close();
                bytes = outputStream.toByteArray();
            } catch (IOException e) {
                // A read error leaves content null, which the empty check below treats like an
                // empty file.
                bytes = null;
            }
            // Decodes the bytes with the platform default charset.
            if (bytes != null) content = new String(bytes);
            // An empty file also returns early, so it is neither deleted nor does it update
            // lastTraceTime.
            if (TextUtils.isEmpty(content)) {
                Log.d(TAG, "uploadInitFileTempTraceLog file is empty");
                return;
            }
            // Splitting on "\n" leaves any "\r" at line ends, and trim() removes it before the
            // brace checks.
            String[] split = content.split("\n");
            // Content made only of newlines splits into zero elements, because trailing empty
            // strings are dropped, and takes the else branch.
            if (split.length > 0) {
                String lastReportJson = "{}";
                for (int index = 0; index < split.length; index++) {
                    String line = split[index];
                    if (!TextUtils.isEmpty(line)) {
                        String trimLine = line.trim();
                        // Only the brace shape is checked here; whether the line is valid JSON is
                        // tested later inside reportInstallResult.
                        if (trimLine.startsWith("{") && trimLine.endsWith("}")) {
                            lastReportJson = trimLine;
                            if (index > 0) {
                                // The delay uses the line's position in the file, not a count of
                                // JSON lines, so reports stay 3 s apart in file order.
                                long delay = index * 3000L;
                                postDelayed(() -> {
                                    //上报安装结果
                                    reportInstallResult(context, trimLine);
                                }, delay);
                            } else {
                                //上报安装结果
                                reportInstallResult(context, trimLine);
                            }
                        }
                    }
                }
                // If no line looked like JSON, "{}" is parsed, which gives an empty message, an
                // empty userId and code 0.
                try {
                    JSONObject reportJson = new JSONObject(lastReportJson);
                    msg = reportJson.optString("message");
                    userId = reportJson.optString("userId");
                    code = reportJson.optInt("code", 0);
                } catch (JSONException e) {
                    // When the last JSON-shaped line fails to parse, msg stays "" and code stays
                    // 0.
                    userId = "";
                }
            } else {
                userId = "";
            }
            // The full raw file content travels with the trace under "traceLog".
            sdkBundle.putString("traceLog", content);
            TraceHelper.traceLog(TraceType.HOTFIX, "SdkApi",
                    code, msg, userId, sdkBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The file is deleted whether the upload succeeded or threw. The lines already scheduled
        // keep their own copy of the text, so they still run.
        if (file.isDirectory()) {
            FileUtil.deleteDirectory(file);
        } else {
            FileUtil.deleteFile(file);
        }
        // This stamp is what traceHotFix measures its five-second gap from.
        lastTraceTime = System.currentTimeMillis();
    }

    //上报安装结果
    public static void reportInstallResult(Context context, String lastReport) {
        // Reports one install result taken from a log line's "reportSdkInstallResult" object.
        // Empty input, a missing or empty object, or a recordId already marked as reported all
        // return without a request. A missing recordId reads as "".
        if (TextUtils.isEmpty(lastReport)) return;
        try {
            JSONObject reportResult = new JSONObject(lastReport).optJSONObject("reportSdkInstallResult");
            if (reportResult == null || reportResult.length() == 0) return;
            final String recordId = reportResult.optString("recordId");
            if (SpConst.isRecordReported(context, recordId)) return;

            Bundle reportBundle = new Bundle();
            // Copies each field into the Bundle according to its runtime type. org.json yields
            // Integer, Long or Double for numbers. Values of none of the listed types that are
            // also not Serializable are left out of the report.
            Iterator<String> keys = reportResult.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = reportResult.opt(key);
                if (value instanceof Long) {
                    reportBundle.putLong(key, (Long) value);
                } else if (value instanceof Integer) {
                    reportBundle.putInt(key, (Integer) value);
                } else if (value instanceof String) {
                    reportBundle.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    reportBundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Double) {
                    reportBundle.putDouble(key, (Double) value);
                } else if (value instanceof Serializable) {
                    reportBundle.putSerializable(key, (Serializable) value);
                }
            }
            // The recordId is saved only after the server accepts the report. Failures leave it
            // unsaved.
            CloudAppClient.requestReportSdkInstallFixResult(reportBundle, new IRequestListener() {
                @Override
                public void onError(String message) {
                    Log.e(TAG, "reportSdkInstallResult onError：" + message);
                }

                @Override
                public void onSuccess(String message) {
                    try {
                        SharedPreferences preferences = SpConst.getSharedPreferences(context);
                        // A new HashSet is built because the set returned by getStringSet must not
                        // be modified in place.
                        Set<String> values = preferences.getStringSet("sq_sdk_install_fix_report_records", null);
                        Set<String> stringSet = values == null ? new HashSet<>() : new HashSet<>(values);
                        stringSet.add(recordId);
                        // apply() writes asynchronously. The in-memory preferences show the new id
                        // right away.
                        preferences.edit().putStringSet("sq_sdk_install_fix_report_records", stringSet).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "reportSdkInstallResult：" + reportResult);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates one shared main-looper handler and posts to it, so every delayed report and
     * trace runs on the main thread. createAsync posts asynchronous messages; if it throws, a
     * plain Handler on the same looper is used instead. A null runnable is ignored.
     */
    public static void postDelayed(Runnable runnable, long delay) {
        if (runnable != null) {
            if (handler == null) {
                try {
                    handler = HandlerCompat.createAsync(Looper.getMainLooper());
                } catch (Exception e) {
                    e.printStackTrace();
                    handler = new Handler(Looper.getMainLooper());
                }
            }
            handler.postDelayed(runnable, delay);
        }
    }

}
