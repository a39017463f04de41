/*
 * Sends each HTTP API call of the client to one of two backends, chosen at call time by the static
 * CloudAppClientInternal.Config.IS_CPC_API flag. When the flag is true, the request goes to a
 * CpcApiManager server (Cpc, OpenApi, Shield or SpeedShield); when it is false, it goes to
 * RequestManager, and some methods do nothing on one side. Some methods hand their work to
 * TaskExecutor and report through an IRequestListener as onSuccess(body text) or onError(message
 * text). Others call a server with a null callback, use its String result directly, and rethrow
 * failures unchecked through sneakyThrow. Shared state is the static user onboard flag, set by
 * setUseHttpApi and cleared by reset, and RequestManager's shared bundle, which reqTelriBexRoot,
 * reqPollingGetCaptureScreenshotUrl and reqReboot read and which reqReboot also writes.
 */
package com.zallevan.client.api.dispatch;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.BooleanConcatLogHelper;
import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.ExceptionErrorLogHelper;
import com.zallevan.client.api.ExceptionInfoLogHelper;
import com.zallevan.client.api.ExceptionMessageHelper;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.exception.ForceCloseException;
import com.zallevan.client.launch.adapter.AliWyCloudAdapter;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.RebootHelper;
import com.zallevan.client.player.ScreenshotChannel;
import com.zallevan.client.player.SdkInitConfigHelper;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.request.cpc.CpcApiManager;
import com.zallevan.client.request.cpc.HttpDomainHelper;
import com.zallevan.client.request.cpc.ResponseChecker;
import com.zallevan.client.request.cpc.UserPhoneIpHelper;
import com.zallevan.client.request.cpc.openapi.OpenApiResponseParser;
import com.zallevan.client.trace.TraceReporter;
import com.zallevan.client.utils.JsonUtils;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppContext;
import com.cylara.utils.DeviceInfo;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;
import com.sq.api.core.HttpResponse;
import com.sq.api.core.callbak.ResponseCallback;
import com.galravex.telribex.R;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * 按 CPC / SQC 分发 http api 请求
 */
public final class HttpApiDispatch {

    private static final String TAG = "HttpApiDispatch";

    /**
     * A plain static field with no volatile and no locking. setUseHttpApi and reset write it;
     * isUserOnboardHttpApi, renewalClientToken and reqSdkInitConfig read it, and the last two skip
     * their work while it is true.
     */
    private static boolean mIsUserOnboardHttpApi = false;

    /**
     * Builds the JSON text that several methods pass to IRequestListener.onError, always with the
     * two keys "code" and "message". A code or message carried by the exception is preferred when
     * it is non-zero or non-empty; otherwise the supplied code and localized message are used. For
     * example, an IOException with code 5021321 and message m gives {"code":5021321,"message":m}.
     */
    private static String createCallbackErrMessage(Exception e, int code, String message) {

        JSONObject rsp = new JSONObject();
        try {
            // AcsPlayerException exposes its code through getCode. A code of 0 counts as "none"
            // and falls back to the supplied code, so the exception's own code cannot be 0 in the
            // output.
            if (e instanceof AcsPlayerException) {
                rsp.put("code", ((AcsPlayerException) e).getCode() != 0 ? ((AcsPlayerException) e).getCode()
                        : code
                );
                rsp.put("message", !TextUtils.isEmpty(((AcsPlayerException) e).getMessage()) ? ((AcsPlayerException) e).getMessage() : message);
            } else if (e instanceof ForceCloseException) {
                // ForceCloseException uses getErrCode rather than getCode, but it follows the same
                // fallback rules: a code of 0 or an empty message is replaced by the caller's
                // values.
                rsp.put("code", ((ForceCloseException) e).getErrCode() != 0 ? ((ForceCloseException) e).getErrCode()
                        : code
                );
                rsp.put("message", !TextUtils.isEmpty(((ForceCloseException) e).getMessage()) ? ((ForceCloseException) e).getMessage() : message);
            } else {
                // Any other exception type, including null, contributes nothing, so the result
                // depends only on the code and message passed in.
                rsp.put("code", code);
                rsp.put("message", message);
            }
        } catch (Exception exception) {
            // A failing put is only printed. Whatever keys were already added are still returned,
            // so the caller always gets JSON text, possibly with fewer keys.
            exception.printStackTrace();
        }

        // Never null. An object with no keys still serialises to "{}".
        return rsp.toString();
    }

    /**
     * 是否使用 user onboard 相关的 http api
     */
    public static boolean isUserOnboardHttpApi() {
        return mIsUserOnboardHttpApi;
    }

    /**
     * 更新 client token
     */
    public static void renewalClientToken(final Bundle bundle) {
        // 是否使用 user onboard
        if (mIsUserOnboardHttpApi) {
            // While the user onboard API is in use, no renewal request is queued on either
            // backend, and no callback or log line is produced.
            return;
        }

        // The renewal runs inside TaskExecutor.execute. There is no listener, so the caller learns
        // nothing about the outcome apart from the log.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (CloudAppClientInternal.Config.IS_CPC_API) {
                    Log.info(TAG, "pending  to renewalClientToken ");
                    try {
                        // The CPC renewal gets the caller's bundle as it is, without copying it,
                        // and answers through the callback below.
                        CpcApiManager.getInstance().getCpcServer().renewalClientToken(bundle, new ResponseCallback() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                // Only a status of 200 is acted on. The body is read and thrown
                                // away, and a null response or any other status is ignored without
                                // logging.
                                if (response != null && response.getStatusCode() == 200) {
                                    response.getBodyByteString();
                                    Log.info(TAG, "renewalClientToken success");
                                }
                            }
                        });
                    } catch (Exception e) {
                        // An exception raised while issuing the CPC request is only printed, and
                        // it does not reach the TaskExecutor task's caller.
                        e.printStackTrace();
                    }
                } else {
                    // The SQC renewal takes only the application context, so the bundle passed to
                    // this method is not used on that path.
                    RequestManager.getInstance().renewalToken(AppContext.getContext());
                }
            }
        });
    }

    /**
     * 截图请求
     */
    public static void reqCaptureScreenshot(Bundle args, IRequestListener listener) {
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            Log.info(TAG, " pending todo reqCaptureScreenshot ");
        } else {
            // On SQC, args and listener go to RequestManager unchanged, and the result reaches the
            // caller only through that listener.
            RequestManager.requestCaptureScreenshot(args, listener);
        }
    }

    /**
     * 检查手机当前的状态
     *
     * @return 云类型与当前不一致时返回 true
     */
    public static boolean reqCheckPhoneInfo(Bundle bundle) {
        // Stays false unless the CPC response has code "1" and the mapped cloud type differs from
        // the bundle's "cloud_type". The value is returned synchronously, because this method
        // makes a blocking call on the caller's thread.
        boolean onChange = false;
        try {
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                // Removes the previous guajiMode values from the caller's bundle before the
                // request. They are copied into params below, so they are not sent, and they are
                // only put back if the response succeeds.
                if (bundle.containsKey("guajiModeStatus")) {
                    bundle.remove("guajiModeStatus");
                }
                if (bundle.containsKey("guajiModePkgName")) {
                    bundle.remove("guajiModePkgName");
                }
                int guajiModeStatus = -1;
                // Reads the current cloud type before the response can change anything. A missing
                // key gives null, which never equals the mapped type, so a successful response
                // then always reports a change.
                String originCloudType = bundle.getString("cloud_type");
                String cloudType = originCloudType;

                // The request gets a copy. The caller's bundle is changed only by the explicit
                // puts below.
                Bundle params = new Bundle();
                params.putAll(bundle);
                // With a null callback, the CPC server returns the response body as a String. An
                // empty or null body skips all parsing and the method returns false.
                String jsonStr = CpcApiManager.getInstance().getCpcServer().requestPhoneInfo(params, null);
                if (!TextUtils.isEmpty(jsonStr)) {
                    JSONObject rspObj;

                    rspObj = new JSONObject(jsonStr);
                    // optString turns both a numeric 1 and a string "1" into "1". That is why the
                    // comparison is done on the string form.
                    String code = rspObj.optString("code");
                    if ("1".equals(code)) {
                        // If "data" is absent, jsonData is null and the reads below throw. The
                        // outer catch then rethrows that exception to the caller.
                        JSONObject jsonData = rspObj.optJSONObject("data");
                        // optInt gives 0 when the key is missing. So with a successful response, a
                        // missing guajiModeStatus is stored as 0, not as the initial -1.
                        guajiModeStatus = jsonData.optInt("guajiModeStatus");

                        int startFlowBizType = jsonData.optInt("startFlowBizType");
                        String startFlowPkg = jsonData.optString("startFlowPkg");

                        jsonData.optInt("startFlowType");

                        int shareStatus = jsonData.optInt("shareStatus");

                        // Each of these four keys is written only when the response contains it,
                        // so a value already in the caller's bundle survives when the server omits
                        // that key.
                        try {
                            if (jsonData.has("deviceId")) {
                                bundle.putString("deviceId", jsonData.optString("deviceId"));
                            }
                            if (jsonData.has("instanceId")) {
                                bundle.putString("instanceId", jsonData.optString("instanceId"));
                            }
                            if (jsonData.has("bindStatus")) {
                                bundle.putInt("bindStatus", jsonData.optInt("bindStatus"));
                            }
                            if (jsonData.has("supplierType")) {
                                bundle.putInt("supplierType", jsonData.optInt("supplierType"));
                            }
                        } catch (Exception e) {
                            // A failure while copying these fields is only logged. The guajiMode,
                            // shareStatus and cloud type checks below still run.
                            ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("reqCheckPhoneInfo, jsonData.has(deviceId) error:"), TAG);
                        }
                        // These three keys are written for every successful response. A missing
                        // startFlowPkg is stored as "", because optString defaults to an empty
                        // string.
                        bundle.putInt("guajiModeStatus", guajiModeStatus);
                        bundle.putString("guajiModePkgName", startFlowPkg);
                        bundle.putInt("shareStatus", shareStatus);
                        Log.info(TAG, "DemoFlow phone/info result:" + jsonData.toString());

                        // startFlowBizType 1 maps to "cloudapp", 2 to "cloudgame", and any other
                        // value to "telribex". Example: cloud_type "telribex" with
                        // startFlowBizType 2 makes the method return true.
                        String onCheckCloudType = "telribex";
                        if (startFlowBizType == 1) {
                            onCheckCloudType = "cloudapp";
                        } else if (startFlowBizType == 2) {
                            onCheckCloudType = "cloudgame";
                        }
                        // 云类型与当前不一致时需要切换
                        if (!onCheckCloudType.equals(cloudType)) {
                            onChange = true;
                        }
                    }
                }
            } else {
                // On SQC nothing is sent and the bundle is not touched, not even the guajiMode
                // removal, and the method returns false.
                Log.info(TAG, "checkPhoneInfo Not support in SQC");
            }
        } catch (Exception e) {
            // Rethrows JSONException and any other checked exception without wrapping it, so
            // callers receive the original exception type even though this method declares no
            // throws.
            throw sneakyThrow(e);
        }
        // Returns false for an empty response, for a code other than "1", or when the mapped type
        // equals "cloud_type".
        return onChange;
    }

    /**
     * 云手机 root 请求，申请 root 或关闭 root
     */
    public static void reqTelriBexRoot(final Bundle bundle, final IRequestListener listener) {

        // The whole root request runs inside TaskExecutor.execute. The result reaches the caller
        // only through the listener and the trace report.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try block with a default of 0, so the catch block can still
                // pick a message when reading the bundle fails.
                int status = 0;
                try {
                    // Bundle.getInt returns 0 for a missing key. Any value other than 1, including
                    // a missing one, is treated as a request to close root.
                    status = bundle.getInt("status");
                    String responseStr;
                    if (CloudAppClientInternal.Config.IS_CPC_API) {
                        // The CPC request needs a boolean and the device id from the shared
                        // RequestManager bundle. Both are written into the caller's bundle, overwriting
                        // any "deviceId" it held.
                        bundle.putBoolean("isRoot", status == 1);
                        bundle.putString("deviceId", RequestManager.getInstance().getBundle().getString("deviceId"));
                        // A blocking CPC call with a null callback. Its String result is the
                        // response body, checked for emptiness below.
                        responseStr = CpcApiManager.getInstance().getCpcServer().requestRoot(bundle, null);
                    } else {
                        // The SQC root call takes the context and the numeric status, not the
                        // bundle.
                        responseStr = RequestManager.getInstance().root(AppContext.getContext(), status);
                    }
                    // The emptiness check only runs when there is a listener. An empty response is
                    // turned into a ForceCloseException so that it shares the error path,
                    // including the trace. Without a listener, an empty response is neither
                    // reported nor traced.
                    if (listener != null) {
                        if (TextUtils.isEmpty(responseStr)) {
                            throw new ForceCloseException("");
                        }
                        listener.onSuccess(responseStr);
                    }
                } catch (Exception e) {
                    ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("reqTelriBexRoot error "), TAG);
                    if (null != listener) {
                        // Chooses the message by the requested action. For example, status 1 gives
                        // the "root failed" text, and status 0 or 2 gives the "close root failed"
                        // text.
                        int msg_id = status == 1 ? R.string.streamsdk_dialog_msg_api_root_failed : R.string.streamsdk_dialog_msg_api_close_root_failed;
                        String message = AppContext.getContext().getString(msg_id);
                        // Looks up a localized string keyed by the text "5021309", passing the
                        // resource text along with it.
                        message = Utils.getLocalizedString(String.valueOf(5021309), message);
                        // The listener receives JSON from createCallbackErrMessage, so a non-zero
                        // code on the exception replaces 5021309.
                        listener.onError(createCallbackErrMessage(e, 5021309, message));
                    }
                    // error 流程跟踪
                    TraceReporter.getInstance().trace(bundle, "root", 5021309L,
                            e.getMessage());
                }
            }
        });
    }

    /**
     * 云分享相关请求
     *
     * @param args     http 请求参数
     * @param listener 回调
     */
    public static void reqCloudShareApi(CloudShareApiType type, final Bundle args, final IRequestListener listener) {

        // Cloud share requests are not handed to TaskExecutor here. The CPC request is issued on
        // the caller's thread and answered through the callback.
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            Log.info(TAG, "pending  to reqCloudShareApi ");
            try {
                // The share type and args are passed through unchanged, and the callback forwards
                // the raw body.
                CpcApiManager.getInstance().getCpcServer().requestCloudShare(type, args, new ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {

                        // A null response gives the localized connect-failed text as the error,
                        // not JSON.
                        if (null == response) {
                            if (listener != null) {
                                listener.onError(AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                            }
                            return;
                        }
                        // For a status other than 200, the code and the text are joined without a
                        // separator. For example, status 500 with an error whose toString is
                        // "timeout" gives "500timeout".
                        if (response.getStatusCode() != 200) {
                            int errorCode = response.getStatusCode();
                            String errorMsg = (response.getError() != null) ? response.getError().toString()
                                    : AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);

                            if (listener != null) {
                                listener.onError(errorCode + errorMsg);
                            }
                            return;
                        }

                        // On a status of 200, the body text is passed to the listener as it is,
                        // without parsing or checking a "code" field.
                        String responseStr = response.getBodyByteString();
                        if (listener != null) {
                            listener.onSuccess(responseStr);
                        }
                    }
                });
            } catch (Exception e) {
                // An exception raised while issuing the request is only logged, and the listener
                // is not called.
                ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("reqCloudShareApi error "), TAG);
            }
        } else {
            // The SQC path gives the type, args and listener to RequestManager, which reports
            // through the same listener.
            RequestManager.requestCloudShare(type, args, listener);
        }


    }

    /**
     * 激活任务请求
     */
    public static void reqDeviceDistribute(final Bundle args, final IRequestListener listener) {
        // The CPC call is made on the caller's thread through the OpenApi server. Results come
        // back through the callback below.
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            try {
                // A null response gives onError(""). A status of 200 gives the raw body. Any other
                // status gives "status : error", for example "404 : " when the response carries no
                // error object.
                CpcApiManager.getInstance().getOpenApiServer().deviceDistribute(args, new ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        String responseStr = "";
                        int statusCode = -1;
                        if (null == response) {
                            if (null != listener) {
                                listener.onError("");
                            }

                            return;
                        }

                        statusCode = response.getStatusCode();
                        if (statusCode == 200) {
                            responseStr = response.getBodyByteString();
                            if (null != listener) {
                                listener.onSuccess(responseStr);
                            }
                        } else {
                            String errorMsg = (response.getError() != null) ? response.getError().toString() : "";
                            if (null != listener) {
                                listener.onError(statusCode + " : " + errorMsg);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // An exception raised while issuing the request is only printed, and the listener
                // is not called.
                e.printStackTrace();
            }
        } else {
            // The SQC path hands args and listener directly to RequestManager.
            RequestManager.requestDeviceDistribute(args, listener);
        }

    }

    /**
     * 冻结设备任务请求
     */
    public static void reqDeviceFreeze(final Bundle args, final IRequestListener listener) {
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            Log.info(TAG, " pending todo requestDeviceFreeze ");
        } else {
            RequestManager.requestDeviceFreeze(args, listener);
        }
    }

    /**
     * 任务设备查询请求
     */
    public static void reqDeviceList(final Bundle args, final IRequestListener listener) {
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            try {
                // This follows the same pattern as reqDeviceDistribute, but goes through
                // getDeviceList. The callback produces "" for a null response and "status : error"
                // for a status other than 200.
                CpcApiManager.getInstance().getOpenApiServer().getDeviceList(args, new ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        String responseStr = "";
                        int statusCode = -1;
                        if (null == response) {
                            if (null != listener) {
                                listener.onError("");
                            }

                            return;
                        }

                        statusCode = response.getStatusCode();
                        if (statusCode == 200) {
                            responseStr = response.getBodyByteString();
                            if (null != listener) {
                                listener.onSuccess(responseStr);
                            }
                        } else {
                            // A missing error object leaves an empty text after the separator. For
                            // example, status 503 gives "503 : ".
                            String errorMsg = (response.getError() != null) ? response.getError().toString() : "";
                            if (null != listener) {
                                listener.onError(statusCode + " : " + errorMsg);
                            }
                        }

                    }
                });
            } catch (Exception e) {
                // Failures before the callback is registered are only printed, and the listener
                // hears nothing.
                e.printStackTrace();
            }
        } else {
            // The SQC path goes directly to RequestManager with the same listener.
            RequestManager.requestDeviceList(args, listener);
        }
    }

    /**
     * 回收设备任务请求
     */
    public static void reqDeviceRecycle(Bundle args, final IRequestListener listener) {
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            Log.info(TAG, " pending todo reqDeviceRecycle ");
            try {
                // The CPC recycle request goes to the OpenApi server on the caller's thread. Its
                // callback uses the same null, 200 and other-status rules as reqDeviceDistribute.
                CpcApiManager.getInstance().getOpenApiServer().deviceRecycle(args, new ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        String responseStr = "";
                        int statusCode = -1;
                        if (null == response) {
                            if (null != listener) {
                                listener.onError("");
                            }

                            return;
                        }
                        statusCode = response.getStatusCode();
                        if (statusCode == 200) {
                            responseStr = response.getBodyByteString();
                            if (null != listener) {
                                listener.onSuccess(responseStr);
                            }

                        } else {
                            // For a status other than 200, the listener gets the status and error
                            // text joined by " : ". A missing error object gives an empty text.
                            String errorMsg = (response.getError() != null) ? response.getError().toString() : "";
                            if (null != listener) {
                                listener.onError(statusCode + " : " + errorMsg);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // An exception raised while issuing the request is only printed, and the listener
                // is not called.
                e.printStackTrace();
            }
        } else {
            // The SQC path goes directly to RequestManager with the same listener.
            RequestManager.requestDeviceRecycle(args, listener);
        }
    }

    /**
     * 设备续约任务请求
     */
    public static void reqDeviceRenewal(final Bundle args, final IRequestListener listener) {

        if (CloudAppClientInternal.Config.IS_CPC_API) {
            Log.info(TAG, "pending  to reqDeviceRenewal ");
        } else {
            // On SQC, the renewal request and its listener go directly to RequestManager.
            RequestManager.requestDeviceRenewal(args, listener);
        }
    }

    /**
     * 下载国际化多语言配置文件
     *
     * @param language 区域
     * @param lan      语言
     */
    public static String reqDownloadI18LanguageConfig(String language, String lan, final Bundle args) {

        // Returns the downloaded config text synchronously, from whichever backend is active.
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            Log.info(TAG, " CPC to reqDownloadI18LanguageConfig ");

            // The CPC server receives language and lan exactly as passed. The "default"
            // substitution below applies only to SQC.
            return CpcApiManager.getInstance().getCpcServer().downloadI18nConfig(language, lan, args);
        } else {
            // An empty or null region is replaced by "default" before it is inserted into the path
            // template.
            if (TextUtils.isEmpty(language)) {
                language = "default";
            }

            // The resource string is used as a String.format template, with the region as its only
            // argument.
            String request_path = String.format(AppContext.getContext().getString(R.string.config_i18n_cn), language);
            // Only lan equal to "en" selects the English template. Any other value, including
            // null, keeps the Chinese one. For example, language "" and lan "en" give the English
            // template formatted with "default".
            if ("en".equals(lan)) {
                request_path = String.format(AppContext.getContext().getString(R.string.config_i18n_en), language);
            }

            Log.info(TAG, "SQC reqDownloadI18LanguageConfig request_path == " + request_path);

            // RequestManager downloads from the path built above and returns the result as this
            // method's return value.
            return RequestManager.getInstance().downloadDefaultI18Config(AppContext.getContext(), request_path);
        }
    }


    /**
     * 发防作弊策略初始化请求
     *
     * @param args     请求参数
     * @param listener 回调请求监听
     */
    public static void reqFireShieldInitStrategy(final Bundle args, final IRequestListener listener) {

        try {
            Log.info(TAG, "reqFireShieldInitStrategy start ");
            // Shield requests do not check IS_CPC_API, so they always go through CpcApiManager.
            // The six values come from args, and any missing key is passed on as null.
            String aid = args.getString("aid");
            String ak = args.getString("ak");
            String userToken = args.getString("userToken");
            String memberId = args.getString("memberId");
            String httpDomainName = args.getString("httpDomainName");
            String signKey = args.getString("signKey");

            // The request gets a copy of args, built before the server is obtained.
            Bundle params = new Bundle();
            params.putAll(args);
            // The Shield server is obtained from the six credential values, and the strategy
            // request answers through the callback.
            CpcApiManager.getInstance().getShieldServer(aid, ak, userToken, memberId, httpDomainName, signKey)
                    .initFireShieldStrategy(params, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {

                    try {
                        // Anything that ResponseChecker.check throws goes to the catch below, and
                        // its message becomes the listener's error text.
                        ResponseChecker.check(response);
                        String responseResult = response.getBodyByteString();

                        JSONObject rspObject = new JSONObject(responseResult);
                        // optString turns a JSON object or number under "data" into its text form.
                        // A missing or null "data" gives "", which goes to the error branch.
                        String result = rspObject.optString("data");
                        Log.info(TAG, "reqFireShieldInitStrategy result " + result);
                        // Only the "data" text is passed on, not the full response, so the
                        // listener never sees the response code.
                        if (!TextUtils.isEmpty(result)) {
                            if (null != listener) {
                                listener.onSuccess(result);
                            }
                        } else {
                            if (null != listener) {
                                listener.onError("reqFireShieldInitStrategy response failed ");
                            }
                        }
                    } catch (Exception e) {
                        // Failures inside the callback, including JSON parsing errors, reach the
                        // listener as the bare exception message, which may be null.
                        ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("requestGetInitStrategyConfig result failed"), TAG);
                        if (null != listener) {
                            listener.onError(e.getMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // This outer catch covers failures before the callback is registered, such as reading
            // args or obtaining the server. They get a fixed error text.
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("reqFireShieldInitStrategy result failed"), TAG);
            if (null != listener) {
                listener.onError("reqFireShieldInitStrategy response failed ");
            }
        }

    }

    /**
     * 发起防作弊策略检测
     *
     * @param args              请求参数
     * @param checkStrategyData 策略检测数据
     * @param listener          回调请求监听
     */
    public static void reqFireShieldStrategyCheck(final Bundle args, String checkStrategyData, final IRequestListener listener) {
        try {
            Log.info(TAG, "reqFireShieldStrategyCheck start, strategyValue : " + checkStrategyData);
            String aid = args.getString("aid");
            String ak = args.getString("ak");
            String userToken = args.getString("userToken");
            String memberId = args.getString("memberId");
            String httpDomainName = args.getString("httpDomainName");
            String signKey = args.getString("signKey");
            String requestParam = checkStrategyData;
            // A trace is sent before the request with the path "/fireShield/v1/check/realDevice"
            // and the code text "5021328". Each outcome below sends another trace with the same
            // path and code.
            TraceReporter.getInstance().trace(args, "/fireShield/v1/check/realDevice", Integer.toString(5021328), "start :  " +
                    requestParam);

            Bundle params = new Bundle();
            params.putAll(args);
            CpcApiManager.getInstance().getShieldServer(aid, ak, userToken, memberId, httpDomainName, signKey)
                    .checkFireShieldStrategy(params, requestParam, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {

                    try {
                        // Anything ResponseChecker.check throws is handled in the catch below,
                        // where it is logged, reported and traced.
                        ResponseChecker.check(response);

                        String responseResult = response.getBodyByteString();
                        JSONObject jsonData = new JSONObject(responseResult);
                        JSONObject rspObj = jsonData.optJSONObject("data");
                        if (null != rspObj) {
                            // optBoolean defaults to false, so a "data" object without "result"
                            // reports "false" to the listener rather than an error.
                            boolean isForbid = rspObj.optBoolean("result", false);
                            Log.info(TAG, "reqFireShieldStrategyCheck result  \u3010 isForbid \u3011" + isForbid);
                            if (null != listener) {
                                // The listener receives the text "true" or "false", not the
                                // response body.
                                listener.onSuccess(String.valueOf(isForbid));
                            }
                            TraceReporter.getInstance().trace(args, "/fireShield/v1/check/realDevice", Integer.toString(5021328), "result " +
                                    isForbid);
                        } else {
                            if (null != listener) {
                                // A body with no "data" object is an error for the listener, while
                                // the trace records it as isForbid false.
                                listener.onError("reqFireShieldStrategyCheck data is null ");
                            }

                            TraceReporter.getInstance().trace(args, "/fireShield/v1/check/realDevice", Integer.toString(5021328), "data is null, isForbid is false ");
                        }
                    } catch (Exception e) {
                        ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("reqFireShieldStrategyCheck result failed"), TAG);
                        if (null != listener) {
                            listener.onError(e.getMessage());
                        }
                        // The trace records the exception through ExceptionMessageHelper with the
                        // prefix "error ". The outer catch below uses "err " instead.
                        TraceReporter.getInstance().trace(args, "/fireShield/v1/check/realDevice", Integer.toString(5021328), ExceptionMessageHelper.appendExceptionMessage(e, new StringBuilder("error ")));
                    }
                }
            });
        } catch (Exception e) {
            // This covers failures before the callback is registered. The listener gets a fixed
            // text and the trace gets the exception.
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("reqFireShieldStrategyCheck result failed"), TAG);
            if (null != listener) {
                listener.onError("reqFireShieldStrategyCheck response failed ");
            }
            TraceReporter.getInstance().trace(args, "/fireShield/v1/check/realDevice", Integer.toString(5021328), ExceptionMessageHelper.appendExceptionMessage(e, new StringBuilder("err ")));
        }
    }

    /**
     * 获取阿里云网关 ticket 并进行设置
     *
     * @param args 请求参数
     * @return 始终返回 false
     */
    public static boolean reqGetAliCloudGatewayTicket(final Bundle args) {
        try {
            // A synchronous CPC-only request. IS_CPC_API is not checked, and failures reach the
            // caller as unchecked rethrows.
            Log.info(TAG, "reqGetAliCloudGatewayTicket start " + args);
            args.getString("cloud_type");

            Bundle params = new Bundle();
            params.putAll(args);
            // The request gets a copy of args, and the null callback makes the call return the
            // body directly. An empty body skips everything below and the method returns false.
            String jsonStr = CpcApiManager.getInstance().getCpcServer().requestAliCloudGatewayTicket(params, null);
            Log.info(TAG, "reqGetAliCloudGatewayTicket result " + jsonStr);
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject rspObj = new JSONObject(jsonStr);
                String code = rspObj.optString("code");
                String message = rspObj.optString("message");
                // Any code other than "1", including a missing code (optString gives ""), becomes
                // ForceCloseException 5021340 carrying the server's message. The catch below
                // rethrows it to the caller.
                if (!"1".equals(code)) {
                    // 返回错误
                    throw new ForceCloseException(5021340, message);
                } else {
                    // A successful response without "data" pushes nothing and raises no error.
                    JSONObject jsonData = rspObj.optJSONObject("data");
                    if (null != jsonData) {
                        String deviceId = jsonData.optString("deviceId");
                        String instanceId = jsonData.optString("instanceId");
                        // ticketList may be null when absent, and deviceId and instanceId default
                        // to "". All three are passed to pushAliWyTicket as they are.
                        JSONArray ticketList = jsonData.optJSONArray("ticketList");

                        // The original args bundle is passed, not the copy sent to the server.
                        AliWyCloudAdapter.getInstance().pushAliWyTicket(args, ticketList, deviceId, instanceId);
                        Log.info(TAG, "reqGetAliCloudGatewayTicket setup --- END ---");
                    }
                }
            }
        } catch (Exception e) {
            // Rethrows the original exception, for example the ForceCloseException above, without
            // wrapping it.
            throw sneakyThrow(e);
        }
        return false;
    }

    /**
     * 获取 all in one 信息
     *
     * @param msgBundle        请求参数
     * @param iRequestListener 回调请求监听
     */
    public static void reqGetAllInOneInfo(Bundle msgBundle, final IRequestListener iRequestListener) {
        // Everything happens inside TaskExecutor.execute, and only for CPC. On SQC the listener is
        // never called.
        TaskExecutor.getInstance().execute(() -> {
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                try {
                    // The callback is a lambda. Each branch below does nothing when the listener
                    // is null.
                    CpcApiManager.getInstance().getOpenApiServer().getAllInOneInfo(msgBundle, response -> {
                        if (iRequestListener != null) {
                            if (response != null) {
                                int statusCode = response.getStatusCode();
                                if (statusCode == 200) {
                                    String responseStr = response.getBodyByteString();
                                    iRequestListener.onSuccess(responseStr);
                                } else {
                                    // The status and the text are concatenated without a
                                    // separator. For example, 401 with no error object gives "401"
                                    // followed by the connect-failed text.
                                    String errorMessage = statusCode + (
                                            (response.getError() != null) ? response.getError().toString() :
                                                    AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed)
                                    );
                                    iRequestListener.onError(errorMessage);
                                }
                            } else {
                                String errorMessage = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                iRequestListener.onError(errorMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failure while issuing the request gives the localized connect-failed text.
                    // The exception itself is not logged.
                    if (iRequestListener != null) {
                        String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                        iRequestListener.onError(errorMsg);
                    }
                }
            }
        });
    }

    /**
     * 连通性检测策略请求
     *
     * @param args          http 请求参数
     * @param checkDataJson 检测使用的 token
     * @param listener      回调请求监听，为空时同步请求
     * @return 同步请求时返回检测结果，其余情况返回 false
     */
    public static boolean reqSpeedShieldCheck(Bundle args, String checkDataJson, IRequestListener listener) {
        // Stays false on SQC, in listener mode, and on any failure. Only the synchronous CPC path
        // can set it to true.
        boolean isChecked = false;

        try {
            Log.info(TAG, "reqSpeedShieldCheck start , fingerprint " + checkDataJson);
            // These six values select the SpeedShield server. Missing keys become null.
            String aid = args.getString("aid");
            String ak = args.getString("ak");
            String userToken = args.getString("userToken");
            String memberId = args.getString("memberId");
            String httpDomainName = args.getString("httpDomainName");
            String signKey = args.getString("signKey");

            Bundle params = new Bundle();
            // The request bundle is built from scratch rather than copied from args. It holds the
            // local device id, a fresh UUID, the memberId under "tenantId", and checkDataJson
            // under "token".
            params.putString("deviceId", DeviceInfo.getDeviceId());
            // A new random UUID is generated on every call, so two calls never send the same
            // "randomNumber".
            params.putString("randomNumber", UUID.randomUUID().toString());
            params.putString("tenantId", memberId);
            params.putString("token", checkDataJson);
            // On SQC no request is made, the listener is never called, and the method returns
            // false.
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                // A null listener selects a blocking call on the caller's thread whose body is
                // parsed here.
                if (listener == null) {
                    String strResponse = CpcApiManager.getInstance().getSpeedShieldServer(aid, ak, userToken, memberId, httpDomainName, signKey)
                            .checkSpeedShield(params, null);
                    // An empty or non-JSON body makes this constructor throw. The outer catch then
                    // logs it and the method returns false.
                    JSONObject rspObject = new JSONObject(strResponse);
                    // true is returned only when code is "1" and data.result is true. A missing
                    // "result" key leaves the value false.
                    if ("1".equals(rspObject.optString("code"))) {
                        if (rspObject.has("data")) {
                            JSONObject dataObj = rspObject.optJSONObject("data");
                            if (dataObj != null && dataObj.has("result")) {
                                boolean result = dataObj.optBoolean("result");
                                isChecked = result;
                            }
                        }
                    }
                } else {
                    // With a listener, the request is handed to TaskExecutor.execute and the
                    // method returns false at once. The real answer arrives later as "true" or
                    // "false" in onSuccess.
                    TaskExecutor.getInstance().execute(() -> {
                        try {
                            CpcApiManager.getInstance().getSpeedShieldServer(aid, ak, userToken, memberId, httpDomainName, signKey)
                                    .checkSpeedShield(params, new ResponseCallback() {
                                @Override
                                public void onResponse(HttpResponse response) {
                                    try {
                                        // This path does not check the status or the code. A
                                        // missing "data" object makes optBoolean throw here, which
                                        // is reported as the fixed error text below.
                                        String responseResult = response.getBodyByteString();
                                        JSONObject jsonData = new JSONObject(responseResult);
                                        JSONObject rspObject = jsonData.optJSONObject("data");
                                        boolean result = rspObject.optBoolean("result");
                                        listener.onSuccess(Boolean.toString(result));
                                        Log.info(TAG, "reqSpeedShieldCheck result " + result);

                                    } catch (Exception e) {
                                        ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("reqSpeedShieldCheck result failed"), TAG);
                                        listener.onError("SpeedShieldCheck response failed ");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // A failure while obtaining the server or issuing the request is
                            // logged at info level, and the listener gets the bare exception
                            // message.
                            Log.info(TAG, new StringBuilder("reqSpeedShieldCheck call failed ").append(e.getMessage()).toString());
                            listener.onError(e.getMessage());
                        }
                    });
                }
            }
        } catch (Exception e) {
            // This outer catch covers the synchronous path and building the request bundle. A
            // listener, if there is one, gets the exception message.
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("reqSpeedShieldCheck error "), TAG);
            if (null != listener) {
                listener.onError(e.getMessage());
            }
        }
        // In listener mode this is always false, whatever the server later answers.
        return isChecked;
    }

    /**
     * 发防作弊策略上报请求
     *
     * @param args       发送请求参数
     * @param reportData 上报的数据 reportData
     * @param listener   回调请求监听
     */
    public static void reqSpeedShieldCollectReport(Bundle args, String reportData, IRequestListener listener) {

        // The report is handed to TaskExecutor.execute and always goes to the CPC Shield server,
        // whatever the IS_CPC_API setting.
        TaskExecutor.getInstance().execute(() -> {
            try {
                Log.info(TAG, "reqSpeedShieldCollectReport start ");
                // These six values select the Shield server. Missing keys become null.
                String aid = args.getString("aid");
                String ak = args.getString("ak");
                String userToken = args.getString("userToken");
                String memberId = args.getString("memberId");
                String httpDomainName = args.getString("httpDomainName");
                String signKey = args.getString("signKey");
                String collectData = reportData;

                Bundle params = new Bundle();
                // The request gets a copy of args. The report data is passed separately as a
                // string.
                params.putAll(args);
                try {
                    // The Shield server's report call returns the body synchronously inside the
                    // TaskExecutor task.
                    String response = CpcApiManager.getInstance().getShieldServer(aid, ak, userToken, memberId, httpDomainName, signKey)
                            .reportSpeedShieldCollect(params, collectData);
                    JSONObject rspObject = new JSONObject(response);
                    // optBoolean returns false when "data" is missing, and also accepts the string
                    // "true". Only a true value counts as success.
                    boolean result = rspObject.optBoolean("data");
                    Log.info(TAG, "reqSpeedShieldCollectReport result " + result);
                    // On success, the listener gets the text "true". A false value becomes a fixed
                    // error text.
                    if (result) {
                        if (null != listener) {
                            listener.onSuccess(Boolean.toString(result));
                        }
                    } else {
                        if (null != listener) {
                            listener.onError("SpeedShieldCollectReport response failed ");
                        }
                    }
                } catch (Exception e) {
                    // This inner catch covers the request and the JSON parsing, and gives its own
                    // fixed error text.
                    Log.info(TAG, "reqSpeedShieldCheck result failed" + e.getMessage());
                    if (null != listener) {
                        listener.onError("SpeedShixeldCheck response failed ");
                    }
                }
            } catch (Exception e) {
                // This outer catch covers failures while reading args, and passes the bare
                // exception message.
                ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("reqSpeedShieldCheck call failed "), TAG);
                if (null != listener) {
                    listener.onError(e.getMessage());
                }
            }
        });

    }

    /**
     * 获取 openapi 鉴权临时 token
     */
    public static void reqTempAuthToken(final Bundle bundle, final IRequestListener listener) {
        // The request is issued on the caller's thread. On CPC the result arrives through the
        // callback below.
        try {
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                // A null response gives onError(""). A status other than 200 gives "status :
                // error".
                CpcApiManager.getInstance().getOpenApiServer().getTempAuthToken(bundle, new ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        String responseStr = "";
                        int statusCode = -1;
                        if (null == response) {
                            if (null != listener) {
                                listener.onError("");
                            }

                            return;
                        }

                        statusCode = response.getStatusCode();
                        if (statusCode == 200) {
                            // Unlike the other OpenApi callbacks here, a status of 200 passes the
                            // body through OpenApiResponseParser.parse rather than forwarding it
                            // raw.
                            responseStr = OpenApiResponseParser.parse(response);
                            if (null != listener) {
                                listener.onSuccess(responseStr);
                            }
                        } else {
                            String errorMsg = (response.getError() != null) ? response.getError().toString() : "";
                            if (null != listener) {
                                listener.onError(statusCode + " : " + errorMsg);
                            }
                        }
                    }
                });
            } else {
                RequestManager.requestTempAuthToken(bundle, listener);
            }
        } catch (Exception e) {
            // Failures while issuing either backend's request are only printed, and the listener
            // is not called.
            e.printStackTrace();
        }
    }

    /**
     * 设置当前是否使用 user onboard http api
     */
    public static void setUseHttpApi(boolean isUse) {
        // Setting this to true makes renewalClientToken and reqSdkInitConfig return without doing
        // anything until reset or a call with false.
        mIsUserOnboardHttpApi = isUse;
    }

    /**
     * 获取系统公告
     */
    public static void reqSystemAnnocument(final Bundle bundle, final IRequestListener listener) {
        // The request is issued on the caller's thread. On CPC the result arrives through the
        // callback below.
        Log.info(TAG, new StringBuilder("  to reqSystemAnnocument IS_CPC_API ").append(CloudAppClientInternal.Config.IS_CPC_API).toString());
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            try {
                // The callback rewrites the "data" object before passing it on, and the listener
                // receives only that object's text.
                CpcApiManager.getInstance().getCpcServer().requestSystemAnnouncement(bundle, new ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        try {
                            // Anything ResponseChecker.check throws goes to the catch below. Only
                            // ForceCloseException produces a non-empty error there.
                            ResponseChecker.check(response);
                            String responseContent = response.getBodyByteString();
                            JSONObject responseJson = new JSONObject(responseContent);
                            // getJSONObject throws when "data" is missing or is not an object. The
                            // listener then gets an empty error text.
                            JSONObject dataJson = responseJson.getJSONObject("data");

                            if (null != dataJson) {
                                String levelKey = "warnType";
                                // An announcement with non-empty content takes priority, and the
                                // labelType branch below is used only when there is none.
                                JSONObject notifyJson = dataJson.optJSONObject("streamAnnounce");
                                String content = JsonUtils.optString(notifyJson, "content");
                                if (null != notifyJson && !TextUtils.isEmpty(content)) {
                                    int isStreamAllowed = notifyJson.optInt("isStreamAllowed");
                                    // warnType becomes 2 when isStreamAllowed is 1 and 1
                                    // otherwise. For example, isStreamAllowed 0 or a missing key
                                    // gives 0 + 1 = 1.
                                    int warnType = (isStreamAllowed == 1) ? 1 : 0;
                                    warnType += 1;

                                    // The level is written into the nested streamAnnounce object,
                                    // and it reaches the listener because that object stays part
                                    // of dataJson.
                                    notifyJson.putOpt(levelKey, warnType);
                                } else if (dataJson.has("labelType")) {
                                    if (dataJson.optInt("labelType") == 2) {
                                        dataJson.put("warnType", 1);
                                    } else if (dataJson.optInt("labelType") == 5) {
                                        dataJson.put("warnType", 2);
                                    }

                                }
                            }
                            if (null != listener) {
                                // The listener receives the "data" object's text, not the full
                                // response.
                                listener.onSuccess(dataJson.toString());
                            }
                        } catch (Exception e) {
                            // 如果是拦截错误，则需要拦截错误信息进行返回
                            String message = "";
                            // Only a ForceCloseException yields a message, as JSON with isBlock
                            // true plus its code and message. Every other exception gives "".
                            if (e instanceof ForceCloseException) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("isBlock", true);
                                    jsonObject.put("code", ((ForceCloseException) e).getErrCode());
                                    jsonObject.put("message", ((ForceCloseException) e).getErrMsg());

                                    message = jsonObject.toString();
                                } catch (Exception ex) {
                                    message = ex.getMessage();
                                }

                            }
                            // The error text is "" for every exception other than
                            // ForceCloseException.
                            if (null != listener) {
                                listener.onError(message);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // A failure while issuing the request is printed, and the listener gets the bare
                // exception message.
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
            }
        } else {
            // The SQC path hands the bundle and listener directly to RequestManager.
            RequestManager.requestSystemAnnouncement(bundle, listener);
        }
    }

    /**
     * 用户中心 userId 映射
     */
    public static void reqRegisterUserId(final Bundle buildBundle, final IRequestListener iRequestListener) {
        // Only CPC sends the request. On SQC this method does nothing and the listener is never
        // called.
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            Log.info(TAG, "  to reqRegisterUserId ");
            try {
                CpcApiManager.getInstance().getOpenApiServer().registerUserId(buildBundle, new ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // A null response, or no listener, ends the callback without any report.
                        if (null == response || null == iRequestListener) {
                            return;
                        }

                        String responseStr = "";
                        int statusCode = -1;
                        statusCode = response.getStatusCode();
                        if (statusCode == 200) {
                            responseStr = response.getBodyByteString();
                            iRequestListener.onSuccess(responseStr);
                        } else {
                            String errorMsg = (response.getError() != null) ? response.getError().toString()
                                    : AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);

                            // The status and the text are joined without a separator. For example,
                            // 500 with no error object gives "500" followed by the connect-failed
                            // text.
                            iRequestListener.onError(statusCode + errorMsg);
                        }
                    }
                });
            } catch (Exception e) {
                // A failure while issuing the request is printed, and the listener gets the bare
                // exception message.
                e.printStackTrace();

                if (null != iRequestListener) {
                    iRequestListener.onError(e.getMessage());
                }
            }
        }
    }

    /**
     * 获取日志上传 obs 的 URL
     */
    public static void reqLogUploadObsUrl(final Bundle args, final IRequestListener listener) {
        // The CPC request is issued on the caller's thread with no try block, so an exception
        // thrown while issuing it reaches the caller.
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            CpcApiManager.getInstance().getCpcServer().requestUploadLogTempUrl(args, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        // The body is forwarded whatever the status code. A null response throws
                        // here and is turned into error JSON with code 5021321.
                        String responseContent = response.getBodyByteString();
                        if (null != listener) {
                            listener.onSuccess(responseContent);
                        }
                    } catch (Exception e) {
                        // The listener receives JSON from createCallbackErrMessage, with the
                        // localized text looked up under the key "5021321".
                        ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("reqLogUploadObsUrl error "), TAG);
                        if (null != listener) {
                            String message = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                            message = Utils.getLocalizedString(String.valueOf(5021321), message);
                            listener.onError(createCallbackErrMessage(e, 5021321, message));
                        }
                    }
                }
            });
        } else {
            // The SQC path hands args and listener directly to RequestManager.
            RequestManager.requestLogUploadObsUrl(args, listener);
        }
    }

    /**
     * 上报 obs 日志记录
     */
    public static void reqReortObsLogRecord(final Bundle args, final IRequestListener listener) {
        // The CPC request is issued on the caller's thread without a try block, so exceptions
        // raised while issuing it reach the caller.
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            CpcApiManager.getInstance().getCpcServer().reportObsLogRecord(args, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    // Nothing is reported without a listener. A status of 200 passes the raw body,
                    // and a null response gives the connect-failed text.
                    if (listener != null) {
                        if (response != null) {
                            int statusCode = response.getStatusCode();
                            if (statusCode == 200) {
                                String responseStr = response.getBodyByteString();
                                listener.onSuccess(responseStr);
                            } else {
                                // The status and the text are concatenated without a separator.
                                // For example, 404 with an error object gives "404" followed by
                                // its toString.
                                String errorMessage = statusCode + (
                                        (response.getError() != null) ? response.getError().toString() :
                                                AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed)
                                );
                                listener.onError(errorMessage);
                            }
                        } else {
                            String errorMessage = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                            listener.onError(errorMessage);
                        }
                    }
                }
            });
        } else {
            // The SQC path hands args and listener directly to RequestManager.
            RequestManager.requestReportObsLogRecord(args, listener);
        }
    }

    /**
     * 上报截图信息信息
     */
    public static void reqNotifyScreenshot(final Bundle buildBundle, final IRequestListener iRequestListener) {
        // The CPC request is issued on the caller's thread. Its callback separates the status and
        // error with " : ", unlike most CPC callbacks in this class.
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            Log.info(TAG, " todo reqNotifyScreenshot ");
            try {
                CpcApiManager.getInstance().getCpcServer().notifyScreenshot(buildBundle, new ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // A null response ends the callback, and the listener is not called.
                        if (null == response) {
                            return;
                        }

                        String responseStr = "";
                        int statusCode = -1;
                        statusCode = response.getStatusCode();
                        if (statusCode == 200) {
                            responseStr = response.getBodyByteString();
                            if (null != iRequestListener) {
                                iRequestListener.onSuccess(responseStr);
                            }
                        } else {
                            // A missing error object is replaced by the connect-failed text. For
                            // example, 500 gives "500 : " followed by that text.
                            String errorMsg = (response.getError() != null) ? response.getError().toString()
                                    : AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);

                            if (null != iRequestListener) {
                                iRequestListener.onError(statusCode + " : " + errorMsg);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // A failure while issuing the request is printed, and the listener gets the
                // connect-failed text.
                e.printStackTrace();

                if (null != iRequestListener) {
                    iRequestListener.onError(AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                }
            }

        } else {
            // The SQC path hands the bundle and listener directly to RequestManager.
            RequestManager.requestNotifyScreenshot(buildBundle, iRequestListener);
        }
    }

    /**
     * 轮询获取截图下载地址
     */
    public static void reqPollingGetCaptureScreenshotUrl(IRequestListener iRequestListener) {
        // Reads the shared RequestManager bundle. If that bundle is null, the next line throws on the
        // calling thread.
        Bundle streamReqBundle = RequestManager.getInstance().getBundle();
        // 用于轮询截图的请求参数
        Bundle bundle = new Bundle();
        // Copies six values from the shared bundle into a new one. Missing keys are stored as
        // null, not skipped.
        String value = streamReqBundle.getString("traceCode");
        bundle.putString("traceCode", value);
        value = streamReqBundle.getString("accessToken");
        bundle.putString("accessToken", value);
        value = streamReqBundle.getString("secretKey");
        bundle.putString("secretKey", value);
        value = streamReqBundle.getString("userId");
        bundle.putString("userId", value);
        value = streamReqBundle.getString("userPhoneId");
        bundle.putString("userPhoneId", value);
        // The shared bundle's "token" is sent under the key "roomPlayerSession".
        value = streamReqBundle.getString("token");
        bundle.putString("roomPlayerSession", value);

        // The polling bundle is built before the backend is checked, so on CPC the shared bundle
        // is read but the values are not sent.
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            Log.info(TAG, " pending todo reqPollingGetCaptureScreenshotUrl ");
        } else {
            RequestManager.requestPollingCaptureScreenshotUrl(bundle, iRequestListener, 10, 3000L);
        }
    }

    /**
     * 重启请求
     */
    public static void reqReboot(Bundle msgBundle) {
        // A null msgBundle falls back to the shared RequestManager bundle.
        final Bundle params;
        if (msgBundle == null) {
            params = RequestManager.getInstance().getBundle();
        } else {
            params = msgBundle;
        }

        // Copies the parameters on the caller's thread. The TaskExecutor task then uses the values
        // as they were at call time, even if the source bundle changes later.
        final Bundle reqBundle = new Bundle(params);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String msg = "";
                try {
                    if (CloudAppClientInternal.Config.IS_CPC_API) {
                        // A blocking CPC reboot call inside the TaskExecutor task. Its String
                        // result becomes msg.
                        msg = CpcApiManager.getInstance().getCpcServer().reboot(reqBundle, null);
                    } else {
                        // RequestManager.reboot takes only a context, so the parameters are first
                        // merged into the shared bundle and the secret key set from it. The shared
                        // bundle stays changed afterwards.
                        Bundle otherHeader = RequestManager.getInstance().getBundle();
                        if (otherHeader != null) {
                            otherHeader.putAll(reqBundle);
                            Utils.setSecretKey(otherHeader.getString("secretKey"));
                        }
                        msg = RequestManager.getInstance().reboot(AppContext.getContext());
                    }
                    // The same result text goes to the UI callback, to RebootHelper and to the
                    // trace, in that order.
                    CloudAppClientInternal.callbackRebootToUi(msg);
                    // RebootHelper receives the shared RequestManager bundle, which on SQC already
                    // includes the merged reboot parameters.
                    RebootHelper.getInstance().onRebootResult(RequestManager.getInstance().getBundle(), msg);

                    // error 流程跟踪
                    TraceReporter.getInstance().trace(reqBundle, "reboot", 5021310L, msg);
                } catch (Exception e) {
                    // On failure, only a log line and a trace are produced. callbackRebootToUi and
                    // RebootHelper are not called.
                    Log.info(TAG, new StringBuilder("reqReboot error").append(e.getMessage()).toString());
                    // error 流程跟踪
                    TraceReporter.getInstance().trace(reqBundle, "reboot", 5021310L, e.getMessage());
                }
            }
        });
    }


    /**
     * Fire-and-forget codec recording inside TaskExecutor.execute. CPC sends buildBundle, while
     * SQC takes only the context and ignores buildBundle. Exceptions are only printed, and there
     * is no callback.
     */
    public static void reqRecordCodec(final Bundle buildBundle) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    if (CloudAppClientInternal.Config.IS_CPC_API) {
                        Log.info(TAG, " to reqRecordCodec ");
                        CpcApiManager.getInstance().getCpcServer().recordCodec(buildBundle);
                    } else {
                        RequestManager.getInstance().recordNewCodec(AppContext.getContext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 上报 SDK 安装修复结果
     */
    public static void reqReportSdkInstallFixResult(Bundle buildBundle, final IRequestListener iRequestListener) {
        // The report runs inside TaskExecutor.execute. Only CPC sends it, and on SQC it only logs
        // and the listener is never called.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (CloudAppClientInternal.Config.IS_CPC_API) {
                    Log.info(TAG, "  to reqReportSDKInstallResult ");
                    try {
                        // Nothing is reported without a listener. A status of 200 passes the raw
                        // body, and any other status joins the status with the error text without
                        // a separator.
                        CpcApiManager.getInstance().getOpenApiServer().reportSdkInstallFixResult(buildBundle, new ResponseCallback() {

                            @Override
                            public void onResponse(HttpResponse response) {
                                if (iRequestListener != null) {
                                    if (response != null) {
                                        int statusCode = response.getStatusCode();
                                        if (statusCode == 200) {
                                            String responseStr = response.getBodyByteString();
                                            iRequestListener.onSuccess(responseStr);
                                        } else {
                                            String errorMessage = statusCode + (
                                                    (response.getError() != null) ? response.getError().toString() :
                                                            AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed)
                                            );
                                            iRequestListener.onError(errorMessage);
                                        }
                                    } else {
                                        String errorMessage = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                        iRequestListener.onError(errorMessage);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A failure while issuing the request gives the connect-failed text. The
                        // exception is not logged.
                        if (null != iRequestListener) {
                            iRequestListener.onError(AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                        }
                    }
                } else {
                    Log.info(TAG, "reqReportSDKInstallResult");
                }
            }
        });
    }

    /**
     * 房间权限授予请求
     */
    public static void reqRoomRightGrant(Bundle args, IRequestListener listener) {
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            Log.info(TAG, "pending  to reqRoomRightGrant ");
        } else {
            // On SQC, the grant request and listener go directly to RequestManager.
            RequestManager.requestRoomRightGrant(args, listener);
        }
    }

    /**
     * 房间权限刷新请求
     */
    public static void reqRoomRightRefresh(Bundle args, IRequestListener listener) {
        if (CloudAppClientInternal.Config.IS_CPC_API) {
            Log.info(TAG, "pending  to reqRoomRightRefresh ");
        } else {
            // On SQC, the refresh request and listener go directly to RequestManager.
            RequestManager.requestRoomRightRefresh(args, listener);
        }
    }

    /**
     * SDK 初始化配置请求
     */
    public static void reqSdkInitConfig() {
        // While the user onboard API is in use, neither config request is made.
        if (mIsUserOnboardHttpApi) {
            return;
        }
        // SdkInitConfigHelper is asked on both backends with an empty bundle, before the backend
        // check.
        SdkInitConfigHelper.requestSdkInitConfig(new Bundle());
        // SQC additionally asks RequestManager, with an empty bundle and no listener, so no result
        // comes back to this class.
        if (!CloudAppClientInternal.Config.IS_CPC_API) {
            RequestManager.requestSdkInitConfig(new Bundle(), null);
        }
    }

    /**
     * 获取 SDK 最新修复版本
     */
    public static void reqSdkLatestFixVersion(Bundle buildBundle, final IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute. Only CPC sends it, and on SQC it only logs
        // and the listener is never called.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (CloudAppClientInternal.Config.IS_CPC_API) {
                    Log.info(TAG, "  to reqSdkLatestFixVersion ");
                    try {
                        // Nothing is reported without a listener. A status of 200 passes the raw
                        // body, and any other status joins the status with the error text without
                        // a separator.
                        CpcApiManager.getInstance().getOpenApiServer().getSdkLatestFixVersion(buildBundle, new ResponseCallback() {

                            @Override
                            public void onResponse(HttpResponse response) {
                                if (iRequestListener != null) {
                                    if (response != null) {
                                        int statusCode = response.getStatusCode();
                                        if (statusCode == 200) {
                                            String responseStr = response.getBodyByteString();
                                            iRequestListener.onSuccess(responseStr);
                                        } else {
                                            String errorMessage = statusCode + (
                                                    (response.getError() != null) ? response.getError().toString() :
                                                            AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed)
                                            );
                                            iRequestListener.onError(errorMessage);
                                        }
                                    } else {
                                        String errorMessage = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                        iRequestListener.onError(errorMessage);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A failure while issuing the request gives the connect-failed text. The
                        // exception is not logged.
                        if (null != iRequestListener) {
                            iRequestListener.onError(AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                        }
                    }
                } else {
                    Log.info(TAG, "reqSdkLatestFixVersion");
                }
            }
        });
    }

    /**
     * 迁移换机
     */
    public static void reqSwapMachine(Bundle buildBundle, IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute. On SQC the task does nothing and the
        // listener is never called.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (CloudAppClientInternal.Config.IS_CPC_API) {
                    Log.info(TAG, "pending to reqSwapMachine ");
                    try {
                        // A null response gives the connect-failed text. A status of 200 is also
                        // checked for code "1" before it counts as success.
                        CpcApiManager.getInstance().getCpcServer().swapMachine(buildBundle, new ResponseCallback() {

                            @Override
                            public void onResponse(HttpResponse response) {
                                if (null == response) {
                                    if (null != iRequestListener) {
                                        iRequestListener.onError(AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                                    }
                                    return;
                                }

                                int statusCode = response.getStatusCode();
                                if (statusCode == 200) {
                                    String responseStr = response.getBodyByteString();
                                    JSONObject rspObj = null;
                                    try {
                                        rspObj = new JSONObject(responseStr);
                                        // A status of 200 is not enough: the body's code must also
                                        // be "1". A numeric or string 1 both match, because
                                        // optString converts numbers.
                                        String code = rspObj.optString("code");
                                        if ("1".equals(code)) {
                                            if (null != iRequestListener) {
                                                iRequestListener.onSuccess(responseStr);
                                            }

                                        } else {
                                            // A body with a different code gives "code : text".
                                            // For example, code 0 gives "0 : " followed by the
                                            // swap-failed text, and a missing code gives " : "
                                            // followed by the text.
                                            if (null != iRequestListener) {
                                                String message = AppContext.getContext().getString(R.string.streamsdk_ui_http_swap_machine_failed);
                                                iRequestListener.onError(code + " : " + message);
                                            }
                                        }

                                    } catch (JSONException e) {
                                        if (null != iRequestListener) {
                                            String message = AppContext.getContext().getString(R.string.streamsdk_ui_http_swap_machine_failed);
                                            iRequestListener.onError(message);
                                        }
                                    }
                                } else {

                                    // The status and error are joined without a separator. A
                                    // missing error object gives the connect-failed text after the
                                    // status.
                                    statusCode = response.getStatusCode();
                                    String errorMsg = (response.getError() != null) ? response.getError().toString()
                                            : AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);

                                    if (null != iRequestListener) {
                                        iRequestListener.onError(statusCode + errorMsg);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A failure while issuing the request gives the connect-failed text. The
                        // exception is not logged.
                        if (null != iRequestListener) {
                            iRequestListener.onError(AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                        }
                    }

                }
            }
        });
    }

    /**
     * 查询云类别列表
     */
    public static void reqGetTelriBexClassify(final Bundle buildBundle, final IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute. Only CPC sends it, and on SQC it only logs
        // and the listener is never called.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (CloudAppClientInternal.Config.IS_CPC_API) {

                    try {
                        CpcApiManager.getInstance().getCpcServer().requestTelriBexClassify(buildBundle, new ResponseCallback() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                try {
                                    // The response is checked only when a listener exists. Without
                                    // one, even a failing response goes unnoticed.
                                    if (iRequestListener != null) {
                                        ResponseChecker.check(response);

                                        String responseStr = response.getBodyByteString();
                                        iRequestListener.onSuccess(responseStr);
                                    }
                                } catch (Exception e) {
                                    ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("reqGetTelriBexClassify error "), TAG);
                                    if (null != iRequestListener) {
                                        // Errors become createCallbackErrMessage JSON with 5021316
                                        // as the fallback code and the localized connect-failed
                                        // text.
                                        int sdk_ui_http_error = 5021316;
                                        String message = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                        message = Utils.getLocalizedString(String.valueOf(sdk_ui_http_error), message);
                                        iRequestListener.onError(createCallbackErrMessage(e, sdk_ui_http_error, message));
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A failure while issuing the request uses the same 5021316 JSON shape as
                        // a failed response, so the listener cannot tell the two apart.
                        if (null != iRequestListener) {
                            int sdk_ui_http_error = 5021316;
                            String message = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                            message = Utils.getLocalizedString(String.valueOf(sdk_ui_http_error), message);
                            iRequestListener.onError(createCallbackErrMessage(e, sdk_ui_http_error, message));
                        }
                    }
                } else {
                    Log.info(TAG, "not cpc for reqGetTelriBexClassify ");
                }
            }
        });
    }

    /**
     * 切换云类别
     */
    public static void reqSwitchTelriBexClassify(final Bundle buildBundle, final IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute. The caller hears the result only through
        // the listener and, on failure, the trace.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String responseStr = "";
                try {
                    // On SQC responseStr stays "", so every call with a listener goes down the
                    // error path below and is traced.
                    if (CloudAppClientInternal.Config.IS_CPC_API) {
                        responseStr = CpcApiManager.getInstance().getCpcServer().switchTelriBexClassify(buildBundle, null);
                    }
                    // The emptiness check runs only with a listener. Without one, a failed or
                    // empty CPC response is neither reported nor traced.
                    if (null != iRequestListener) {
                        if (TextUtils.isEmpty(responseStr)) {
                            throw new ForceCloseException("");
                        }
                        iRequestListener.onSuccess(responseStr);
                    }
                } catch (Exception e) {
                    ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("req telriBexClassify error "), TAG);
                    if (null != iRequestListener) {
                        // The code 5021311 is both the fallback code for createCallbackErrMessage
                        // and, as text, the key for the localized message.
                        int sdk_switch_cloud_classify = 5021311;
                        String message = AppContext.getContext().getString(R.string.streamsdk_dialog_msg_api_switch_cloud_phone_classify_failed);
                        // Looks up a localized string keyed by the text "5021311", passing the
                        // resource text along with it.
                        message = Utils.getLocalizedString(String.valueOf(sdk_switch_cloud_classify), message);
                        iRequestListener.onError(createCallbackErrMessage(e, sdk_switch_cloud_classify, message));
                    }
                    // error 流程跟踪
                    TraceReporter.getInstance().trace(buildBundle, "telriBexClassify", 5021311L, e.getMessage());
                }
            }
        });
    }

    /**
     * 获取云手机 IP
     */
    public static void reqUserPhoneIp(final Bundle buildBundle, final IRequestListener iRequestListener) {
        // Without a listener the address is asked for the device's channel, opened once it is stored.
        if (iRequestListener == null) {
            // Calls this method again with the listener returned by
            // ScreenshotChannel.connectOnSuccess for the same bundle, so a non-null listener
            // continues the normal path.
            reqUserPhoneIp(buildBundle, ScreenshotChannel.getInstance().connectOnSuccess(buildBundle));
            return;
        }

        // bundle 中带有 isPlatformCpc 时以其为准
        boolean actionRet = CloudAppClientInternal.Config.IS_CPC_API;
        // The global backend setting applies unless the bundle carries "isPlatformCpc". For
        // example, IS_CPC_API true with isPlatformCpc false sends the request to RequestManager.
        if (buildBundle == null || !buildBundle.containsKey("isPlatformCpc")) {
        } else {
            actionRet = buildBundle.getBoolean("isPlatformCpc");
        }

        // Logs the backend choice before the request is issued.
        BooleanConcatLogHelper.logConcatBoolean("  to reqUserPhoneIp isCpc ", actionRet, TAG);
        if (actionRet) {
            try {
                // The CPC request and UserPhoneIpHelper.applyData receive this copy, while the Ali
                // gateway request below receives the caller's original bundle.
                final Bundle newBundle = new Bundle();
                newBundle.putAll(buildBundle);

                Log.info(TAG, " reqUserPhoneIp newBundle == " + newBundle);
                // The request is issued on the caller's thread. The callback below handles
                // parsing, supplier handling and reporting.
                CpcApiManager.getInstance().getCpcServer().requestUserPhoneIp(newBundle, new ResponseCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // A null response ends the callback, and the listener is not called.
                        if (null == response) {
                            return;
                        }

                        try {
                            int statusCode = response.getStatusCode();
                            if (statusCode == 200) {
                                String responseStr = response.getBodyByteString();
                                Log.info(TAG, "reqUserPhoneIp onResponse respContent == " + responseStr);

                                // A body without "data" skips applyData and the supplier check,
                                // but still reaches onSuccess below.
                                JSONObject dataObj = new JSONObject(responseStr).optJSONObject("data");
                                if (dataObj != null) {
                                    // The response data is applied to the copied bundle, not to
                                    // the bundle the caller passed in.
                                    UserPhoneIpHelper.applyData(newBundle, dataObj);

                                    try {
                                        // optInt gives 0 for a missing supplierType, and that 0 is
                                        // still checked by isAliEdgSupplierType.
                                        int supplierType = dataObj.optInt("supplierType");
                                        if (AliWyCloudAdapter.getInstance().isAliEdgSupplierType(supplierType)) {
                                            // For a matching supplier, the userPhoneId is recorded
                                            // first. The gateway ticket request is then handed to
                                            // TaskExecutor, so this callback does not wait for it.
                                            AliWyCloudAdapter.getInstance().addSupplierTypeAliWy(buildBundle.getString("userPhoneId"));
                                            TaskExecutor.getInstance().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // reqGetAliCloudGatewayTicket rethrows its failures
                                                        // unchecked, so this catch is what stops them
                                                        // leaving the task. They are only logged.
                                                        reqGetAliCloudGatewayTicket(buildBundle);
                                                    } catch (Exception e) {
                                                        Log.error(TAG, "reqUserPhoneIp reqGetAliCloudGatewayTicket err " + e);
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception exception) {
                                        // A failure in the supplier handling is logged, and does
                                        // not stop onSuccess below.
                                        Log.error(TAG, "reqGetAliCloudGatewayTicket err " + exception);
                                    }
                                }

                                // 成功，透传给上层，由上层处理信息
                                if (null != iRequestListener) {
                                    // The listener gets the full response body, not the data
                                    // object.
                                    iRequestListener.onSuccess(responseStr);
                                }
                            } else {
                                // The status and the text are joined without a separator. A
                                // missing error object gives the connect-failed text.
                                String errorMsg = (response.getError() != null) ? response.getError().toString()
                                        : AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);

                                if (null != iRequestListener) {
                                    iRequestListener.onError(statusCode + errorMsg);
                                }
                            }
                        } catch (Exception e) {
                            // This catch covers JSON parsing and applyData. It traces the status
                            // and error text, then sends the listener the generic connect-failed
                            // text.
                            e.printStackTrace();
                            String errorMsg = e.getMessage();
                            int statusCode = response.getStatusCode();
                            errorMsg = (response.getError() != null) ? response.getError().toString() : errorMsg;
                            // error 流程跟踪
                            TraceReporter.getInstance().trace(newBundle, "reqUserPhoneIp", statusCode, errorMsg);
                            if (null != iRequestListener) {
                                iRequestListener.onError(AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                            }
                        }

                    }
                });
            } catch (Exception e) {
                // A failure while issuing the request is traced with status 0, and the listener
                // gets the connect-failed text.
                TraceReporter.getInstance().trace(buildBundle, "reqUserPhoneIp", 0L,
                        e.getMessage());
                if (null != iRequestListener) {
                    iRequestListener.onError(AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                }
            }
        } else {
            // The SQC path hands the original bundle and listener directly to RequestManager.
            RequestManager.requestUserPhoneIp(buildBundle, iRequestListener);
        }
    }

    /**
     * 请求批量设备任务创建
     */
    public static void requestCreateDeviceBatchTask(Bundle msgBundle, final IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute and only for CPC. On SQC the listener is
        // never called.
        TaskExecutor.getInstance().execute(() -> {
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                try {
                    CpcApiManager.getInstance().getCpcServer().createDeviceBatchTask(msgBundle, response -> {
                        if (iRequestListener != null) {
                            try {
                                // Anything ResponseChecker.check throws is caught below and
                                // becomes createCallbackErrMessage JSON with fallback code
                                // 5021325.
                                ResponseChecker.check(response);
                                // 成功，透传给上层，由上层处理信息
                                iRequestListener.onSuccess(response.getBodyByteString());
                            } catch (Exception e) {
                                Log.info(TAG, new StringBuilder("requestCreateBatchTask error ").append(e.getMessage()).toString());
                                String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                errorMsg = Utils.getLocalizedString(String.valueOf(5021325), errorMsg);

                                // The localized text is looked up under "5021325", and a non-zero
                                // code on the exception replaces 5021325 in the JSON.
                                iRequestListener.onError(createCallbackErrMessage(e, 5021325, errorMsg));
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failure while issuing the request gives the same 5021325 JSON as a failed
                    // response.
                    if (iRequestListener != null) {
                        String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                        errorMsg = Utils.getLocalizedString(String.valueOf(5021325), errorMsg);
                        iRequestListener.onError(createCallbackErrMessage(e, 5021325, errorMsg));
                    }
                }
            }
        });
    }

    /**
     * 获取设备的应用交集列表
     */
    public static void requestGetDeviceAppIntersect(Bundle msgBundle, final IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute and only for CPC. On SQC the listener is
        // never called.
        TaskExecutor.getInstance().execute(() -> {
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                try {
                    // On success, the raw body is passed through. Failures become JSON with
                    // fallback code 5021326 and text localized under "5021326".
                    CpcApiManager.getInstance().getCpcServer().getDeviceAppIntersect(msgBundle, new ResponseCallback() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            if (null != iRequestListener) {
                                try {
                                    ResponseChecker.check(response);
                                    // 成功，透传给上层，由上层处理信息
                                    iRequestListener.onSuccess(response.getBodyByteString());
                                } catch (Exception e) {
                                    Log.info(TAG, new StringBuilder("requestGetDeviceAppIntersect error ").append(e.getMessage()).toString());
                                    String errorMsg = AppContext.getContext()
                                            .getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                    errorMsg = Utils.getLocalizedString(String.valueOf(5021326), errorMsg);

                                    // A code or message carried by an AcsPlayerException or
                                    // ForceCloseException replaces 5021326 or the localized text.
                                    iRequestListener.onError(createCallbackErrMessage(e, 5021326, errorMsg));
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failure while issuing the request reports the same 5021326 JSON shape as a
                    // failed response.
                    if (iRequestListener != null) {
                        String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                        errorMsg = Utils.getLocalizedString(String.valueOf(5021326), errorMsg);
                        iRequestListener.onError(createCallbackErrMessage(e, 5021326, errorMsg));
                    }
                }
            }
        });
    }

    /**
     * 请求设备定位支持的应用区域
     */
    public static void requestGetDeviceLocationAreas(Bundle msgBundle, final IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute and only for CPC. On SQC the listener is
        // never called.
        TaskExecutor.getInstance().execute(() -> {
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                try {
                    CpcApiManager.getInstance().getCpcServer().getDeviceLocationAreas(msgBundle, response -> {
                        if (iRequestListener != null) {
                            try {
                                ResponseChecker.check(response);
                                // 成功，透传给上层，由上层处理信息
                                iRequestListener.onSuccess(response.getBodyByteString());
                            } catch (Exception e) {
                                Log.info(TAG, new StringBuilder("requestGetDeviceLocationAreas error ").append(e.getMessage()).toString());
                                String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                errorMsg = Utils.getLocalizedString(String.valueOf(5021330), errorMsg);

                                // Failures use fallback code 5021330, and the text is localized
                                // under "5021330".
                                iRequestListener.onError(createCallbackErrMessage(e, 5021330, errorMsg));
                            }
                        }
                    });
                } catch (Exception e) {
                    if (iRequestListener != null) {
                        String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                        errorMsg = Utils.getLocalizedString(String.valueOf(5021330), errorMsg);
                        iRequestListener.onError(createCallbackErrMessage(e, 5021330, errorMsg));
                    }
                }
            }
        });
    }

    /**
     * 请求设备定位启用状态
     */
    public static void requestGetDeviceLocationStatus(Bundle msgBundle, final IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute and only for CPC. On SQC the listener is
        // never called.
        TaskExecutor.getInstance().execute(() -> {
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                try {
                    CpcApiManager.getInstance().getCpcServer().getDeviceLocationStatus(msgBundle, response -> {
                        if (iRequestListener != null) {
                            try {
                                ResponseChecker.check(response);
                                // 成功，透传给上层，由上层处理信息
                                iRequestListener.onSuccess(response.getBodyByteString());
                            } catch (Exception e) {
                                Log.info(TAG, new StringBuilder("requestGetDeviceLocationStatus error ").append(e.getMessage()).toString());
                                String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                errorMsg = Utils.getLocalizedString(String.valueOf(5021329), errorMsg);

                                // Failures use fallback code 5021329, and the text is localized
                                // under "5021329".
                                iRequestListener.onError(createCallbackErrMessage(e, 5021329, errorMsg));
                            }
                        }
                    });
                } catch (Exception e) {
                    if (iRequestListener != null) {
                        String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                        errorMsg = Utils.getLocalizedString(String.valueOf(5021329), errorMsg);
                        iRequestListener.onError(createCallbackErrMessage(e, 5021329, errorMsg));
                    }
                }
            }
        });
    }

    /**
     * 请求设备修改定位
     */
    public static void requestModifyDeviceLocation(Bundle msgBundle, final IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute and only for CPC. On SQC the listener is
        // never called.
        TaskExecutor.getInstance().execute(() -> {
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                try {
                    CpcApiManager.getInstance().getCpcServer().modifyDeviceLocation(msgBundle, response -> {
                        if (iRequestListener != null) {
                            try {
                                ResponseChecker.check(response);
                                // 成功，透传给上层，由上层处理信息
                                iRequestListener.onSuccess(response.getBodyByteString());
                            } catch (Exception e) {
                                Log.info(TAG, new StringBuilder("requestModifyDeviceLocation error ").append(e.getMessage()).toString());
                                String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                errorMsg = Utils.getLocalizedString(String.valueOf(5021331), errorMsg);

                                // Failures use fallback code 5021331, and the text is localized
                                // under "5021331".
                                iRequestListener.onError(createCallbackErrMessage(e, 5021331, errorMsg));
                            }
                        }
                    });
                } catch (Exception e) {
                    if (iRequestListener != null) {
                        String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                        errorMsg = Utils.getLocalizedString(String.valueOf(5021331), errorMsg);
                        iRequestListener.onError(createCallbackErrMessage(e, 5021331, errorMsg));
                    }
                }
            }
        });
    }

    /**
     * 请求取消设备修改定位
     */
    public static void requestCancelModifiedDeviceLocation(Bundle msgBundle, final IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute and only for CPC. On SQC the listener is
        // never called.
        TaskExecutor.getInstance().execute(() -> {
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                try {
                    CpcApiManager.getInstance().getCpcServer().cancelModifiedDeviceLocation(msgBundle, response -> {
                        if (iRequestListener != null) {
                            try {
                                ResponseChecker.check(response);
                                // 成功，透传给上层，由上层处理信息
                                iRequestListener.onSuccess(response.getBodyByteString());
                            } catch (Exception e) {
                                Log.info(TAG, new StringBuilder("requestCancelModifiedDeviceLocation error ").append(e.getMessage())
                                        .toString());
                                String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                errorMsg = Utils.getLocalizedString(String.valueOf(5021332), errorMsg);

                                // Failures use fallback code 5021332, and the text is localized
                                // under "5021332".
                                iRequestListener.onError(createCallbackErrMessage(e, 5021332, errorMsg));
                            }
                        }
                    });
                } catch (Exception e) {
                    if (iRequestListener != null) {
                        String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                        errorMsg = Utils.getLocalizedString(String.valueOf(5021332), errorMsg);
                        iRequestListener.onError(createCallbackErrMessage(e, 5021332, errorMsg));
                    }
                }
            }
        });
    }

    /**
     * 请求刷新设备 Uuid 映射列表
     */
    public static void requestRefreshRealDeviceIdMapping(Bundle msgBundle, final IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute and only for CPC. On SQC the listener is
        // never called.
        TaskExecutor.getInstance().execute(() -> {
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                try {
                    CpcApiManager.getInstance().getCpcServer().refreshRealDeviceIdMapping(msgBundle, response -> {
                        if (iRequestListener != null) {
                            try {
                                ResponseChecker.check(response);
                                // 成功，透传给上层，由上层处理信息
                                iRequestListener.onSuccess(response.getBodyByteString());
                            } catch (Exception e) {
                                Log.info(TAG, new StringBuilder("requestRefreshRealDeviceIdMapping error ").append(e.getMessage()).
                                        toString());
                                String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                errorMsg = Utils.getLocalizedString(String.valueOf(5021341), errorMsg);

                                // Failures use fallback code 5021341, and the text is localized
                                // under "5021341".
                                iRequestListener.onError(createCallbackErrMessage(e, 5021341, errorMsg));
                            }
                        }
                    });
                } catch (Exception e) {
                    if (iRequestListener != null) {
                        String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                        errorMsg = Utils.getLocalizedString(String.valueOf(5021341), errorMsg);
                        iRequestListener.onError(createCallbackErrMessage(e, 5021341, errorMsg));
                    }
                }
            }
        });
    }

    /**
     * 请求设备手机号查询用户 ID 信息
     */
    public static void reqGetUserIdByPhoneNumber(Bundle msgBundle, final IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute. Only CPC sends it, through the OpenApi
        // server.
        TaskExecutor.getInstance().execute(() -> {
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                try {
                    CpcApiManager.getInstance().getOpenApiServer().getUserIdByPhoneNumber(msgBundle, response -> {
                        if (iRequestListener != null) {
                            if (response != null) {
                                int statusCode = response.getStatusCode();
                                if (statusCode == 200) {
                                    String responseStr = response.getBodyByteString();
                                    // 成功，透传给上层，由上层处理信息
                                    iRequestListener.onSuccess(responseStr);
                                } else {
                                    // The status and the text are joined without a separator. For
                                    // example, 403 with no error object gives "403" followed by
                                    // the connect-failed text.
                                    String errorMessage = statusCode + (
                                            (response.getError() != null) ? response.getError().toString() :
                                                    AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed)
                                    );
                                    iRequestListener.onError(errorMessage);
                                }
                            } else {
                                String errorMessage = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                iRequestListener.onError(errorMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    if (iRequestListener != null) {
                        String errorMsg = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                        iRequestListener.onError(errorMsg);
                    }
                }
            } else {
                // On SQC only this log line is produced, and the listener is never called.
                Log.info(TAG, "reqGetUserIdByPhoneNumber");
            }
        });
    }

    /**
     * 通过备用域名获取用户 Worker 端域名，返回第一个可解析的域名
     */
    public static String reqGetUserWorkerDomainByBakTopDomainName(Bundle msgBundle) {
        // Stays "" on SQC, for an empty response, when "data" or "domainInfoList" is missing, and
        // when no listed domain resolves.
        String domainName = "";
        try {
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                // A blocking call on the caller's thread. With a null callback, its String result
                // is the response body.
                String responseStr = CpcApiManager.getInstance().getOpenApiServer().getUserWorkerDomainByBakTopDomainName(msgBundle, null);
                if (!TextUtils.isEmpty(responseStr)) {
                    JSONObject rspObject = new JSONObject(responseStr);
                    if (rspObject.has("data")) {
                        JSONObject object = rspObject.optJSONObject("data");
                        if (object != null) {
                            JSONArray domainInfoListArray = object.optJSONArray("domainInfoList");
                            if (domainInfoListArray != null) {
                                // Entries are tried in list order, and the first resolvable
                                // endpointDomain wins. For example, with entries a (not
                                // resolvable), b (resolvable) and c, a is traced and logged, b is
                                // returned, and c is never checked.
                                for (int idx = 0, length = domainInfoListArray.length(); idx < length; ++idx) {
                                    JSONObject domainInfoObj = domainInfoListArray.optJSONObject(idx);
                                    if (domainInfoObj != null) {
                                        // 是否有 endpointDomain，有的才取返回的值
                                        if (domainInfoObj.has("endpointDomain")) {
                                            // 是否可解析，需要进行验证
                                            String endpointDomain = domainInfoObj.optString("endpointDomain");
                                            // Entries with an empty endpointDomain are skipped
                                            // without a trace.
                                            if (!TextUtils.isEmpty(endpointDomain)) {
                                                // Resolvability is decided by HttpDomainHelper, and
                                                // a resolvable domain stops the loop at once.
                                                if (HttpDomainHelper.getInstance().isDomainResolvable(endpointDomain)) {
                                                    domainName = endpointDomain;
                                                    break;
                                                }

                                                // Each domain that does not resolve produces a trace
                                                // with code 1 and a log line before the loop moves
                                                // on.
                                                TraceReporter.getInstance().trace(msgBundle,
                                                        "reqGetUserWorkerDomainByBakTopDomainName", 1,
                                                        "endpointDomain is not resolvable " + endpointDomain);

                                                DispatchConcatLogHelper.logConcatStrings("reqGetUserWorkerDomainByBakTopDomainName, endpointDomain is not resolvable: ", endpointDomain, TAG);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // JSON and other failures reach the caller as the original exception, thrown
            // unchecked.
            throw sneakyThrow(e);
        }
        return domainName;
    }

    /**
     * 因黑名单安装 APK 失败上报
     */
    public static void reqInstallBlackList(Bundle msgBundle, final IRequestListener iRequestListener) {
        // The request runs inside TaskExecutor.execute. Both backends report through the listener.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (CloudAppClientInternal.Config.IS_CPC_API) {
                    Log.info(TAG, "pending to reqInstallBlackList ");
                    try {
                        // Nothing is reported without a listener. A status of 200 passes the raw
                        // body, and any other status joins the status with the error text without
                        // a separator.
                        CpcApiManager.getInstance().getCpcServer().reportInstallBlackList(msgBundle, new ResponseCallback() {

                            @Override
                            public void onResponse(HttpResponse response) {
                                if (iRequestListener != null) {
                                    if (response != null) {
                                        int statusCode = response.getStatusCode();
                                        if (statusCode == 200) {
                                            String responseStr = response.getBodyByteString();
                                            iRequestListener.onSuccess(responseStr);
                                        } else {
                                            String errorMessage = statusCode + (
                                                    (response.getError() != null) ? response.getError().toString() :
                                                            AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed)
                                            );
                                            iRequestListener.onError(errorMessage);
                                        }
                                    } else {
                                        String errorMessage = AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                        iRequestListener.onError(errorMessage);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A failure while issuing the request gives the connect-failed text. The
                        // exception is not logged.
                        if (null != iRequestListener) {
                            iRequestListener.onError(AppContext.getContext().getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                        }
                    }

                } else {
                    Bundle bundle = new Bundle();
                    // SQC gets a new bundle. "clientGroupCode" is sent as "appGroupCode", the
                    // member id comes from RequestManager, and pageSize is fixed to the string "100".
                    // No other keys from msgBundle are sent.
                    bundle.putString("appGroupCode", msgBundle.getString("clientGroupCode"));
                    // The member id comes from RequestManager, not from msgBundle.
                    bundle.putString("fkMemberId", RequestManager.getInstance().getMemId());
                    bundle.putString("pageSize", "100");

                    // RequestManager sends the rebuilt bundle and reports through the caller's
                    // listener.
                    RequestManager.requestInstallBlackList(bundle, iRequestListener);
                }
            }
        });
    }

    /**
     * 重置请求
     */
    public static void reset() {
        Log.info(TAG, "===== http reset =====");
        // Resets CpcApiManager first, then clears the onboard flag, so renewalClientToken and
        // reqSdkInitConfig run again on their next calls.
        CpcApiManager.getInstance().reset();
        HttpApiDispatch.setUseHttpApi(false);
    }

    // 不声明 throws 的情况下原样抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)", which tells the
        // compiler the method ends there.
        throw (T) thrown;
    }
}
