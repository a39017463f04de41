/*
 * Wraps HttpClientManager.call. Each endpoint method supplies a path, and the instance supplies
 * the domain and header map fixed when it was built. platform() builds the instance signed with
 * HttpConfig values; CpcApiManager builds further instances with tenant headers for the shield
 * paths. Most methods pass the Bundle and callback through unchanged. startStreamingFlow and
 * openStreaming call synchronously and flatten the reply's data object into the caller's Bundle
 * through applyReply. applyCloudApp, downloadI18nConfig and the shield check and report methods
 * change the result or the fields first.
 */
package com.zallevan.client.request.cpc;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudShareApiType;
import com.cylara.utils.Log;
import com.sq.api.core.callbak.ResponseCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The endpoints of the CPC platform API. Each takes the request fields as a Bundle; with a
 * callback it answers asynchronously, without one it returns the reply body (null with a
 * callback). Replies are {"code":"1","message":...,"data":...} JSON.
 */
public final class CpcApi {
    private static final String TAG = "CpcApi";

    // null: the worker domain of HttpConfig
    private final String domain;
    /**
     * Sent with every call of this instance; the map is stored as passed, not copied.
     */
    private final Map<String, String> headers;

    /**
     * Package-private, so only platform() and classes in this package, such as CpcApiManager,
     * build instances.
     */
    CpcApi(String domain, Map<String, String> headers) {
        this.domain = domain;
        this.headers = headers;
    }

    /**
     * The platform's own API, signed with the client's credentials from HttpConfig.
     */
    static CpcApi platform() {
        // HttpConfig is read once here. The instance keeps these values, so changed credentials
        // need a new instance, which CpcApiManager.reset arranges.
        Map<String, String> headers = new HashMap<>();
        headers.put("appId", HttpConfig.getAppId());
        headers.put("accessKey", HttpConfig.getAccessKey());
        headers.put("channel", HttpConfig.getChannel());
        headers.put("productName", HttpConfig.getProductName());
        headers.put("region", HttpConfig.getRegion());
        headers.put("signKey", HttpConfig.getSecretKey());
        return new CpcApi(null, headers);
    }

    private String call(String path, Bundle params, ResponseCallback callback) {
        // The single path to the HTTP client. A null callback makes the call synchronous; every
        // method below that passes null blocks its caller until the reply arrives.
        return HttpClientManager.getInstance().call(domain, path, headers, params, callback);
    }

    // ------------------------------------------------------------ streaming

    public String getSdkInitConfig(Bundle params, ResponseCallback callback) {
        return call("/openapi/v1/moStartFlowConfig/getInit", params, callback);
    }

    /**
     * Asks whether the device can stream now; the reply's data fields (address, ports, token,
     * supplierType, ...) are written into params. True only for code "1".
     */
    public boolean startStreamingFlow(Bundle params) {
        // The reply's fields are written into params itself. On failure params is left unchanged
        // and false is returned.
        return applyReply(call("/cpc/v1/streaming/startFlow", params, null), params);
    }

    public boolean openStreaming(Bundle params) {
        // Same handling as startStreamingFlow on the open path.
        return applyReply(call("/cpc/v1/streaming/open", params, null), params);
    }

    /**
     * @return the reply, or "" when the platform refused the app
     */
    public String applyCloudApp(Bundle params) {
        String reply = call("/cpc/v1/cloudApp/apply", params, null);
        // A refusal or an unparsable reply both give "", so callers cannot see the refusing body.
        return isSuccess(reply) ? reply : "";
    }

    private static boolean isSuccess(String reply) {
        try {
            // optString turns a numeric 1 into "1" as well, so both forms pass. A missing code
            // gives "", and that fails; text that is not JSON fails through the catch.
            return !TextUtils.isEmpty(reply) && "1".equals(new JSONObject(reply).optString("code"));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean applyReply(String reply, Bundle params) {
        if (!isSuccess(reply)) {
            Log.info(TAG, "reply failed " + reply);
            return false;
        }
        try {
            // A missing or non-object data field writes nothing but still counts as success.
            JSONObject data = new JSONObject(reply).optJSONObject("data");
            if (data != null) {
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = data.get(key);
                    // Integer, Long and Boolean keep their Bundle types, and everything else
                    // becomes a string. For example, {"port":8080,"token":"t","ext":{"a":1}} gives
                    // putInt port 8080, putString token "t" and putString ext "{\"a\":1}", and a
                    // Double such as 1.5 becomes "1.5". Existing keys in params are overwritten.
                    if (value instanceof Integer) {
                        params.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        params.putLong(key, (Long) value);
                    } else if (value instanceof Boolean) {
                        params.putBoolean(key, (Boolean) value);
                    } else if (value != JSONObject.NULL) {
                        params.putString(key, value.toString());
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.info(TAG, "applyReply error " + e.getMessage());
            return false;
        }
    }

    public String renewalClientToken(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/clientToken/renewal", params, callback);
    }

    public String recordCodec(Bundle params) {
        // Synchronous; the raw reply is returned without checking its code.
        return call("/cpc/v1/streaming/recordCodec", params, null);
    }

    // ------------------------------------------------------------ device

    public String requestPhoneInfo(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/phone/info", params, callback);
    }

    public String requestUserPhoneIp(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/phone/ip", params, callback);
    }

    public String requestRoot(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/phone/root", params, callback);
    }

    public String reboot(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/phone/reboot", params, callback);
    }

    public String swapMachine(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/phone/swapMachine", params, callback);
    }

    public String requestAliCloudGatewayTicket(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/phone/gatewayTicket", params, callback);
    }

    public String requestTelriBexClassify(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/phone/classify/list", params, callback);
    }

    public String switchTelriBexClassify(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/phone/classify/switch", params, callback);
    }

    public String createDeviceBatchTask(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/device/batchTask/create", params, callback);
    }

    public String getDeviceAppIntersect(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/device/appIntersect", params, callback);
    }

    public String getDeviceLocationAreas(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/device/location/areas", params, callback);
    }

    public String getDeviceLocationStatus(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/device/location/status", params, callback);
    }

    public String modifyDeviceLocation(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/device/location/modify", params, callback);
    }

    public String cancelModifiedDeviceLocation(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/device/location/cancel", params, callback);
    }

    public String refreshRealDeviceIdMapping(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/device/realDeviceId/refresh", params, callback);
    }

    /**
     * Only the two master types are matched; any other value, null included, goes to the audience
     * close path.
     */
    public String requestCloudShare(CloudShareApiType type, Bundle params, ResponseCallback callback) {
        String path;
        if (type == CloudShareApiType.SHARE_API_TYPE_MASTER_AUTH_REVIEW) {
            path = "/cpc/v1/share/master/authReview";
        } else if (type == CloudShareApiType.SHARE_API_TYPE_MASTER_CANCEL_PERMISSION) {
            path = "/cpc/v1/share/master/cancelPermission";
        } else {
            path = "/cpc/v1/share/audience/closePermission";
        }
        return call(path, params, callback);
    }

    // ------------------------------------------------------------ screenshots, logs, config

    public String notifyScreenshot(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/screenshot/notify", params, callback);
    }

    public String requestUploadLogTempUrl(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/log/uploadUrl", params, callback);
    }

    public String reportObsLogRecord(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/log/record", params, callback);
    }

    public String requestSystemAnnouncement(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/announcement", params, callback);
    }

    public String reportInstallBlackList(Bundle params, ResponseCallback callback) {
        return call("/cpc/v1/installBlackList", params, callback);
    }

    public String downloadI18nConfig(String language, String lan, Bundle params) {
        // Works on a copy, so the caller's bundle is untouched; a null params is allowed. language
        // and lan overwrite keys of the same name.
        Bundle request = params == null ? new Bundle() : new Bundle(params);
        request.putString("language", language);
        request.putString("lan", lan);
        // Synchronous call; the body comes back unchecked.
        return call("/cpc/v1/i18n/config", request, null);
    }

    // ------------------------------------------------------------ open api

    public String deviceDistribute(Bundle params, ResponseCallback callback) {
        return call("/openapi/v1/device/distribute", params, callback);
    }

    public String getDeviceList(Bundle params, ResponseCallback callback) {
        return call("/openapi/v1/device/list", params, callback);
    }

    public String deviceRecycle(Bundle params, ResponseCallback callback) {
        return call("/openapi/v1/device/recycle", params, callback);
    }

    public String getAllInOneInfo(Bundle params, ResponseCallback callback) {
        return call("/openapi/v1/allInOne/info", params, callback);
    }

    public String getTempAuthToken(Bundle params, ResponseCallback callback) {
        return call("/openapi/v1/auth/tempToken", params, callback);
    }

    public String registerUserId(Bundle params, ResponseCallback callback) {
        return call("/openapi/v1/user/register", params, callback);
    }

    public String getUserIdByPhoneNumber(Bundle params, ResponseCallback callback) {
        return call("/openapi/v1/user/byPhoneNumber", params, callback);
    }

    public String getUserWorkerDomainByBakTopDomainName(Bundle params, ResponseCallback callback) {
        return call("/openapi/v1/user/workerDomain", params, callback);
    }

    public String getSdkLatestFixVersion(Bundle params, ResponseCallback callback) {
        return call("/openapi/v1/sdk/fixVersion/latest", params, callback);
    }

    public String reportSdkInstallFixResult(Bundle params, ResponseCallback callback) {
        return call("/openapi/v1/sdk/fixVersion/report", params, callback);
    }

    // ------------------------------------------------------------ shields

    public String initFireShieldStrategy(Bundle params, ResponseCallback callback) {
        // The shield methods are meant for instances from CpcApiManager.getShieldServer, whose
        // headers carry the caller's tenant values.
        return call("/fireShield/v1/strategy/init", params, callback);
    }

    public String checkFireShieldStrategy(Bundle params, String strategyData, ResponseCallback callback) {
        // Copied so strategyData is added without changing the caller's bundle.
        Bundle request = new Bundle(params);
        request.putString("strategyData", strategyData);
        return call("/fireShield/v1/check/realDevice", request, callback);
    }

    public String reportSpeedShieldCollect(Bundle params, String collectData) {
        // Copied as in checkFireShieldStrategy; this report is always synchronous.
        Bundle request = new Bundle(params);
        request.putString("collectData", collectData);
        return call("/fireShield/v1/collect/report", request, null);
    }

    public String checkSpeedShield(Bundle params, ResponseCallback callback) {
        // Passed through unchanged like the other endpoints.
        return call("/speedShield/v1/check", params, callback);
    }
}
