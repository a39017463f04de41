/*
 * Builds and sends signed JSON requests to a service host chosen from the shared env setting, and
 * offers many thin endpoint wrappers built on that path. Most wrappers resolve an API id from
 * resources and call sendGenericRequest, which copies the caller's Bundle, can swap in an auth
 * token, resolves the host, builds a JSON body and headers, posts, checks the HTTP result and
 * returns the raw body. The signing helpers URL-encode values, add a millisecond timestamp t, and
 * hash the sorted values with MD5 to produce sign. State shared with the parent class includes
 * env, which several methods default to PRO_CLUSTER when null, and sessionBundle, which
 * openSharedDevice fills and some requests read headers from. Failures surface as the original
 * Throwable through sneakyThrow rather than as wrapped exceptions.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.api.StringBuilderHelper;
import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.launch.PlayerLauncher;
import com.zallevan.client.player.ExceptionLogUtils;
import com.zallevan.client.utils.Utils;
import com.cylara.https.HttpHelper;
import com.cylara.utils.ByteUtil;
import com.cylara.utils.Log;
import com.galravex.telribex.R;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IRequestV2 extends IRequest {

    /**
     * Turns a comma-separated rights string into a JSON array; for example "r1,r2" becomes
     * ["r1","r2"]. A missing or empty value returns null, and the caller then leaves the key
     * unchanged.
     */
    private JSONArray parseRightsArray(Bundle params) {
        String rights = params.getString("rights");
        if(!TextUtils.isEmpty(rights)){
            JSONArray array=new JSONArray();
            String[] split = rights.split(",");
            if(split!=null){
                for(String item:split){
                    array.put(item);
                }
            }
            Log.info("IRequestV2"," rights array is "+array);
            return array;
        }
        return null;
    }
    /**
     * Starts from the inherited buildHeader with the ACCESS_TOKEN mode, then adds JSON content
     * headers and the traceCode taken from the same params.
     */
    public Map<String, String> buildHeaderJson(Bundle params){
        Map<String, String> header=buildHeader(params,"ACCESS_TOKEN");
        header.put("Content-Type", "application/json");
        header.put("Accept", "application/json");
        header.put("Charset", "UTF-8");
        header.put("traceCode",params.getString("traceCode"));
        return header;
    }
    /**
     * Builds a query string of k=encodedValue pairs, then t and sign. Only the encoded values, not
     * the keys, feed the signature. For example {a:"x y"} at time 1000 gives values
     * ["x+y","1000"], which sort to "1000&x+y" before hashing, and the output is
     * "a=x+y&t=1000&sign=<hex>". Pair order follows the map's key iteration order.
     */
    public String buildParams(Map<String, String> params) {
        List<String> values = new ArrayList<String>();
        String value;
        StringBuilder stringBuilder=new StringBuilder();
        if (params != null && !params.isEmpty()) {
            Set<String> keys = params.keySet();
            for (String k : keys) {
                value = params.get(k);
                if(value==null){
                    value="";
                }
                // An incoming sign is skipped so it is neither sent twice nor folded into its own
                // signature.
                if(k.equals("sign")) {
                    continue;
                }
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                    values.add(value);
                    stringBuilder.append(k).append("=").append(value).append("&");
                }catch (Exception e){
                    ExceptionLogUtils.logException(e,k);
                }
            }
        }

        // The timestamp is always appended, so the list given to buildSignValueV2 has at least one
        // entry, which that method needs because it reads index 0.
        String currentTime=String.valueOf(System.currentTimeMillis());
        stringBuilder.append("t=").append(currentTime).append("&");
        values.add(currentTime);

        String signValue = buildSignValueV2(values);
        if(signValue==null){
            signValue="";
        }
        stringBuilder.append("sign=").append(signValue);

        return stringBuilder.toString();
    }

    /**
     * Same encoding and signing as buildParams but gathered into a JSONObject; the values stay
     * URL-encoded even inside the JSON, and the signature covers them in that form.
     */
    public JSONObject buildParamsBodyJson(Map<String, String> params) {
        try {
            String value;
            JSONObject jsonObject=new JSONObject();
            List<String> values = new ArrayList<String>();
            if (params != null && !params.isEmpty()) {
                Set<String> keys = params.keySet();
                for (String k : keys) {
                    value = params.get(k);
                    if(value==null){
                        value="";
                    }
                    if(k.equals("sign")) {
                        continue;
                    }
                    try {
                        value = URLEncoder.encode(value, "UTF-8");
                        values.add(value);
                        jsonObject.putOpt(k, value);
                    }catch (Exception e){
                        ExceptionLogUtils.logException(e,k);
                    }
                }
            }

            String currentTime=String.valueOf(System.currentTimeMillis());
            jsonObject.putOpt("t", currentTime);
            values.add(currentTime);

            String signValue = buildSignValueV2(values);
            if(signValue==null){
                signValue="";
            }
            jsonObject.putOpt("sign", signValue);
            Log.error("IRequestV2","======> buildParamsBody "+jsonObject.toString());
            return jsonObject;
        } catch (Throwable t) {
            // Checked exceptions from JSONObject.putOpt leave through sneakyThrow unchanged
            // instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Same as buildParamsBodyJson except that no sign is computed or added; t is still included.
     */
    public JSONObject buildParamsBodyJsonNotSignValue(Map<String, String> params) {
        try {
            String value;
            JSONObject jsonObject=new JSONObject();
            if (params != null && !params.isEmpty()) {
                Set<String> keys = params.keySet();
                for (String k : keys) {
                    value = params.get(k);
                    if(value==null){
                        value="";
                    }
                    if(k.equals("sign")) {
                        continue;
                    }
                    try {
                        value = URLEncoder.encode(value, "UTF-8");
                        jsonObject.putOpt(k, value);
                    }catch (Exception e){
                        ExceptionLogUtils.logException(e,k);
                    }
                }
            }

            String currentTime=String.valueOf(System.currentTimeMillis());
            jsonObject.putOpt("t", currentTime);
            Log.error("IRequestV2","======> buildParamsBodyJsonNotSignValue "+jsonObject.toString());
            return jsonObject;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**
     * Sorts the given list in place by String.compareTo, joins it with "&", and returns the
     * lowercase-or-uppercase hex form that ByteUtil.toHex makes from the MD5 digest. For example
     * ["b","a"] hashes "a&b". The list must not be empty, or list.get(0) throws. A digest failure
     * returns null, which both callers replace with an empty sign.
     */
    public String buildSignValueV2(List<String> list) {
        if(list.size()>1){
            Collections.sort(list, new Comparator<String>() {
                public int compare(String name1, String name2) {
                    return name1.compareTo(name2);
                }
            });
        }
        StringBuilder sb = new StringBuilder();
        sb.append(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            sb.append("&");
            sb.append(list.get(i));
        }
        Log.info("BSV-2 ",sb.toString());
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            // getBytes() with no argument uses the platform default charset, so non-ASCII content
            // hashes according to that charset.
            instance.update(sb.toString().getBytes());
            return ByteUtil.toHex(instance.digest());
        } catch (Exception exception) {
            ExceptionLogUtils.logException(exception, "IRequestV2");
            return null;
        }
    }



    /**
     * Like the other one-line wrappers below, this only selects the endpoint resource; copying,
     * auth, signing and error checks all happen in sendGenericRequest.
     */
    public String captureScreenshot(Context context, Bundle params) {
        String reqApi = context.getResources().getString(R.string.api_capture_screenshot);
        return sendGenericRequest(context, reqApi, params);
    }

    public String createShare(Context context, Bundle params) {
        String reqApi = context.getResources().getString(R.string.api_create_share);
        return sendGenericRequest(context, reqApi, params);
    }

    public String finishShare(Context context, Bundle params) {
        String reqApi = context.getResources().getString(R.string.api_finish_share);
        return sendGenericRequest(context, reqApi, params);
    }

    public String getAvailableDevices(Context context, Bundle params) {
        String reqApi = context.getResources().getString(R.string.api_get_available_devices);
        return sendGenericRequest(context, reqApi, params);
    }

    /**
     * When the response has a data object, it is returned only if data.status is 50 and data.url
     * is non-empty; any other status, such as 20, throws AcsPlayerException carrying the whole
     * response. An empty response or one without data is returned unchanged.
     */
    public String getCaptureScreenshotUrl(Context context, Bundle params) {
        try {
            Log.info("IRequestV2", " do pollingGetCaptureScreenshotUrl getCaptureScreenshotUrl ");
            String reqApi = context.getResources().getString(R.string.api_get_room_screenshot_url);
            String result  = sendGenericRequest(context, reqApi, params);
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                JSONObject innerObj = json.optJSONObject("data");
                if (innerObj != null) {
                    int status = innerObj.optInt("status");
                    String url = innerObj.optString("url");
                    if (status == 50 && !TextUtils.isEmpty(url)) {
                       return result;
                    } else {
                        throw new AcsPlayerException(result);
                    }
                }
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public String getDevicesShareList(Context context, Bundle params) {
        String reqApi = context.getResources().getString(R.string.api_get_devices_sharing_list);
        return sendGenericRequest(context, reqApi, params);
    }

    /**
     * Same as buildHttpRequest but with the host resolved by getServerHostV2.
     */
    public HttpHelper.RequestParams getHttpRequestV2(Context context, String reqApi, int timeout) {
        return buildHttpRequest(context, getServerHostV2(context), reqApi, timeout);
    }

    /**
     * Any Exception, including checked ones rethrown by sendGenericRequest, is logged and replaced
     * with "{}", so callers always get parseable JSON.
     */
    public String getInstallBlackList(Context context, Bundle params) {
        try {
            String reqApi =context.getResources().getString(R.string.api_get_install_black_list);
            return sendGenericRequest(context, reqApi, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }

    public String getLogUploadObsUrl(Context context, Bundle params) {
        Log.info("IRequestV2", " do getLogUploadUrl ");
        String reqApi = context.getResources().getString(R.string.api_client_get_log_upload_url);
        String result = sendGenericRequest(context, reqApi, params);
        return result;
    }

    /**
     * memberId falls back to getMemId() when the Bundle lacks it. The three fields are moved into
     * a signed JSON body, and the headers come from sessionBundle, not from params.
     */
    public String getPlayerLicenseVerify(Context context, String reqApi, Bundle params) {
        try {
            Log.info("IRequestV2", "getPlayerLicenseVerify" + " bundle keys " + params.keySet());
            String memberId = params.getString("memberId", getMemId());
            HttpHelper.RequestParams request = getHttpRequestV2(context, reqApi, 5000);
            // add body data
            android.util.Log.i("IRequestV2", "getPlayerLicenseVerify memberId " + memberId);
            request.params.put("fkMemberId", memberId);
            request.params.put("pkg", params.getString("pkgName"));
            request.params.put("token", params.getString("token"));
            request.body = buildParamsBodyJson(request.params).toString().getBytes("UTF-8");
            request.headers = buildHeaderJson(sessionBundle);
            // params is cleared once its contents are in the body, so the fields are sent only in
            // the body.
            request.params = null;
            HttpHelper.HttpResponse result = HttpHelper.post(request);
            checkHttpResult(result);
            // Returns only the data object as text; if the response has no data object, toString
            // on null throws and the exception propagates.
            return new JSONObject(result.body).optJSONObject("data").toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends tenantId and, when obtainable, imei and mac in an unsigned body; a failure reading
     * either device value is printed and skipped, so the request still goes out without the
     * missing field.
     */
    public String getSdkConfigInit(Context context, Bundle params) {
        try {

            Log.info("IRequestV2", "getSdkConfigInit" + " bundle " + params.toString());
            String memberId = params.getString("memberId", getMemId());
            String reqApi = context.getResources().getString(R.string.api_client_sdk_config_init);
            HttpHelper.RequestParams request = getHttpRequestV2(context, reqApi, 5000);
            // add body data
            request.params.put("tenantId", memberId);
            try {
                // Both device values share one try block, so if getDeviceId throws, mac is skipped
                // as well.
                request.params.put("imei", Utils.getDeviceId());
                request.params.put("mac", Utils.getMacAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }
            request.body = buildParamsBodyJsonNotSignValue(request.params).toString().getBytes("UTF-8");
            request.headers = buildHeaderJson(sessionBundle);
            request.params = null;
            HttpHelper.HttpResponse result = HttpHelper.post(request);
            checkHttpResult(result);
            return new JSONObject(result.body).optJSONObject("data").toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The resource access_url_extra_service_ plus env's value selects the host; for a value v the
     * lookup name is access_url_extra_service_v. An empty value falls back to PRO_CLUSTER's value.
     * If the lookup throws, the sqc default read first is kept, and the application id is appended
     * in every case.
     */
    public String getServerHostV2(Context applicationContext) {

        // Writes the shared env field, so later calls see PRO_CLUSTER as set rather than null.
        if (env == null) {
            env = CloudAppEnv.PRO_CLUSTER;
        }
        String encryption = env.getValue();
        String host_url = applicationContext.getResources().getString(R.string.access_url_extra_service_sqc);
        try {
            if (TextUtils.isEmpty(encryption)) {
                encryption = CloudAppEnv.PRO_CLUSTER.getValue();
            }
            int id = Utils.getStringResId(applicationContext, "access_url_extra_service_" + encryption);
            host_url = applicationContext.getResources().getString(id);
        }catch (Exception e){
            e.getMessage();
        }
        String host = host_url + getSCApplicationId(applicationContext);
        DispatchConcatLogHelper.logConcatStrings("getHost ", host, "IRequestV2");
        return host;
    }

    /**
     * Uses GET, unlike the other requests here, and takes tenantId from getMemId(). The resource
     * lookup is not guarded as it is in getServerHostV2, so a failed lookup propagates. It returns
     * data as text, or "" when data is absent.
     */
    public String getServiceAlertInfo(Context context, Bundle params) {
        try {
            if (env == null) {
                env = CloudAppEnv.PRO_CLUSTER;
            }
            String encryption = env.getValue();
            Log.info("IRequestV2", StringBuilderHelper.concatStrings("getServiceAlertInfo Env ", encryption, ", mMemberId = ")
                    .append(getMemId()).toString());
            int id = Utils.getStringResId(context, "access_url_extra_service_" + encryption);
            String host_url = context.getResources().getString(id);
            // Only an empty string falls back to the sqc host here; sendGenericRequest uses the
            // same rule.
            String host = TextUtils.isEmpty(host_url) ? context.getResources().getString(R.string.access_url_extra_service_sqc) : host_url;
            HttpHelper.RequestParams request = buildHttpRequest(context, host + getSCApplicationId(context), context.getString(R.string.api_get_alert_message), 5000);
            // add body data
            request.params.put("tenantId", getMemId());
            HttpHelper.HttpResponse result = HttpHelper.get(request);
            checkHttpResult(result);
            JSONObject json = new JSONObject(result.body);
            Object dataObj = json.opt("data");
            return dataObj != null ? dataObj.toString() : "";
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public String getShareDevicesReconnect(Context context, Bundle params) {
        String reqApi = context.getResources().getString(R.string.api_share_devices_check_reconnect);
        return sendGenericRequest(context, reqApi, params);
    }

    public String getShareList(Context context, Bundle params) {
        String reqApi = context.getResources().getString(R.string.api_get_sharing_list);
        return sendGenericRequest(context, reqApi, params);
    }

    public String getSharingDevices(Context context, Bundle params) {
        String reqApi = context.getResources().getString(R.string.api_get_sharing_devices);
        return sendGenericRequest(context, reqApi, params);
    }

    public String getShearedDevices(Context context, Bundle params) {
        String reqApi = context.getResources().getString(R.string.api_get_sheared_devices);
        return sendGenericRequest(context, reqApi, params);
    }

    public void openSharedDevice(Context context, Bundle params) {
        try {
            // authFeature and devType are set only when absent, but serviceType is always
            // overwritten: 30 in cloud app mode, otherwise 10.
            if(!params.containsKey("authFeature")){
                params.putString("authFeature","cloudapp");
            }
            if(!params.containsKey("devType")){
                params.putString("devType","android-sdk");
            }
            if (PlayerLauncher.getInstance().isCloudAppMode()) {
                params.putInt("serviceType", 30);
            } else {
                params.putInt("serviceType", 10);
            }
            String result = "";
            String api = context.getResources().getString(R.string.api_sheared_device_openstream);
            String host =api;
            result = sendGenericRequest(context,host, params);

            JSONObject json = new JSONObject(result);
            json.optJSONObject("data");
            // The parsed response goes to the inherited assembleStreamBundle with params, and
            // every key in params is then copied into sessionBundle, so later requests that read
            // sessionBundle see this session.
            assembleStreamBundle(params, json);
            sessionBundle.putAll(params);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    public String reportObsLogRecord(Context context, Bundle params) {
        String ret = "";
        // Writes tenantId into the caller's own Bundle before sending, so that change stays
        // visible to the caller afterwards.
        params.putString("tenantId", getMemId());
        String reqApi = context.getResources().getString(R.string.api_client_report_obs_save_log_record);
        ret = sendGenericRequest(context, reqApi, params);
        return ret;
    }

    @Override
    public void restartAfterBusy(Context context, Bundle params) {
        // A restart after a busy state reopens the shared device with the same params, so it
        // repeats the defaults, serviceType choice and sessionBundle update of openSharedDevice.
        openSharedDevice(context, params);
    }

    public String roomRightGrant(Context context, Bundle params) {
        JSONArray rightsArray = parseRightsArray(params);
        if (rightsArray != null) {
            // The CSV is replaced by JSON array text in params, because sendGenericRequest parses
            // rights with new JSONArray; for example "r1,r2" becomes ["r1","r2"]. Plain CSV
            // reaching sendGenericRequest would fail that parse.
            params.putString("rights", rightsArray.toString());
        }
        String reqApi = context.getResources().getString(R.string.api_room_right_grant);
        return sendGenericRequest(context, reqApi, params);
    }

    public String roomRightRefresh(Context context, Bundle params) {
        String reqApi = context.getResources().getString(R.string.api_room_right_refresh);
        return sendGenericRequest(context, reqApi, params);
    }

    public String sendGenericRequest(Context context, String reqApi, Bundle params) {
        try {
            // Works on a copy so that removing keys and swapping tokens do not change the caller's
            // Bundle itself.
            Bundle params_bk = new Bundle(params);
            removeExcessKeys(params_bk);
            // basic info for authentication

            if(Utils.isUseAuthToken(params_bk)){
                // The incoming token is kept under originalAccessToken on the copy before
                // getAuthToken runs with that copy.
                params_bk.putString("originalAccessToken",params_bk.getString("accessToken"));
                getAuthToken(context,params_bk);
            }

            if (env == null) {
                env = CloudAppEnv.PRO_CLUSTER;
            }
            String encryption = env.getValue();
            Log.info("IRequestV2", "sendGenericRequest " + "Env " + encryption  + ", reqApi " + reqApi + ", bundle keys " + params_bk.keySet());

            int id = Utils.getStringResId(context, "access_url_extra_service_" + encryption);
            String host_url = context.getResources().getString(id);
            String host = TextUtils.isEmpty(host_url) ? context.getResources().getString(R.string.access_url_extra_service_sqc) : host_url;
            HttpHelper.RequestParams request = buildHttpRequest(context, host + getSCApplicationId(context), reqApi, 5000);
            parseBundleRequestParams(params_bk, request);
            // The body is built by the inherited buildJsonParams from the request params, the
            // copy's secretKey and the copy itself; rights is added afterwards as a real JSON
            // array, not as a string.
            JSONObject body_data = buildJsonParams(request.params, params_bk.getString("secretKey"), params_bk);
            String rights = params_bk.getString("rights");
            if(!TextUtils.isEmpty(rights)){
                JSONArray array=new JSONArray(rights);
                body_data.putOpt("rights",array);
            }
            request.body = body_data.toString().getBytes("UTF-8");
            Log.info("IRequestV2", " body == " + body_data);
            request.headers = buildHeaderJson(params_bk);
            // Cleared after the body is set, so the parameters are sent only in the JSON body.
            request.params = null;
            HttpHelper.HttpResponse result = HttpHelper.post(request);
            // checkHttpResult runs before the body is returned, so callers receive only bodies
            // that pass its check, and failures arrive as thrown exceptions.
            checkHttpResult(result);
            return result.body;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Two-argument form that fixes the endpoint to api_check_token_reconnect.
     */
    public String getPlayerLicenseVerify(Context context, Bundle params) {
        String reqApi = context.getString(R.string.api_check_token_reconnect);
        return getPlayerLicenseVerify(context, reqApi, params);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unwrapped. The
        // RuntimeException return type is never produced; it only lets callers write "throw
        // sneakyThrow(t)" so the compiler sees every path end.
        throw (T) thrown;
    }

}
