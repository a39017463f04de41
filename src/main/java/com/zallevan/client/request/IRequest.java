/*
 * Makes the client's HTTP calls to a remote streaming service and keeps the session state those
 * calls share. Each call takes a host chosen by the static env from string resources and adds
 * parameters and headers taken from a Bundle. It serialises the parameters with buildParams
 * (MD5-signed by buildSignValue) or HttpHelper.buildSignedQuery, and checks the reply with
 * checkHttpResult, which turns failures into AcsPlayerException. A start goes from start to a
 * queue call or straight to autoStream, then getAsyncAutoStreamResult when async, then
 * parseStreamingResult, which polls getBackupSate, calls openStreaming and ends in
 * assembleStreamBundle filling sessionBundle. env, memberId and projectId are static; checked
 * exceptions leave unchecked through sneakyThrow.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.core.app.ActivityCompat;

import com.zallevan.client.api.BooleanConcatLogHelper;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.api.IntConcatLogHelper;
import com.zallevan.client.api.StringBuilderHelper;
import com.zallevan.client.api.StringInfoLogHelper;
import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.config.LanguageConfig;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.launch.LaunchParams;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.ExceptionLogUtils;
import com.zallevan.client.player.RtsaInterfaceHelper;
import com.zallevan.client.queue.QueueManager;
import com.zallevan.client.trace.ElkCpcStreamTracer;
import com.zallevan.client.trace.TraceReporter;
import com.zallevan.client.trace.ElkConstants;
import com.zallevan.client.utils.DomainUtils;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.utils.UrlUtils;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.https.HttpHelper;
import com.cylara.utils.AppContext;
import com.cylara.utils.CryptoUtil;
import com.cylara.utils.DeviceInfo;
import com.cylara.utils.ByteUtil;
import com.cylara.utils.Log;
import com.galravex.telribex.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Subclasses supply recycle. Everything else is shared behaviour they may override, such as
 * restartAfterBusy, which openStreaming calls when the server reports code 10008.
 */
public abstract class IRequest {
    private static final String TAG = "IRequest";
    /**
     * When non-empty, getHost puts this between the base host and the application id, giving host
     * + projectId + "/" + applicationId instead of host + applicationId. Being static, one setting
     * applies to every instance.
     */
    public static String projectId;
    /**
     * Static, so it is shared by all instances. setEnv sets it when the environment changes,
     * getMemId and queryConfigInfo fill it lazily, and a non-empty memberId from a stream result
     * overwrites it in assembleStreamBundle. queryConfigInfo formats it into the config URL.
     */
    private static String memberId;
    /**
     * Per-instance session state. Most requests take their headers, tokens and ids from it, and
     * stream results are written back into it. The reference is final, so putBundle and
     * getUserPhoneIP replace its contents rather than the object.
     */
    public final Bundle sessionBundle = new Bundle();
    /**
     * Selects which resources are looked up by name, for example access_url_ plus env.getValue().
     * Several methods reset a null value to PRO_CLUSTER before using it.
     */
    public static CloudAppEnv env = CloudAppEnv.PRO_CLUSTER;
    /**
     * Milliseconds recorded when autoStream(Context) begins. parseStreamingResult subtracts it
     * from the end time to log how long the whole start took, retries included.
     */
    public long autoStreamStartTime = 0L;

    public abstract void recycle();

    /**
     * memberId is rewritten only when the environment actually changes, so calling this again with
     * the current env keeps a memberId the server assigned earlier. LOCAL maps to "11", PRO to
     * "415" and every other env to "159". For example, switching from PRO to PRO_CLUSTER sets
     * "159".
     */
    public static void setEnv(CloudAppEnv env) {
        if (IRequest.env != env) {
            android.util.Log.i(TAG, new StringBuilder(" setEnv = ").append(env.getValue()).append(", update memberId").toString());
            if (env == CloudAppEnv.LOCAL) {
                IRequest.memberId = "11";
            } else {
                IRequest.memberId = env == CloudAppEnv.PRO ? "415" : "159";
            }
        }
        IRequest.env = env;
    }

    public static CloudAppEnv getEnv() {
        return env;
    }

    /**
     * Fetches a URL with GET and 5-second connect and read timeouts, and returns the body with its
     * line breaks removed. A failure while reading the body yields "". A failure to connect, or
     * the IOException HttpURLConnection raises from getInputStream for an error status, leaves
     * through sneakyThrow.
     */
    public static String downloadStringFile(final String urlStr) {
        try {
            final URL url = new URL(urlStr);
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.connect();
            final InputStream inputStream = conn.getInputStream();
            String response;
            try {
                // readStreamToString closes the stream itself; the close in finally also covers
                // the case where reading threw before that close was reached.
                response = readStreamToString(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
                response = "";
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                conn.disconnect();
            }
            return response;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Joins every line without separators, so a body of "a\nb" comes back as "ab". The reader uses
     * the platform default charset. Each of the three closes sits in its own try, so a failing
     * close is printed and neither stops the others nor loses the result.
     */
    private static String readStreamToString(final InputStream inputStream) throws IOException {
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String response = "";
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            response = response + line;
        }
        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            inputStreamReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Always reads the access_app_gray resource, whatever env is; env only appears in the log.
     * getHost uses the value when CloudAppClient.sServerGrayTest is set.
     */
    public static String getGrayApplicationId(final Context context) {
        final String grayApplicationId = context.getString(R.string.access_app_gray);
        Log.info(TAG, String.format("getGrayApplicationId env is %s , application id  is %s", env.toString(), grayApplicationId));
        return grayApplicationId;
    }

    /**
     * Looks up the application id resource named access_app_ plus env.getValue().
     * Utils.getStringResId returning 0 means there is no such resource, and the pro-cluster id is
     * used instead. getHost(Context, String) then appends the id to the base host.
     */
    public static String getHost(final Context context) {
        if (env == null) {
            env = CloudAppEnv.PRO_CLUSTER;
        }
        int resId = Utils.getStringResId(context, "access_app_" + env.getValue());
        if (resId == 0) {
            resId = R.string.access_app_pro_cluster;
        }
        return getHost(context, context.getString(resId));
    }

    /**
     * POSTs params as UTF-8 JSON with 20-second timeouts and returns a wrapper object rather than
     * the parsed reply. code holds the HTTP status and data holds the raw body as a string. For
     * example, a 404 with body "x" returns {"code":404,"data":"x"}.
     */
    public static JSONObject postJson(final String url, final JSONObject params) {
        try {
            final URL requestUrl = new URL(url);
            final HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(params.toString().getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
            // Reading the status first lets the body come from the error stream below when
            // getInputStream throws for an error status.
            int statusCode = conn.getResponseCode();
            Log.info(TAG, "postJson responseCode is " + statusCode);
            InputStream is;
            try {
                is = conn.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
                is = null;
            }
            if (is == null) {
                is = conn.getErrorStream();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            String response = "";
            while ((line = reader.readLine()) != null) {
                response = response + line;
            }
            reader.close();
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("code", statusCode);
            jsonObject.putOpt("data", response);
            conn.disconnect();
            return jsonObject;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends params as a UTF-8 JSON body without any signature. It returns the response body, or
     * null when any Exception occurs on the way, after printing the stack trace. The finally block
     * closes the output stream and disconnects on both paths; an IOException from that close
     * escapes through sneakyThrow. The upload*Trace methods send through here and ignore the
     * result.
     */
    public static String postJsonUnSign(final JSONObject params, final String url) {
        try {
            HttpURLConnection connection = null;
            OutputStream os = null;
            try {
                params.toString();
                final URL targetUrl = new URL(url);
                connection = (HttpURLConnection) targetUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.connect();
                os = connection.getOutputStream();
                os.write(params.toString().getBytes("UTF-8"));
                final String postJsonUnSign = readStreamToString(connection.getInputStream());
                os.flush();
                os.close();
                connection.disconnect();
                return postJsonUnSign;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (os != null) {
                    os.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Static, so from the next request on it changes the host getHost builds for every instance.
     */
    public static void setProjectId(final String projectId) {
        IRequest.projectId = projectId;
    }

    /**
     * A thread whose interrupt flag is already set starts nothing, so a cancelled worker sends no
     * new request. Otherwise the start time is recorded for parseStreamingResult's cost log and
     * the first attempt goes to api_start at retry 0.
     */
    public void autoStream(final Context context) {
        if (Thread.currentThread().isInterrupted()) {
            Log.info(TAG, " =====isInterrupted==== ");
            return;
        }
        autoStreamStartTime = System.currentTimeMillis();
        Log.info(TAG, new StringBuilder("autoStream start  = ").append(autoStreamStartTime).toString());
        autoStream(context, context.getString(R.string.api_start), 0);
    }

    /**
     * The bundle argument is ignored. The restart runs autoStream on sessionBundle and resets
     * autoStreamStartTime.
     */
    public void restartAfterBusy(final Context context, final Bundle bundle) {
        autoStream(context);
    }

    /**
     * Decides whether a failed call is repeated, matching originCode by substring. It retries when
     * originCode contains "10023" or "10008", or when code is 5021101 and originCode contains
     * "503". checkHttpResult reports a non-200 status as code 5021101 with the status text as
     * originCode. So an HTTP 503 retries, while an HTTP 500 (originCode "500") does not.
     */
    public boolean needRetry(final String originCode, final int code) {
        if (originCode.contains(String.valueOf(10023)) || originCode.contains(String.valueOf(10008))) {
            return true;
        }
        return 5021101 == code && originCode.contains(String.valueOf(503));
    }

    /**
     * Copies a successful stream result into bundle and passes it to LaunchParams.save.
     * result.code must be 1, otherwise a RuntimeException carrying result.message is thrown. data
     * must hold roomSession and roomPlayerSession, because getString throws for a missing key.
     * roomPlayerSession is stored under "token".
     */
    public void assembleStreamBundle(final Bundle bundle, final JSONObject result) {
        try {
            if (result.getInt("code") == 1) {
                final JSONObject data = result.getJSONObject("data");
                bundle.putString("roomSession", data.getString("roomSession"));
                bundle.putString("token", data.getString("roomPlayerSession"));
                if (data.has("portmaps") && !TextUtils.isEmpty(data.getString("portmaps"))) {
                    bundle.putString("portmaps", data.getString("portmaps"));
                }
                // accessInfos, when present and not JSON null, is written under the same
                // "portmaps" key and so replaces any portmaps value.
                if (data.has("accessInfos") && !data.isNull("accessInfos") && !TextUtils.isEmpty(data.getString("accessInfos"))) {
                    bundle.putString("portmaps", data.getString("accessInfos"));
                }
                // The external endpoint is preferred. If its address is empty or its aport is 0,
                // the internal endpoint is read instead; for example, external
                // {"address":"","aport":8000} falls through to internal. When internal is absent,
                // the external values stay and profileResult becomes null, which later skips
                // addUserPhoneInfo.
                JSONObject profileResult = data.optJSONObject("external");
                // maxTrialTime goes into sessionBundle, not into the bundle argument, and only
                // when the server sent it; -1 marks its absence.
                int maxTrialTime = data.optInt("maxTrialTime", -1);
                if (-1 != maxTrialTime && null != sessionBundle) {
                    sessionBundle.putInt("maxTrialTime", maxTrialTime);
                }
                String address = "";
                int aport = 0;
                int atype = 0;
                if (profileResult != null) {
                    address = profileResult.optString("address");
                    aport = profileResult.optInt("aport", 0);
                    atype = profileResult.optInt("atype", 0);
                }
                if (address.isEmpty() || aport == 0) {
                    profileResult = data.optJSONObject("internal");
                    if (profileResult != null) {
                        address = profileResult.optString("address");
                        aport = profileResult.optInt("aport", 0);
                        atype = profileResult.optInt("atype", 0);
                    }
                }
                bundle.putString("address", address);
                bundle.putInt("aport", aport);
                // A realAtype already present in the bundle overrides the atype the server sent.
                if (bundle.containsKey("realAtype")) {
                    atype = bundle.getInt("realAtype");
                    IntConcatLogHelper.logConcatInt("atype change to use realAtype= ", atype, TAG);
                }
                bundle.putInt("atype", atype);
                bundle.putString("buildDevice", data.optString("buildDevice", ""));
                bundle.putString("deviceId", data.optString("deviceId", ""));
                // With no userPhoneId, userId stands in for it and is stored, so buildHeader later
                // sends it as phone_id.
                String userPhoneId = bundle.getString("userPhoneId", "");
                if (TextUtils.isEmpty(userPhoneId)) {
                    userPhoneId = bundle.getString("userId");
                    bundle.putString("userPhoneId", userPhoneId);
                }
                // A non-empty server memberId replaces the static value for every instance.
                // Otherwise getMemId supplies the existing value or the default.
                final String memberId = data.optString("memberId", "");
                Log.info(TAG, "autostream memberId = " + memberId);
                if (!TextUtils.isEmpty(memberId)) {
                    setMemberId(memberId);
                }
                bundle.putString("memberId", getMemId());
                // A failing save is printed and ignored, so the caller still gets the filled
                // bundle.
                try {
                    LaunchParams.save(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // profileResult is whichever endpoint object was read last, so the address and
                // port recorded per userPhoneId through SpUtils match those written to the bundle
                // above. Nothing is recorded when the internal fallback was missing.
                if (null != profileResult) {
                    Log.info(TAG, new StringBuilder("openStreaming addUserPhoneInfo ").append(
                            profileResult.toString()).append(", ").append(data.optString("deviceId")).toString());
                    SpUtils.addUserPhoneInfo(userPhoneId, profileResult.optString("address"), profileResult.optInt("aport"), data.optString("deviceId"));
                }
            } else {
                // A reply whose code is not 1 becomes a RuntimeException whose text is the server
                // message.
                throw new RuntimeException(result.getString("message"));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Handles a queue reply. checkHttpResult validates it, then data.queueIndex decides the next
     * step; a missing index throws AcsPlayerException 5021102. optimalType and queueToken are
     * saved in sessionBundle and QueueManager. An index above 0 starts waiting, while 0 ends the
     * queue at once through onQueueFinished with needSetVerify. For example, queueIndex 3 waits
     * and queueIndex 0 proceeds.
     */
    public void handleQueueResult(final Context context, final HttpHelper.HttpResponse response, final boolean needSetVerify) {
        try {
            checkHttpResult(response);
            final JSONObject result = new JSONObject(response.body);
            final JSONObject data = result.optJSONObject("data");
            String optimalType = data.optString("optimalType");
            int queueIndex;
            try {
                queueIndex = data.optInt("queueIndex", -1);
            } catch (Exception e) {
                e.printStackTrace();
                queueIndex = -1;
            }
            // -1 is the optInt default, so a reply without queueIndex lands here.
            if (-1 == queueIndex) {
                throw new AcsPlayerException(5021102, context.getString(R.string.streamsdk_ui_queue_exception));
            }
            sessionBundle.putString("optimalType", optimalType);
            final String queueToken = data.optString("queueToken");
            QueueManager.getInstance().setQueueToken(queueToken);
            QueueManager.getInstance().setQueueIndex(queueIndex);
            sessionBundle.putString("queueToken", queueToken);
            if (queueIndex > 0) {
                QueueManager.getInstance().startWaiting();
            } else {
                QueueManager.getInstance().onQueueFinished(sessionBundle, needSetVerify);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Joins the room whose roomSession is in sessionBundle, using the api_join path.
     */
    public void join(final Context context) {
        join(context, context.getString(R.string.api_join));
    }

    public boolean openStreaming(final Context context, final String roomSession, final String config) {
        return openStreaming(context, roomSession, config, context.getString(R.string.api_open_streaming), 0);
    }

    /**
     * Opens the stream for roomSession and returns true on success. A failure that is not
     * AcsPlayerException is rethrown at once. An AcsPlayerException at retry 3 is rethrown. Before
     * that, an originCode containing 10008 restarts the whole start through restartAfterBusy and
     * returns false. Otherwise needRetry chooses between rethrowing and repeating after 500 ms
     * with retry + 1. Its own retries send at most four requests: retry 0, 1, 2 and 3.
     */
    public boolean openStreaming(final Context context, final String roomSession, final String config, final String api, final int retry) {
        try {
            final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
            final Bundle bundle = sessionBundle;
            // Defaults to "p2p" when sessionBundle has no transportMode.
            String transportMode = "p2p";
            if (bundle != null) {
                transportMode = bundle.getString("transportMode", "p2p");
            }
            Log.info(TAG, "transportMode = " + transportMode);
            setLocationParams(context, httpRequest);
            httpRequest.headers = buildHeader(sessionBundle);
            httpRequest.params.put("roomSession", roomSession);
            httpRequest.params.put("transportMode", transportMode);
            httpRequest.params.put("rtsaInterface", RtsaInterfaceHelper.getInterface());
            final String frameAspect = Utils.getAspectRatioString();
            httpRequest.params.put("frameAspect", frameAspect);
            if (!TextUtils.isEmpty(config)) {
                httpRequest.params.put("config", config);
            }
            // With a client token the parameters are serialised and signed by buildParams;
            // otherwise HttpHelper.buildSignedQuery does it. params is set to null right after,
            // leaving body as the only copy of the parameters on the request. Most POST methods
            // below follow the same pattern.
            if (CloudAppClientInternal.Config.useClientToken) {
                httpRequest.body = buildParams(httpRequest.params, null).getBytes();
            } else {
                httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
            }
            httpRequest.params = null;
            final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
            try {
                final String url = httpRequest.url;
                if (TextUtils.isEmpty(url) || -1 == url.indexOf("t=")) {
                    new String(httpRequest.body, "UTF-8");
                }
                checkHttpResult(response);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                if (!(e instanceof AcsPlayerException)) {
                    throw e;
                }
                final AcsPlayerException playerException = (AcsPlayerException) e;
                final String originCode = playerException.getOriginCode();
                final String message = e.getMessage();
                // The cap is checked before the busy code, so a 10008 on the fourth attempt is
                // thrown instead of restarting.
                if (retry >= 3) {
                    throw e;
                }
                final int code = playerException.getCode();
                Log.info(TAG, String.format("openStreaming code is %s , originCode is %s , message is %s", code, originCode, message));
                // A busy server does not get the same call again. The start begins anew, and false
                // tells parseStreamingResult to stop its own flow.
                if (originCode.contains(String.valueOf(10008))) {
                    restartAfterBusy(context, sessionBundle);
                    return false;
                }
                if (!needRetry(originCode, code)) {
                    throw e;
                }
                Thread.sleep(500L);
                int retryCount = retry + 1;
                IntConcatLogHelper.logConcatInt("============openStreaming retry  ===========", retryCount, TAG);
                return openStreaming(context, roomSession, config, api, retryCount);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Asks for the queue position of pkgName without joining. A missing pkgName throws 5021001
     * before any request. The reply goes to handleQueueResult with needSetVerify false.
     */
    public void getQueue(final Context context, final Bundle appParams) {
        try {
            final String packageName = appParams.getString("pkgName", "");
            if (TextUtils.isEmpty(packageName)) {
                throw new AcsPlayerException(5021001, context.getString(R.string.streamsdk_dialog_lose_params));
            }
            final HttpHelper.RequestParams httpRequest = getHttpRequest(context, context.getString(R.string.api_queue_get));
            httpRequest.params.put("pkg", packageName);
            setLocationParams(context, httpRequest);
            setPublicParams(httpRequest);
            httpRequest.headers = buildHeader(sessionBundle);
            HttpHelper.HttpResponse response = HttpHelper.get(httpRequest);
            handleQueueResult(context, response, false);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same as getQueue but against api_join_queue, and handleQueueResult gets needSetVerify true.
     * start calls it when queuing is on and no queueToken exists yet.
     */
    public void joinQueue(final Context context, final Bundle appParams) {
        try {
            final String packageName = appParams.getString("pkgName", "");
            if (TextUtils.isEmpty(packageName)) {
                throw new AcsPlayerException(5021001, context.getString(R.string.streamsdk_dialog_lose_params));
            }
            final HttpHelper.RequestParams httpRequest = getHttpRequest(context, context.getString(R.string.api_join_queue));
            httpRequest.params.put("pkg", packageName);
            setLocationParams(context, httpRequest);
            setPublicParams(httpRequest);
            httpRequest.headers = buildHeader(sessionBundle);
            HttpHelper.HttpResponse response = HttpHelper.get(httpRequest);
            handleQueueResult(context, response, true);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Unlike getQueue, a missing pkgName only logs and returns. The reply is neither checked nor
     * read, and the local queue index is reset to 0 after the request whatever the server
     * answered.
     */
    public void quitQueue(final Context context, final Bundle appParams) {
        final String packageName = appParams.getString("pkgName", "");
        if (TextUtils.isEmpty(packageName)) {
            Log.info(TAG, "package name is null");
            return;
        }
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, context.getString(R.string.api_queue_quit));
        httpRequest.params.put("pkg", packageName);
        setLocationParams(context, httpRequest);
        setPublicParams(httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        HttpHelper.get(httpRequest);
        QueueManager.getInstance().setQueueIndex(0);
    }

    /**
     * Like quitQueue, but QueueManager is left untouched; the reply is not read.
     */
    public void refuseQueue(final Context context, final Bundle appParams) {
        final String packageName = appParams.getString("pkgName", "");
        if (TextUtils.isEmpty(packageName)) {
            Log.info(TAG, "package name is null");
            return;
        }
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, context.getString(R.string.api_queue_refuse));
        httpRequest.params.put("pkg", packageName);
        setLocationParams(context, httpRequest);
        setPublicParams(httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        HttpHelper.get(httpRequest);
    }

    /**
     * Loads tuning values from the config service into the play config preferences. The URL is the
     * access_url_ resource for env (or the extra-service resource when that is empty), plus the SC
     * application id and the api path, with memberId formatted in. If that query fails or has no
     * data, the same URL is formatted with 0. Only the three known codes with non-empty values are
     * stored. For example, {"code":"REQUEST_RATE_ISOK","value":"300,600"} makes getBackupSate wait
     * 300 ms, then 600 ms.
     */
    public void queryConfigInfo(final Context context, final Bundle bundle) {
        if (env == null) {
            env = CloudAppEnv.PRO_CLUSTER;
        }
        final String value = env.getValue();
        // Only PRO is tested here, so LOCAL also gets "159".
        if (TextUtils.isEmpty(memberId)) {
            if (env == CloudAppEnv.PRO) {
                memberId = "415";
            } else {
                memberId = "159";
            }
        }
        Log.info(TAG, StringBuilderHelper.concatStrings("queryConfigInfo Env ", value, ", mMemberId = ").append(memberId).toString());
        final int resId = Utils.getStringResId(context, "access_url_" + value);
        final String url = context.getResources().getString(resId);
        // The configured url holds a format placeholder for the member id
        final String configUrl = buildHttpRequest(context, new StringBuilder().append(TextUtils.isEmpty(url)
                ? context.getResources().getString(R.string.access_url_extra_service_sqc) : url)
                .append(getSCApplicationId(context)).toString(), context.getString(R.string.api_query_config_info)).url;
        // The config query uses a 5-second timeout instead of buildHttpRequest's 20 seconds.
        final HttpHelper.RequestParams stream = new HttpHelper.RequestParams(String.format(configUrl, memberId), 5000);
        final HttpHelper.HttpResponse response = HttpHelper.get(stream);
        Object data = null;
        try {
            checkHttpResult(response);
            data = new JSONObject(response.body).opt("data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Errors from the first query were printed and swallowed, so this fallback also runs after
        // a network failure.
        if (data == null) {
            try {
                Log.info(TAG, " MemberId data is null , query default info , mMemberId is " + memberId);
                final String defaultUrl = String.format(configUrl, 0);
                final HttpHelper.HttpResponse defaultResponse = HttpHelper.get(new HttpHelper.RequestParams(defaultUrl, 5000));
                checkHttpResult(defaultResponse);
                data = new JSONObject(defaultResponse.body).opt("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.info(TAG, " data is " + data);
        // A data value that is not a JSONArray is ignored, and no preference changes.
        if (data != null && data instanceof JSONArray) {
            final JSONArray array = (JSONArray) data;
            final int length = array.length();
            for (int i = 0; i < length; i++) {
                final JSONObject json = array.optJSONObject(i);
                final String key = json.optString("code");
                final String val = json.optString("value");
                if ("REQUEST_RATE_ISOK".equals(key)) {
                    if (!TextUtils.isEmpty(val)) {
                        // commit writes synchronously, so the polling methods can read the value
                        // as soon as this returns.
                        Utils.getPlayConfigPreferences().edit().putString("REQUEST_RATE_ISOK", val).commit();
                    }
                } else if ("REQUEST_RATE_GET_JOB_RESULT".equals(key)) {
                    if (!TextUtils.isEmpty(val)) {
                        Utils.getPlayConfigPreferences().edit().putString("REQUEST_RATE_GET_JOB_RESULT", val).commit();
                    }
                } else if ("LANGUAGE_PACKAGE_UPDATETIME".equals(key)) {
                    if (!TextUtils.isEmpty(val)) {
                        Utils.getPlayConfigPreferences().edit().putString("LANGUAGE_PACKAGE_UPDATETIME", val).commit();
                    }
                } else {
                    Log.info(TAG, " do nothing ");
                }
            }
        }
    }

    /**
     * Always reads access_app_sc, whatever env is. queryConfigInfo and getRTSASwitch build their
     * URLs from it.
     */
    public String getSCApplicationId(final Context context) {
        final String applicationId = context.getString(R.string.access_app_sc);
        Log.info(TAG, String.format("getSCApplicationId env is %s , application id  is %s", env.toString(), applicationId));
        return applicationId;
    }

    /**
     * Reads a boolean switch from the SC application host without using checkHttpResult. Any
     * status other than 200 throws AcsPlayerException with the status as code and the body as
     * message. A 200 reply returns data as a boolean, and false when data is absent or not
     * boolean-like.
     */
    public boolean getRTSASwitch(final Context context) {
        try {
            final HttpHelper.RequestParams httpRequest = buildHttpRequest(context,
                    getHost(context, getSCApplicationId(context)), context.getString(R.string.api_get_switch));
            Log.info(TAG, new StringBuilder("=======checkSupportDecOptimization=======").append(httpRequest.params.toString()).toString());
            setLocationParams(context, httpRequest);
            setPublicParams(httpRequest);
            httpRequest.headers = buildHeader(sessionBundle);
            if (CloudAppClientInternal.Config.useClientToken) {
                httpRequest.body = buildParams(httpRequest.params, null).getBytes();
            } else {
                httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
            }
            httpRequest.params = null;
            final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
            try {
                if (response.statusCode != 200) {
                    throw new AcsPlayerException(response.statusCode, response.body);
                }
                final JSONObject result = new JSONObject(response.body);
                Log.info(TAG, "========checkBoolResult=========" + result);
                return result.optBoolean("data", false);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Starts a session from sessionBundle. The global secret key is set from the bundle first. In
     * auth-token mode, getAuthToken then swaps in a fresh accessToken and secretKey before any
     * queue or stream request, so their headers and signatures use the new values. useQueue
     * defaults to true. Without queuing, queueToken is cleared and autoStream runs directly. With
     * queuing, an empty queueToken joins the queue and an existing one resumes through
     * QueueManager.
     */
    public void start(final Context context) {
        Utils.setSecretKey(sessionBundle.getString("secretKey"));
        final String queueToken = sessionBundle.getString("queueToken");
        DispatchConcatLogHelper.logConcatStrings("queueToken == ", queueToken, TAG);
        final boolean useQueue = sessionBundle.getBoolean("useQueue", true);
        if (Utils.isUseAuthToken(sessionBundle)) {
            getAuthToken(context);
        }
        if (!useQueue) {
            // An old queueToken must not reach autoStream, which sends the token whenever it is
            // non-empty.
            sessionBundle.putString("queueToken", "");
            autoStream(context);
        } else if (TextUtils.isEmpty(queueToken)) {
            joinQueue(context, sessionBundle);
        } else {
            QueueManager.getInstance().resumeQueue(sessionBundle);
        }
    }

    public boolean batchStorage(final Context context, final String roomSession, final Bundle userInfo) {
        return batchStorage(context, roomSession, context.getString(R.string.api_batchStorage), userInfo);
    }

    /**
     * Headers come from userInfo rather than sessionBundle, though a client-token body is still
     * signed by buildParams with sessionBundle's ids and key. Returns true only when data is true.
     * optString turns a boolean true into "true", so both true and "true" count.
     */
    public boolean batchStorage(final Context context, final String roomSession, final String api, final Bundle userInfo) {
        try {
            final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
            httpRequest.params.put("roomSession", roomSession);
            setLocationParams(context, httpRequest);
            httpRequest.headers = buildHeader(userInfo);
            if (CloudAppClientInternal.Config.useClientToken) {
                httpRequest.body = buildParams(httpRequest.params, null).getBytes();
            } else {
                httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
            }
            httpRequest.params = null;
            final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
            checkHttpResult(response);
            final JSONObject jsonObject = new JSONObject(response.body);
            final String data = jsonObject.optString("data", "false");
            return "true".equals(data);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public String getDownloadUrl(final Context context, final Bundle params) {
        return getDownloadUrl(context, context.getString(R.string.api_download_backup_files), params);
    }

    /**
     * Requires pkgName and a non-empty appBackupFileRestorePath; each missing one throws 5021001
     * with its own message. The request parameters are pkg and location. Returns the raw body once
     * checkHttpResult accepts it.
     */
    public String getDownloadUrl(final Context context, final String api, final Bundle params) {
        try {
            final String packageName = params.getString("pkgName", "");
            final String restorePath = params.getString("appBackupFileRestorePath", "");
            if (TextUtils.isEmpty(packageName)) {
                throw new AcsPlayerException(5021001, context.getString(R.string.streamsdk_dialog_lose_params));
            }
            if (TextUtils.isEmpty(restorePath)) {
                throw new AcsPlayerException(5021001, context.getString(R.string.streamsdk_dialog_empty_restore_path));
            }
            final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
            httpRequest.params.put("pkg", packageName);
            setLocationParams(context, httpRequest);
            httpRequest.headers = buildHeader(sessionBundle, "ACCESS_TOKEN");
            if (CloudAppClientInternal.Config.useClientToken) {
                httpRequest.body = buildParams(httpRequest.params, null).getBytes();
            } else {
                httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
            }
            httpRequest.params = null;
            final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
            checkHttpResult(response);
            return response.body;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public boolean getBackupSate(final Context context, final String roomSession, final Bundle userInfo) {
        return getBackupSate(context, roomSession, userInfo, context.getString(R.string.api_state_query), 0);
    }

    /**
     * Asks whether the room's job is ready and returns data == true. Before the request it sleeps
     * 500 ms by default, or the REQUEST_RATE_ISOK entry at index retry, clamped to the last entry.
     * For "200,400,800", retry 0 waits 200 ms and retry 5 waits 800 ms; entries must be plain
     * integers. Failures retry like openStreaming: up to retry 3, after an extra 500 ms, and only
     * when needRetry agrees.
     */
    public boolean getBackupSate(final Context context, final String roomSession, final Bundle userInfo, final String api, final int retry) {
        try {
            final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
            httpRequest.params.put("roomSession", roomSession);
            setLocationParams(context, httpRequest);
            httpRequest.headers = buildHeader(userInfo);
            if (CloudAppClientInternal.Config.useClientToken) {
                httpRequest.body = buildParams(httpRequest.params, null).getBytes();
            } else {
                httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
            }
            httpRequest.params = null;
            int sleepTime = 500;
            try {
                final String stringSet = Utils.getPlayConfigPreferences().getString("REQUEST_RATE_ISOK", "");
                if (!TextUtils.isEmpty(stringSet)) {
                    Log.info(TAG, "stringSet is " + stringSet);
                    final List<String> parseStringSet = this.parseConfigValue(stringSet);
                    if (parseStringSet != null && !parseStringSet.isEmpty()) {
                        sleepTime = Integer.parseInt(parseStringSet.get((retry > parseStringSet.size() - 1) ? (parseStringSet.size() - 1) : retry));
                    }
                }
                Log.info(TAG, "==========sleep========" + sleepTime);
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The flag is restored so the polling loop in parseStreamingResult sees the
                // interrupt and stops; this request still goes out.
                Thread.currentThread().interrupt();
            }
            HttpHelper.HttpResponse httpResponse = HttpHelper.post(httpRequest);
            try {
                Log.info(TAG, "getBackupSate url " + httpRequest.url + ", " + new String(httpRequest.body) + ", response " + httpResponse.statusCode);
                final String url = httpRequest.url;
                if (TextUtils.isEmpty(url) || -1 == url.indexOf("t=")) {
                    new String(httpRequest.body, "UTF-8");
                }
                checkHttpResult(httpResponse);
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof AcsPlayerException) {
                    if (retry >= 3) {
                        throw e;
                    }
                    int code = ((AcsPlayerException) e).getCode();
                    String originCode = ((AcsPlayerException) e).getOriginCode();
                    String message = e.getMessage();
                    Log.info(TAG, String.format("getSate code is %s , originCode is %s , message is %s", code, originCode, message));
                    if (!needRetry(originCode, code)) {
                        throw e;
                    }
                    // Recursing with retry + 1 also moves the configured wait on to the next
                    // entry.
                    Thread.sleep(500L);
                    int retryCount = retry + 1;
                    IntConcatLogHelper.logConcatInt("============getSate retry  ===========", retryCount, TAG);
                    return getBackupSate(context, roomSession, userInfo, api, retryCount);
                }
                throw e;
            }
            final JSONObject jsonObject = new JSONObject(httpResponse.body);
            final String data = jsonObject.optString("data", "false");
            return "true".equals(data);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Joins the room held in sessionBundle and, on success, refills sessionBundle from the join
     * reply through assembleStreamBundle.
     */
    public void join(final Context context, final String api) {
        try {
            final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
            final String roomSession = sessionBundle.getString("roomSession");
            httpRequest.params.put("roomSession", roomSession);
            httpRequest.headers = buildHeader(sessionBundle);
            if (CloudAppClientInternal.Config.useClientToken) {
                httpRequest.body = buildParams(httpRequest.params, null).getBytes();
            } else {
                httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
            }
            httpRequest.params = null;
            final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
            checkHttpResult(response);
            final JSONObject resultRoot = new JSONObject(response.body);
            resultRoot.optInt("reconnectionFlag", 0);
            assembleStreamBundle(sessionBundle, resultRoot);
            Log.info(TAG, " ------- join end --------");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Exchanges the access token in userInfo for an RTC access token and secret key. An
     * originalAccessToken saved by reboot, root or getUserPhoneIP is restored first, so the
     * exchange starts from the caller's token and not from an earlier RTC token. The endpoint
     * depends on useClientToken. On success, userInfo and the global secret key take the new
     * values, and a JSON string holding accessToken and secretKey is returned.
     */
    public String getAuthToken(final Context context, final Bundle userInfo) {
        try {
            final String originalAccessToken = sessionBundle.getString("originalAccessToken");
            if (!TextUtils.isEmpty(originalAccessToken)) {
                userInfo.putString("accessToken", originalAccessToken);
            }
            final HttpHelper.RequestParams httpRequest = getHttpRequest(context, CloudAppClientInternal.Config.useClientToken ? context
                    .getString(R.string.api_client_token_get_token) : context.getString(R.string.api_auth_token));
            // nextInt(7) gives 0 to 6, so between 3 and 9 rounds run.
            final int random = new Random().nextInt(7) + 3;
            Log.info(TAG, "seed == " + random);
            final String uuid = UUID.randomUUID().toString();
            Log.info(TAG, "uuid == " + uuid);
            final String accessToken = userInfo.getString("accessToken", "");
            // Starting from a random UUID, each round passes the access token and the previous
            // output to CryptoUtil.encrypt. The final value is the global secret key until the
            // reply replaces it. The uuid header is the round count followed by the UUID; for
            // example, 5 rounds give "5" + uuid.
            String encryption = uuid;
            for (int i = 0; i < random; ++i) {
                encryption = CryptoUtil.encrypt(accessToken, encryption);
                android.util.Log.d("uuid", "i = " + i);
            }
            Utils.setSecretKey(encryption);
            Log.info(TAG, "size ==" + Formatter
                    .formatFileSize(AppContext.get(), encryption.getBytes().length));
            httpRequest.headers = buildHeader(userInfo);
            httpRequest.headers.put("uuid", random + uuid);
            final HttpHelper.HttpResponse response = HttpHelper.get(httpRequest);
            Log.info(TAG, "== getAuthToken  end == ");
            checkHttpResult(response);
            final JSONObject resultRoot = new JSONObject(response.body);
            final JSONObject data = resultRoot.optJSONObject("data");
            // userInfo's accessToken is overwritten here, which is why callers save
            // originalAccessToken before exchanging again.
            userInfo.putString("accessToken", data.optString("rtcAccessToken"));
            final String rtcSecretKey = data.optString("rtcSecretKey");
            userInfo.putString("secretKey", rtcSecretKey);
            Utils.setSecretKey(rtcSecretKey);
            final JSONObject json = new JSONObject();
            json.put("accessToken", data.optString("rtcAccessToken"));
            json.put("secretKey", rtcSecretKey);
            return json.toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs the exchange on sessionBundle.
     */
    public void getAuthToken(final Context context) {
        getAuthToken(context, sessionBundle);
    }

    /**
     * Requests a cloud device for sessionBundle's app, always on the pool host. pkg, async,
     * location and bizType are always sent. boxId (from assign_device), sessionId (from
     * session_id), gameId and queueToken are sent only when non-empty. Failures retry up to retry
     * 3 when needRetry agrees, waiting 1000 ms for originCode 10023 and 500 ms otherwise. An async
     * reply with a taskId is then polled through getAsyncAutoStreamResult from retry 0; any other
     * reply goes straight to parseStreamingResult.
     */
    public void autoStream(final Context context, final String api, final int retry) {
        try {
            final HttpHelper.RequestParams httpRequest = getPoolHttpRequest(context, api);
            httpRequest.params.put("pkg", sessionBundle.getString("pkgName"));
            final String box = sessionBundle.getString("assign_device");
            final String gameId = sessionBundle.getString("gameId");
            if (!TextUtils.isEmpty(box)) {
                httpRequest.params.put("boxId", box);
            }
            final String sessionId = sessionBundle.getString("session_id", "");
            if (!TextUtils.isEmpty(sessionId)) {
                httpRequest.params.put("sessionId", sessionId);
            }
            if (!TextUtils.isEmpty(gameId)) {
                httpRequest.params.put("gameId", gameId);
            }
            final String queueToken = sessionBundle.getString("queueToken", "");
            if (!TextUtils.isEmpty(queueToken)) {
                httpRequest.params.put("queueToken", queueToken);
            }
            httpRequest.params.put("async", String.valueOf(CloudAppClientInternal.Config.asyncStream));
            setLocationParams(context, httpRequest);
            setBizType(httpRequest);
            httpRequest.headers = buildHeader(sessionBundle);
            Log.info(TAG, sessionBundle.keySet().toString());
            if (CloudAppClientInternal.Config.useClientToken) {
                httpRequest.body = buildParams(httpRequest.params, null).getBytes();
            } else {
                httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
            }
            httpRequest.params = null;
            final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
            try {
                final String url = httpRequest.url;
                if (TextUtils.isEmpty(url) || -1 == url.indexOf("t=")) {
                    new String(httpRequest.body, "UTF-8");
                }
                checkHttpResult(response);
            } catch (Exception e) {
                e.printStackTrace();
                // Unlike in openStreaming, a 10008 here is simply retried, since needRetry accepts
                // it too.
                if (e instanceof AcsPlayerException) {
                    final String originCode = ((AcsPlayerException) e).getOriginCode();
                    final String message = e.getMessage();
                    if (retry < 3) {
                        final int code = ((AcsPlayerException) e).getCode();
                        Log.info(TAG, String.format("autoStream code is %s , originCode is %s , message is %s", code, originCode, message));
                        if (needRetry(originCode, code)) {
                            Thread.sleep(originCode.contains(String.valueOf(10023)) ? 1000L : 500L);
                            int retryCount = retry + 1;
                            IntConcatLogHelper.logConcatInt("============autoStream retry  ===========", retryCount, TAG);
                            autoStream(context, api, retryCount);
                            return;
                        }
                    }
                }
                throw e;
            }
            final JSONObject result = new JSONObject(response.body);
            final JSONObject data = result.optJSONObject("data");
            final String taskId = data.optString("taskId");
            DispatchConcatLogHelper.logConcatStrings(" taskId == ", taskId, TAG);
            // Both conditions must hold: in async mode an empty taskId still sends the reply to
            // parseStreamingResult directly.
            if (CloudAppClientInternal.Config.asyncStream && !TextUtils.isEmpty(taskId)) {
                getAsyncAutoStreamResult(context, sessionBundle, taskId, 0);
            } else {
                parseStreamingResult(context, retry, result, data);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A bundle without bizType sends "21".
     */
    public void setBizType(final HttpHelper.RequestParams requestStream) {
        requestStream.params.put("bizType", String.valueOf(sessionBundle.getInt("bizType", 21)));
    }

    /**
     * Finishes a start from an allocation reply. A non-zero jobStatus first polls getBackupSate
     * until it returns true, 100 ms apart on top of its own wait, and leaves early on interrupt.
     * Then openStreaming runs; false means a restart has begun, so this flow records a 400 trace
     * and stops. After that it sets decoder optimisation, picks the codec and downloads the
     * profile. Only then does assembleStreamBundle write the connection data into sessionBundle.
     */
    public void parseStreamingResult(final Context context, final int retry, final JSONObject result, final JSONObject data) {
        try {
            final int jobStatus = data.optInt("jobStatus");
            final String roomSession = data.optString("roomSession");
            final int reconnectionFlag = data.optInt("reconnectionFlag", 0);
            Log.info(TAG, "===== autoStream reconnectionFlag====" + reconnectionFlag);
            Log.info(TAG, "===== autoStream resultRoot = " + result);
            if (jobStatus != 0) {
                // After an interrupt the loop breaks, but the flow still goes on to openStreaming.
                while (!getBackupSate(context, roomSession, sessionBundle)) {
                    if (Thread.currentThread().isInterrupted()) {
                        Log.info(TAG, " =====isInterrupted===== ");
                        break;
                    }
                    Thread.sleep(100L);
                }
            }
            if (!openStreaming(context, roomSession, sessionBundle.getString("config"))) {
                ElkCpcStreamTracer.getInstance().markStepWithRequest(ElkCpcStreamTracer.StreamingSteps.API_REQ_OPEN_STREAMING_INFO, sessionBundle, 400, "openStreaming failed", data.toString(), retry);
                return;
            }
            ElkCpcStreamTracer.getInstance().markStepWithRequest(ElkCpcStreamTracer.StreamingSteps.API_REQ_OPEN_STREAMING_INFO, sessionBundle, 200, "openStreaming success", data.toString(), retry);
            Log.info(TAG, "===== openStreaming reconnectionFlag====" + reconnectionFlag);
            // checkSupportDecOptimization yields false on any failure, so setVdecOptimize gets 0
            // when the check cannot run.
            final boolean checkSupportDecOptimization = checkSupportDecOptimization(context);
            Log.info(TAG, "supportDecOptimization == " + checkSupportDecOptimization);
            AcsConfigEx.setVdecOptimize(checkSupportDecOptimization ? 1 : 0);
            final String codecId = getProfileLastCodec(context, roomSession);
            Log.info(TAG, "====codecId====" + codecId);
            TraceReporter.getInstance().trace(sessionBundle, "getProfileLastCodec", 200L, codecId);
            boolean useHEVC = Utils.supportHevcDecode();
            // A codec from the server's last profile overrides device support: "32" means HEVC and
            // any other value means not. An empty result, or the text "null" that optString yields
            // for a JSON null, keeps Utils.supportHevcDecode(). For example, "32" gives true and
            // "7" gives false.
            if (!TextUtils.isEmpty(codecId) && !"null".equals(codecId)) {
                useHEVC = String.valueOf(32).equals(codecId);
            }
            BooleanConcatLogHelper.logConcatBoolean("useHevc == ", useHEVC, TAG);
            sessionBundle.putBoolean("useHEVC", useHEVC);
            downloadProfile(context, roomSession);
            assembleStreamBundle(sessionBundle, result);
            String memberId = getMemId();
            sessionBundle.putString("memberId", memberId);
            String appHost = getHost(context);
            if (CloudAppClientInternal.Config.isPoolApi || CloudAppClientInternal.Config.useClientToken) {
                appHost = getHost(context, getPoolApplicationId(context));
            }
            // The upload URL uses the pool host in pool or client-token mode and the access_app
            // host otherwise, followed by the api_obs_upload path.
            sessionBundle.putString("obsInfoUrl", new StringBuilder().append(appHost).append(context.getResources().getString(R.string.api_obs_upload)).toString());
            long end = System.currentTimeMillis();
            // LanguageConfig.reqDownloadI18LanguageCfg gets the memberId just resolved, so a
            // server-assigned memberId is used.
            LanguageConfig.reqDownloadI18LanguageCfg(memberId);
            Log.info(TAG, String.format("autoStream end  %s , retry  count %s , cost %s ", end, retry, end - autoStreamStartTime));
            TraceReporter.getInstance().trace(sessionBundle, "parseStreamingResult", 200L, "autoStream success");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Polls an async allocation task. Before each request it waits 1000 ms by default, or the
     * REQUEST_RATE_GET_JOB_RESULT entry at index retry, clamped to the last. Up to retry 3, a
     * retryable error waits again and restarts the whole start with autoStream(Context), creating
     * a new task. Code 5021102 with originCode 15003 polls the same task again. Other errors are
     * rethrown, and a success goes to parseStreamingResult.
     */
    public void getAsyncAutoStreamResult(final Context context, final Bundle bundle, final String taskId, final String api, final int retry) {
        try {
            final HttpHelper.RequestParams httpRequest = getPoolHttpRequest(context, api);
            httpRequest.params.put("taskId", taskId);
            setLocationParams(context, httpRequest);
            // bundle only feeds the headers and the recursive call; parseStreamingResult works on
            // sessionBundle.
            httpRequest.headers = buildHeader(bundle);

            if (CloudAppClientInternal.Config.useClientToken) {
                httpRequest.body = buildParams(httpRequest.params, null).getBytes();
            } else {
                httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
            }
            httpRequest.params = null;

            int sleepTime = 1000;
            try {
                String stringSet = Utils.getPlayConfigPreferences().getString("REQUEST_RATE_GET_JOB_RESULT", "");
                if (!TextUtils.isEmpty(stringSet)) {
                    Log.info(TAG, "stringSet is " + stringSet);
                    List<String> parseStringSet = this.parseConfigValue(stringSet);
                    if (parseStringSet != null && !parseStringSet.isEmpty()) {
                        sleepTime = Integer.parseInt(
                                parseStringSet.get(
                                        retry > parseStringSet.size() - 1 ? parseStringSet.size() - 1 : retry));
                    }
                }
                Log.info(TAG, "==========sleep========" + sleepTime);
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }

            HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
            try {
                String url = httpRequest.url;
                if (TextUtils.isEmpty(url) || -1 == url.indexOf("t=")) {
                    new String(httpRequest.body, "UTF-8");
                }
                checkHttpResult(response);
            } catch (Exception e) {
                e.printStackTrace();
                if (!(e instanceof AcsPlayerException)) {
                    throw e;
                }
                if (retry >= 3) {
                    throw e;
                }
                int code = ((AcsPlayerException) e).getCode();
                String originCode = ((AcsPlayerException) e).getOriginCode();
                String message = e.getMessage();
                Log.info(TAG, String.format("getAsyncAutoStreamResult code is %s , originCode is %s , message is %s", code, originCode, message));
                boolean needRetry = this.needRetry(originCode, code);
                if (needRetry) {
                    Thread.sleep(sleepTime);
                    Log.info(TAG, "============getAsyncAutoStreamResult CLOUD_APP_INN_HTTP_LIMITING  retry  ===========" + retry);
                    this.autoStream(context);
                    return;
                }
                if (5021102 == code && originCode.contains(String.valueOf(15003))) {
                    Thread.sleep(sleepTime);
                    Log.info(TAG, "============getAsyncAutoStreamResult  CLOUD_APP_INN_ASYNC_TASK_NOT_FINISH retry  ===========" + retry);
                    // retry is passed unchanged, so polling an unfinished task does not count
                    // toward the cap and keeps the same configured wait.
                    this.getAsyncAutoStreamResult(context, bundle, taskId, retry);
                    return;
                } else {
                    throw e;
                }
            }

            JSONObject resultRoot = new JSONObject(response.body);
            JSONObject data = resultRoot.optJSONObject("data");
            this.parseStreamingResult(context, retry, resultRoot, data);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Uses the api_device_get_asyn_autostream path.
     */
    public void getAsyncAutoStreamResult(final Context context, final Bundle bundle, final String taskId, final int retry) {
        getAsyncAutoStreamResult(context, bundle, taskId, context.getString(R.string.api_device_get_asyn_autostream), retry);
    }

    public boolean checkSupportDecOptimization(final Context context) {
        return checkSupportDecOptimization(context, context.getString(R.string.api_device_check_support_dec_optimization));
    }

    public boolean recordNewCodec(final Context context) {
        return recordNewCodec(context, context.getString(R.string.api_record_codec));
    }

    /**
     * Reports the device model and AcsAdapter.getCodec() for the current room. checkBoolResult
     * supplies the result, so an error reply or a non-JSON body gives false instead of an
     * exception.
     */
    public boolean recordNewCodec(final Context context, final String api) {
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        httpRequest.params.put("category", Build.MODEL);
        int codec = AcsAdapter.getCodec();
        IntConcatLogHelper.logConcatInt("codec is ", codec, TAG);
        httpRequest.params.put("coding", String.valueOf(codec));
        httpRequest.params.put("roomSession", sessionBundle.getString("roomSession"));
        setPublicParams(httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        return checkBoolResult(response);
    }

    public String getProfileLastCodec(final Context context, final String roomSession) {
        return getProfileLastCodec(context, roomSession, context.getString(R.string.api_last_profile_codec));
    }

    /**
     * Returns data.coding from the server, or null when the reply fails checkHttpResult or cannot
     * be parsed. parseStreamingResult treats null and empty as no preference.
     */
    public String getProfileLastCodec(final Context context, final String roomSession, final String api) {
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        httpRequest.params.put("category", Build.MODEL);
        httpRequest.params.put("roomSession", roomSession);
        setPublicParams(httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        try {
            checkHttpResult(response);
            final JSONObject resultRoot = new JSONObject(response.body);
            final JSONObject data = resultRoot.optJSONObject("data");
            return data.optString("coding");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the device's hardware, manufacturer, model, OS string and SDK level, and returns
     * data.supported. The OS string is "harmony_" plus the platform version, or "Android_" plus
     * Build.VERSION.RELEASE. Any failure, including a missing data object, returns false.
     */
    public boolean checkSupportDecOptimization(final Context context, final String api) {
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        httpRequest.params.put("hardware", Build.HARDWARE);
        httpRequest.params.put("manufacturer", Build.MANUFACTURER);
        httpRequest.params.put("model", Build.MODEL);
        httpRequest.params.put("os", Utils.isHarmonyOs() ? new StringBuilder("harmony_").append(Utils.getPlatformVersion()).toString()
                : new StringBuilder("Android_").append(Build.VERSION.RELEASE).toString());
        httpRequest.params.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        Log.info(TAG, "=======checkSupportDecOptimization=======" + httpRequest.params.toString());
        setLocationParams(context, httpRequest);
        setPublicParams(httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        try {
            checkHttpResult(response);
            final JSONObject resultRoot = new JSONObject(response.body);
            final JSONObject data = resultRoot.optJSONObject("data");
            Log.info(TAG, "codecId == " + data.optString("mediaType"));
            return data.optBoolean("supported", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String installApk(final Context context, final String taskId) {
        return installApk(context, context.getString(R.string.api_install_apk), taskId);
    }

    /**
     * Posts taskId and returns the raw body, or "" when the body is empty. The reply does not pass
     * through checkHttpResult, so an error body is returned as it is.
     */
    public String installApk(final Context context, final String api, final String taskId) {
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        httpRequest.params.put("taskId", taskId);
        setLocationParams(context, httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder("======installApk======"), response.body, TAG);
        if (TextUtils.isEmpty(response.body)) {
            Log.info(TAG, "====== installApk is  null ======");
            return "";
        }
        return response.body;
    }

    public String setAFKTime(final Context context, final Bundle params) {
        return setAFKTime(context, params, context.getString(R.string.api_device_set_afk_time));
    }

    /**
     * Sends every non-credential entry of params as a parameter. hangUpTime is read through
     * String.valueOf, so Integer, Long and String values all parse, but the key must be present
     * and numeric. A value above Integer.MAX_VALUE is replaced by that maximum as a string; for
     * example, 3000000000 becomes "2147483647".
     */
    public String setAFKTime(final Context context, final Bundle params, final String api) {
        if (Long.parseLong(String.valueOf(params.get("hangUpTime"))) > 2147483647L) {
            Log.info(TAG, "hangUpTime too large  set max value");
            params.putString("hangUpTime", String.valueOf(Integer.MAX_VALUE));
        }
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        parseBundleRequestParams(params, httpRequest);
        // Headers come from params, not from sessionBundle.
        httpRequest.headers = buildHeader(params, "ACCESS_TOKEN");
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        checkHttpResult(response);
        return response.body;
    }

    public String reboot(final Context context) {
        return reboot(context, context.getString(R.string.api_reboot));
    }

    /**
     * In auth-token mode, the current accessToken is saved as originalAccessToken so getAuthToken
     * exchanges the caller's token and not an earlier RTC one. A failed exchange is printed and
     * the reboot is still sent. Returns the raw body, or "" when empty, without checkHttpResult.
     */
    public String reboot(final Context context, final String api) {
        if (Utils.isUseAuthToken(sessionBundle)) {
            try {
                sessionBundle.putString("originalAccessToken", sessionBundle.getString("accessToken"));
                getAuthToken(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        httpRequest.params.put("userPhoneId", sessionBundle.getString("userPhoneId"));
        setLocationParams(context, httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder("======reboot======"), response.body, TAG);
        if (TextUtils.isEmpty(response.body)) {
            Log.info(TAG, "====== reboot is  null ======");
            return "";
        }
        return response.body;
    }

    public boolean auditCtrl(final Context context, final String applyToken, final String rights, final int auditStatus, final String rightOwner) {
        return auditCtrl(context, context.getString(R.string.api_ctrl_audit), applyToken, rights, auditStatus, rightOwner);
    }

    /**
     * Answers a control request. It sends the applyToken argument and AcsAdapter's slot token as
     * auditToken, with rights, auditStatus and rightOwner. checkHttpResult throws on an error
     * reply; an unparsable body gives false, otherwise data is returned as a boolean.
     */
    public boolean auditCtrl(final Context context, final String api, final String applyToken, final String rights, final int auditStatus, final String rightOwner) {
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        httpRequest.params.put("applyToken", applyToken);
        httpRequest.params.put("auditToken", AcsAdapter.getInstance().getSlotInfo().token);
        httpRequest.params.put("rights", rights);
        httpRequest.params.put("auditStatus", String.valueOf(auditStatus));
        httpRequest.params.put("rightOwner", rightOwner);
        setLocationParams(context, httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        checkHttpResult(response);
        try {
            final JSONObject jsonObject = new JSONObject(response.body);
            return jsonObject.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean acquireCtrl(final Context context, final String applyToken, final String auditStatus, final String rightOwner) {
        return acquireCtrl(context, context.getString(R.string.api_acquire_ctr), applyToken, auditStatus, rightOwner);
    }

    /**
     * Here the slot token goes out as applyToken, the applyToken argument as auditToken and the
     * auditStatus argument as rights. The reply is handled as in auditCtrl.
     */
    public boolean acquireCtrl(final Context context, final String api, final String applyToken, final String auditStatus, final String rightOwner) {
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        httpRequest.params.put("applyToken", AcsAdapter.getInstance().getSlotInfo().token);
        httpRequest.params.put("auditToken", applyToken);
        httpRequest.params.put("rightOwner", rightOwner);
        httpRequest.params.put("rights", auditStatus);
        setLocationParams(context, httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        checkHttpResult(response);
        try {
            final JSONObject jsonObject = new JSONObject(response.body);
            return jsonObject.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean countermandCtrl(final Context context, final String visitorUid, final String rights) {
        return countermandCtrl(context, context.getString(R.string.api_countermand_ctrl), visitorUid, rights);
    }

    /**
     * String.valueOf turns a null visitorUid into the text "null".
     */
    public boolean countermandCtrl(final Context context, final String api, final String visitorUid, final String rights) {
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        httpRequest.params.put("visitorUid", String.valueOf(visitorUid));
        httpRequest.params.put("rights", rights);
        setLocationParams(context, httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        checkHttpResult(response);
        try {
            final JSONObject jsonObject = new JSONObject(response.body);
            return jsonObject.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean grantCtrl(final Context context, final String visitorUid, final String originPlay) {
        return grantCtrl(context, context.getString(R.string.api_grant_ctrl), visitorUid, originPlay);
    }

    /**
     * originPlay is sent as rights. The log shows only header names, not their values.
     */
    public boolean grantCtrl(final Context context, final String api, final String visitorUid, final String originPlay) {
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        httpRequest.params.put("visitorUid", visitorUid);
        httpRequest.params.put("rights", originPlay);
        setLocationParams(context, httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        Log.info(TAG, new StringBuilder("======grantCtrl=====").append(httpRequest.headers.keySet()).toString());
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        checkHttpResult(response);
        try {
            final JSONObject jsonObject = new JSONObject(response.body);
            return jsonObject.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the api_client_token_root path.
     */
    public String root(final Context context, final int root) {
        return root(context, root, context.getString(R.string.api_client_token_root));
    }

    public boolean renewalToken(final Context context) {
        return renewalToken(context, sessionBundle);
    }

    /**
     * Always uses buildParams, whatever useClientToken is. Headers come from bundle, but
     * buildParams signs with sessionBundle's userId, userPhoneId and secretKey. checkBoolResult
     * gives false for a bad or non-JSON reply.
     */
    public boolean renewalToken(final Context context, final Bundle bundle) {
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, context.getString(R.string.api_client_token_renewal_token));
        setPublicParams(httpRequest);
        httpRequest.headers = buildHeader(bundle);
        httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        return checkBoolResult(response);
    }

    /**
     * Same token handling as reboot. status carries the root argument as text, so 1 becomes "1".
     * Returns the raw body, or "".
     */
    public String root(final Context context, final int root, final String api) {
        if (Utils.isUseAuthToken(sessionBundle)) {
            try {
                sessionBundle.putString("originalAccessToken", sessionBundle.getString("accessToken"));
                getAuthToken(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        httpRequest.params.put("status", Integer.toString(root));
        httpRequest.params.put("userPhoneId", sessionBundle.getString("userPhoneId"));
        setLocationParams(context, httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder("======root======"), response.body, TAG);
        if (TextUtils.isEmpty(response.body)) {
            Log.info(TAG, "====== root is  null ======");
            return "";
        }
        return response.body;
    }

    public String notifyScreenshot(final Context context, final Bundle params) {
        return notifyScreenshot(context, params, context.getString(R.string.api_screenshot));
    }

    /**
     * Needs screenshot_callback_url, userPhoneId, pkgName, accessToken and secretKey all
     * non-empty; otherwise it logs and returns null. The bundle's own secretKey signs the body,
     * while buildParams still takes userId and userPhoneId from sessionBundle.
     * parseBundleRequestParams also adds every other non-credential entry, so pkgName and
     * screenshot_callback_url go out under their own names as well as pkg and url.
     */
    public String notifyScreenshot(final Context context, final Bundle params, final String api) {
        final String callbackUrl = params.getString("screenshot_callback_url");
        final String userPhoneId = params.getString("userPhoneId");
        String secretKey = params.getString("secretKey", "");
        final String pkgName = params.getString("pkgName");
        final String accessToken = params.getString("accessToken");
        final String secret = params.getString("secretKey");
        if (!TextUtils.isEmpty(callbackUrl) && !TextUtils.isEmpty(userPhoneId) && !TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(secret)) {
            final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
            httpRequest.params.put("pkg", params.getString("pkgName"));
            httpRequest.params.put("uid", params.getString("userPhoneId"));
            httpRequest.params.put("userPhoneId", params.getString("userPhoneId"));
            httpRequest.params.put("url", params.getString("screenshot_callback_url"));
            parseBundleRequestParams(params, httpRequest);
            httpRequest.headers = buildHeader(params, "ACCESS_TOKEN");
            if (CloudAppClientInternal.Config.useClientToken) {
                httpRequest.body = buildParams(httpRequest.params, secretKey).getBytes();
            } else {
                httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, secretKey).getBytes();
            }
            httpRequest.params = null;
            final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
            checkHttpResult(response);
            return response.body;
        }
        Log.info(TAG, "screenCallBackUrl or userPhoneId invalid params return .");
        return null;
    }

    /**
     * Checks pkgName, then reads the queue list. When result is missing or empty it joins the
     * queue with appParams; a non-empty list leaves queue state unchanged.
     */
    public void getQueueList(final Context context, final Bundle appParams) {
        try {
            if (TextUtils.isEmpty(appParams.getString("pkgName", ""))) {
                throw new AcsPlayerException(5021001, context.getString(R.string.streamsdk_dialog_lose_params));
            }
            final HttpHelper.RequestParams httpRequest = getHttpRequest(context, context.getString(R.string.api_queue_list_get));
            httpRequest.headers = buildHeader(sessionBundle);
            final HttpHelper.HttpResponse response = HttpHelper.get(httpRequest);
            checkHttpResult(response);
            final JSONObject result = new JSONObject(response.body);
            final JSONArray jsonArray = result.optJSONArray("result");
            if (jsonArray == null || jsonArray.length() == 0) {
                joinQueue(context, appParams);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public boolean kickAllUsers(final Context context) {
        return kickAllUsers(context, context.getString(R.string.api_kick_all_users));
    }

    /**
     * The slot token is sent as masterUid. An error reply throws from checkHttpResult, and an
     * unparsable body gives false.
     */
    public boolean kickAllUsers(final Context context, final String api) {
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        httpRequest.params.put("masterUid", AcsAdapter.getInstance().getSlotInfo().token);
        setLocationParams(context, httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        checkHttpResult(response);
        try {
            final JSONObject jsonObject = new JSONObject(response.body);
            return jsonObject.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean kickUser(final Context context, final String userPhoneId) {
        return kickUser(context, context.getString(R.string.api_kick_user), userPhoneId);
    }

    /**
     * Handled like kickAllUsers, with the target sent as visitorUid.
     */
    public boolean kickUser(final Context context, final String api, final String userPhoneId) {
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
        httpRequest.params.put("visitorUid", String.valueOf(userPhoneId));
        setLocationParams(context, httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        checkHttpResult(response);
        try {
            final JSONObject jsonObject = new JSONObject(response.body);
            return jsonObject.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks up a phone's address. In auth-token mode, sessionBundle is overwritten with params so
     * getAuthToken works on it, and the refreshed tokens are copied back into params;
     * sessionBundle keeps that data afterwards. The GET URL is built here, with a query signed by
     * params' secretKey (the new key after a refresh) and a 5-second timeout. On success the
     * external address, port and deviceId go to SpUtils.addUserPhoneInfo. The raw body is returned
     * even when checking or parsing fails.
     */
    public String getUserPhoneIP(final Context context, final Bundle params) {
        if (Utils.isUseAuthToken(params)) {
            try {
                params.putString("originalAccessToken", params.getString("accessToken"));
                sessionBundle.clear();
                sessionBundle.putAll(params);
                Log.info(TAG, "getUserPhoneIP modify origin bundle data " + sessionBundle.keySet());
                getAuthToken(context);
                params.clear();
                params.putAll(sessionBundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, context.getString(R.string.api_get_user_phone_ip));
        final String phoneId = params.getString("userPhoneId");
        httpRequest.params.put("userPhoneId", phoneId);
        final String url = httpRequest.url + "?" + this.buildParams(httpRequest.params, params.getString("secretKey"));
        final HttpHelper.RequestParams requestStream = new HttpHelper.RequestParams(url, 5000);
        requestStream.headers = this.buildHeader(params, "ACCESS_TOKEN");
        final HttpHelper.HttpResponse response = HttpHelper.get(requestStream);
        try {
            checkHttpResult(response);
            final String userPhoneId = phoneId;
            final JSONObject resultJson = new JSONObject(response.body);
            final JSONObject data = resultJson.optJSONObject("data");
            if (data != null) {
                final JSONObject profileResult = data.optJSONObject("external");
                if (profileResult != null) {
                    profileResult.optString("address");
                    profileResult.optInt("aport");
                    Log.info(TAG, "getUserPhoneIP userPhoneId " + userPhoneId + ", " + profileResult.optInt("aport") + ", " + data.optString("deviceId"));
                    SpUtils.addUserPhoneInfo(userPhoneId, profileResult.optString("address"), profileResult.optInt("aport"), data.optString("deviceId"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response.body;
    }

    public String deviceList(final Context context, final Bundle params) {
        // A GET on the pool host, with every non-credential entry of params as a parameter and
        // headers taken from params. checkHttpResult must accept the reply, and the raw body is
        // returned. deviceFreeze, deviceRecycle, deviceDistribute and deviceRenewal follow the
        // same steps with their own paths.
        final HttpHelper.RequestParams httpRequest = this.getPoolHttpRequest(context, context.getString(R.string.api_device_list));
        this.parseBundleRequestParams(params, httpRequest);
        httpRequest.headers = this.buildHeader(params, "ACCESS_TOKEN");
        final HttpHelper.HttpResponse response = HttpHelper.get(httpRequest);
        this.checkHttpResult(response);
        return response.body;
    }

    public String deviceFreeze(final Context context, final Bundle params) {
        final HttpHelper.RequestParams httpRequest = this.getPoolHttpRequest(context, context.getString(R.string.api_device_freeze));
        this.parseBundleRequestParams(params, httpRequest);
        httpRequest.headers = this.buildHeader(params, "ACCESS_TOKEN");
        final HttpHelper.HttpResponse response = HttpHelper.get(httpRequest);
        this.checkHttpResult(response);
        return response.body;
    }

    public String deviceRecycle(final Context context, final Bundle params) {
        final HttpHelper.RequestParams httpRequest = this.getPoolHttpRequest(context, context.getString(R.string.api_device_recycle));
        this.parseBundleRequestParams(params, httpRequest);
        httpRequest.headers = this.buildHeader(params, "ACCESS_TOKEN");
        final HttpHelper.HttpResponse response = HttpHelper.get(httpRequest);
        this.checkHttpResult(response);
        return response.body;
    }

    public String deviceDistribute(final Context context, final Bundle params) {
        final HttpHelper.RequestParams httpRequest = this.getPoolHttpRequest(context, context.getString(R.string.api_device_distribute));
        this.parseBundleRequestParams(params, httpRequest);
        httpRequest.headers = this.buildHeader(params, "ACCESS_TOKEN");
        final HttpHelper.HttpResponse response = HttpHelper.get(httpRequest);
        this.checkHttpResult(response);
        return response.body;
    }

    public String deviceRenewal(final Context context, final Bundle params) {
        final HttpHelper.RequestParams httpRequest = this.getPoolHttpRequest(context, context.getString(R.string.api_device_renewal));
        this.parseBundleRequestParams(params, httpRequest);
        httpRequest.headers = this.buildHeader(params, "ACCESS_TOKEN");
        final HttpHelper.HttpResponse response = HttpHelper.get(httpRequest);
        this.checkHttpResult(response);
        return response.body;
    }

    /**
     * getHost with an empty application id gives the bare base host, with projectId + "/" when
     * that is set and the gray rewrite when it is on, and embedCfgPath is appended. For host H,
     * projectId P and path c.json the URL is H + "P/c.json". downloadStringFile fetches it with
     * 5-second timeouts.
     */
    public String downloadDefaultI18Config(final Context context, final String embedCfgPath) {
        Log.info(TAG, "=======downloadDefaultI18Config=======" + embedCfgPath);
        final String host = getHost(context, "");
        return downloadStringFile(host + embedCfgPath);
    }

    public boolean downloadProfile(final Context context, final String roomSession) {
        return this.downloadProfile(context, roomSession, context.getString(R.string.api_get_profile));
    }

    /**
     * Fetches the stream profile for the room and writes data.content to profile.json in both
     * AcsConfig.getDataDir() and the external cache dir. It returns true after the writes even
     * when the first write reports failure, which is only logged. An empty body or empty content
     * returns false. Any exception, such as getExternalCacheDir() returning null when external
     * storage is unavailable, also returns false, possibly after the first file was written.
     */
    public boolean downloadProfile(final Context context, final String roomSession, final String api) {
        final HttpHelper.RequestParams httpRequest = this.getHttpRequest(context, api);
        httpRequest.params.put("roomSession", roomSession);
        httpRequest.params.put("category", Build.MODEL);
        httpRequest.params.put("osVersion", Utils.isHarmonyOs() ? new StringBuilder("harmony_").append(Utils.getPlatformVersion()).toString() : new StringBuilder("Android_").append(Build.VERSION.RELEASE).toString());
        httpRequest.params.put("clientDeviceType", "android");
        this.setLocationParams(context, httpRequest);
        httpRequest.headers = this.buildHeader(sessionBundle);
        if (CloudAppClientInternal.Config.useClientToken) {
            httpRequest.body = this.buildParams(httpRequest.params, null).getBytes();
        } else {
            httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
        }
        httpRequest.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder("======downloadProfile======"), response.body, TAG);
        if (TextUtils.isEmpty(response.body)) {
            Log.info(TAG, "====== downloadProfile is  null ======");
            return false;
        }
        try {
            final JSONObject json = new JSONObject(response.body);
            final JSONObject opt = json.optJSONObject("data");
            final String content = opt.optString("content");
            if (TextUtils.isEmpty(content)) {
                Log.info(TAG, "====== downloadProfile  content is  null ======");
                return false;
            }
            boolean writeFileResult = Utils.writeStringToFile(content, AcsConfig.getDataDir() + File.separator + "profile.json");
            Utils.writeStringToFile(content, context.getExternalCacheDir().getAbsolutePath() + File.separator + "profile.json");
            Log.info(TAG, "====== downloadProfile write complete======" + content + " write result ==" + writeFileResult);
            return true;
        } catch (Exception e) {
            Log.info(TAG, "====== downloadProfile Exception ======" + e);
            e.printStackTrace();
            return false;
        }
    }

    public String getObsTmpUrl(final Context context, final String packageName) {
        return getObsTmpUrl(context, context.getString(R.string.api_get_osb_tmp_url), packageName, 0);
    }

    /**
     * Asks for a temporary upload URL for packageName. A reply rejected by checkHttpResult is
     * retried after 300 ms until retryCount reaches 3. The last failure falls through, and its
     * body is returned like a success; an empty body gives "".
     */
    public String getObsTmpUrl(final Context context, final String api, final String packageName, final int retryCount) {
        try {
            Log.info(TAG, "====getObsTmpUrl===" + retryCount);
            final HttpHelper.RequestParams httpRequest = getHttpRequest(context, api);
            httpRequest.params.put("pkg", packageName);
            httpRequest.params.put("userPhoneId", sessionBundle.getString("userPhoneId"));
            setLocationParams(context, httpRequest);
            httpRequest.headers = buildHeader(sessionBundle);
            if (CloudAppClientInternal.Config.useClientToken) {
                httpRequest.body = buildParams(httpRequest.params, null).getBytes();
            } else {
                httpRequest.body = HttpHelper.buildSignedQuery(httpRequest.params, null).getBytes();
            }
            httpRequest.params = null;
            final HttpHelper.HttpResponse response = HttpHelper.post(httpRequest);
            try {
                checkHttpResult(response);
            } catch (Exception e) {
                e.printStackTrace();
                if (retryCount < 3) {
                    Thread.sleep(300L);
                    return getObsTmpUrl(context, api, packageName, retryCount + 1);
                }
            }
            StringInfoLogHelper.appendAndLogInfo(new StringBuilder("======getObsTmpUrl======"), response.body, TAG);
            if (TextUtils.isEmpty(response.body)) {
                Log.info(TAG, "====== getObsTmpUrl is  null ======");
                return "";
            }
            return response.body;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A GET check of queueToken for sessionBundle's pkgName. checkBoolResult returns false for an
     * unparsable reply or a missing data field.
     */
    public boolean checkQueueToken(final Context context, final String queueToken) {
        final HttpHelper.RequestParams httpRequest = getHttpRequest(context, context.getString(R.string.api_queue_token_check));
        httpRequest.params.put("queueToken", queueToken);
        httpRequest.params.put("pkg", sessionBundle.getString("pkgName", ""));
        setLocationParams(context, httpRequest);
        httpRequest.headers = buildHeader(sessionBundle);
        final HttpHelper.HttpResponse response = HttpHelper.get(httpRequest);
        return checkBoolResult(response);
    }

    public Map<String, String> buildHeader(final Bundle bundle) {
        return this.buildHeader(bundle, "ACCESS_TOKEN");
    }

    /**
     * secretName names the access-token header; every call here passes "ACCESS_TOKEN". phone_id
     * falls back to DeviceInfo.getDeviceId() when the bundle has no userPhoneId, and USER_ID is
     * added only when non-empty. os is "harmony" or "android". traceCode may be null, which
     * HashMap accepts.
     */
    public Map<String, String> buildHeader(final Bundle bundle, final String secretName) {
        final HashMap<String, String> header = new HashMap<>();
        header.put(secretName, bundle.getString("accessToken", ""));
        String phoneId = bundle.getString("userPhoneId", "");
        String userId = bundle.getString("userId", "");
        if (TextUtils.isEmpty(phoneId)) {
            phoneId = DeviceInfo.getDeviceId();
        }
        header.put("phone_id", phoneId);
        if (!TextUtils.isEmpty(userId)) {
            header.put("USER_ID", userId);
        }
        header.put("os", (Utils.isHarmonyOs() ? "harmony" : "Android").toLowerCase());
        header.put("traceCode", bundle.getString("traceCode"));
        return header;
    }

    public Bundle getBundle() {
        return sessionBundle;
    }

    /**
     * Fills an empty memberId with the same defaults as setEnv (LOCAL "11", PRO "415", others
     * "159") and returns the static value shared by all instances.
     */
    public String getMemId() {
        try {
            if (TextUtils.isEmpty(memberId)) {
                if (env == CloudAppEnv.LOCAL) {
                    setMemberId("11");
                } else if (env == CloudAppEnv.PRO) {
                    setMemberId("415");
                } else {
                    setMemberId("159");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder("getMemId "), memberId, TAG);
        return IRequest.memberId;
    }

    public void setMemberId(final String localMemId) {
        IRequest.memberId = localMemId;
    }

    /**
     * Pool or client-token mode uses the pool application host; otherwise the host comes from
     * env's access_app_ resource.
     */
    public HttpHelper.RequestParams getHttpRequest(final Context context, final String api) {
        Log.info(TAG, new StringBuilder("IS_POOL_API ").append(CloudAppClientInternal.Config.isPoolApi).
                append(", USE_CLIENT_TOKEN ").append(CloudAppClientInternal.Config.useClientToken).toString());
        if (CloudAppClientInternal.Config.isPoolApi || CloudAppClientInternal.Config.useClientToken) {
            return getPoolHttpRequest(context, api);
        }
        return buildHttpRequest(context, getHost(context), api);
    }

    /**
     * Uses a 20-second timeout. params starts as an empty HashMap that callers fill. Its order
     * does not affect the signature, because buildSignValue sorts the values, but buildParams
     * writes the query in the map's iteration order.
     */
    public HttpHelper.RequestParams buildHttpRequest(final Context context, final String host, final String api) {
        final HttpHelper.RequestParams httpRequest = new HttpHelper.RequestParams(host + api, 20000);
        httpRequest.params = new HashMap<>();
        return httpRequest;
    }

    /**
     * A timeout of 0 is read as 5000 ms; any other value is used as given.
     */
    public HttpHelper.RequestParams buildHttpRequest(final Context context, final String host, final String api, int timeout) {
        if (timeout == 0) {
            timeout = 5000;
        }
        final HttpHelper.RequestParams httpRequest = new HttpHelper.RequestParams(host + api, timeout);
        httpRequest.params = new HashMap<>();
        return httpRequest;
    }

    /**
     * The host comes from getHost with env's pool application id.
     */
    public HttpHelper.RequestParams getPoolHttpRequest(final Context context, final String api) {
        return buildHttpRequest(context, getHost(context, getPoolApplicationId(context)), api);
    }

    /**
     * Builds a JSON body with the same signature scheme as buildParams. The JSON holds the raw
     * values, while the signature covers their URL-encoded forms plus t. Null values become "", a
     * "sign" entry is skipped, and a value that fails encoding is logged and left out of both. The
     * signature takes its ids and fallback key from bundle, not from sessionBundle.
     */
    public JSONObject buildJsonParams(final Map<String, String> sorted, final String secretKey, final Bundle bundle) {
        try {
            final List<String> sign = new ArrayList<>();
            final JSONObject json = new JSONObject();
            if (null != sorted && !sorted.isEmpty()) {
                for (final Map.Entry<String, String> entry : sorted.entrySet()) {
                    final String key = entry.getKey();
                    final String value = (entry.getValue() == null) ? "" : entry.getValue();
                    if (!key.equals("sign")) {
                        try {
                            final String nativeValue = URLEncoder.encode(value, "UTF-8");
                            sign.add(nativeValue);
                            json.putOpt(key, value);
                        } catch (Exception e) {
                            ExceptionLogUtils.logException(e, key);
                        }
                    }
                }
            }
            String timestamp = String.valueOf(System.currentTimeMillis());
            json.putOpt("t", timestamp);
            sign.add(timestamp);
            String signValue = this.buildSignValue(sign, secretKey, bundle);
            json.putOpt("sign", null == signValue ? "" : signValue);
            return json;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Produces "key=value&...&t=T&sign=S" with URL-encoded values; for {"pkg":"a b"} this is
     * "pkg=a+b&t=T&sign=S". Only the encoded values and the millisecond timestamp enter the
     * signature, not the keys. Null values become "", and a "sign" key in the map is ignored so
     * the computed sign is the only one. A value that fails encoding is logged and dropped. A null
     * secretKey means sessionBundle's secretKey is used.
     */
    public String buildParams(final Map<String, String> sorted, final String secretKey) {
        final List<String> sign = new ArrayList<>();
        final StringBuilder param = new StringBuilder();
        if (null != sorted && !sorted.isEmpty()) {
            for (final Map.Entry<String, String> entry : sorted.entrySet()) {
                final String key = entry.getKey();
                final String value = (entry.getValue() == null) ? "" : entry.getValue();
                if (!key.equals("sign")) {
                    try {
                        final String nativeValue = URLEncoder.encode(value, "UTF-8");
                        sign.add(nativeValue);
                        param.append(key).append("=").append(nativeValue).append("&");
                    } catch (Exception e) {
                        ExceptionLogUtils.logException(e, key);
                    }
                }
            }
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        param.append("t=").append(timestamp).append("&");
        sign.add(timestamp);
        String signValue = this.buildSignValue(sign, secretKey, this.sessionBundle);
        // buildSignValue returns null when MD5 fails, and the sign is then empty.
        return param.append("sign=").append(null == signValue ? "" : signValue).toString();
    }

    /**
     * Sorts the values with String.compareTo, so "10" precedes "9" and digits precede letters. It
     * joins them with "&", then appends "&" + userId + "&" + userPhoneId + "&" + secretKey from
     * userInfo; missing ones become the text "null". For values ["x","17","abc"], ids U and P and
     * key K, the digest input is "17&abc&x&U&P&K". An empty secretKey falls back to userInfo's.
     * params must hold at least one entry; callers always add the timestamp.
     */
    public String buildSignValue(final List<String> params, String secretKey, final Bundle userInfo) {
        if (TextUtils.isEmpty(secretKey)) {
            secretKey = userInfo.getString("secretKey");
        }
        if (params.size() > 1) {
            Collections.sort(params, new Comparator<String>() {
                @Override
                public int compare(final String lhs, final String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        }
        final StringBuilder sign = new StringBuilder();
        sign.append(params.get(0));
        for (int i = 1; i < params.size(); ++i) {
            sign.append("&");
            sign.append(params.get(i));
        }
        sign.append("&").append(userInfo.getString("userId")).append("&").append(userInfo.getString("userPhoneId"))
                .append("&").append(secretKey);
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, and ByteUtil.toHex turns the MD5 digest
            // into the returned text.
            md5.update(sign.toString().getBytes());
            return ByteUtil.toHex(md5.digest());
        } catch (Exception e) {
            ExceptionLogUtils.logException(e, TAG);
            return null;
        }
    }

    /**
     * Logs only header names, never token values.
     */
    public void printRequest(final HttpHelper.RequestParams httpRequest) {
        Log.info(TAG, String.format(" url is %s , header is %s ,  params is %s ", httpRequest.url,
                (null == httpRequest.headers) ? "null" : httpRequest.headers.keySet().toString(),
                (null == httpRequest.params) ? "null" : httpRequest.params.toString()));
    }

    /**
     * Maps a reply to success or to an AcsPlayerException. Returning normally means status 200,
     * JSON code "1" and a usable data field. A body that does not parse leaves as JSONException
     * through sneakyThrow. The originCode set here is what needRetry and the callers match: the
     * HTTP status text for non-200 replies and the server's code for JSON errors.
     */
    public void checkHttpResult(final HttpHelper.HttpResponse response) {
        try {
            // No response, or status -1, counts as a connection failure: 5021100.
            if (null == response || -1 == response.statusCode) {
                throw new AcsPlayerException(5021100, Utils.getLocalizedString(String.valueOf(5021100), AppContext.get().
                        getString(R.string.streamsdk_ui_connect_fail)));
            }
            int statusCode = response.statusCode;
            IntConcatLogHelper.logConcatInt(" checkHttpResult statusCode  ", statusCode, TAG);
            // 401 becomes 5021002, with its localized text looked up under 502401.
            if (401 == statusCode) {
                throw new AcsPlayerException(5021002, Utils.getLocalizedString(String.valueOf(502401),
                        AppContext.get().getString(R.string.streamsdk_dialog_invalid_token_401)));
            } else if (200 != statusCode) {
                // Any other non-200 becomes 5021101, with the status as originCode. 503 gets the
                // limiting message; other statuses get the error text, a newline, the status label
                // and the number, such as 500.
                throw new AcsPlayerException(5021101, Utils.getLocalizedString(String.valueOf(5021101),
                        (503 == statusCode) ? AppContext.get().getString(R.string.streamsdk_ui_connect_limiting) :
                                (AppContext.get().getString(R.string.streamsdk_ui_connect_error) + "\n"
                                        + AppContext.get().getString(R.string.streamsdk_ui_append_status_code) + statusCode)), "", String.valueOf(statusCode));
            } else if (TextUtils.isEmpty(response.body)) {
                // A 200 with an empty body becomes 5021102.
                throw new AcsPlayerException(5021102, AppContext.get().
                        getString(R.string.streamsdk_dialog_empty_content));
            } else {
                final JSONObject resultRoot = new JSONObject(response.body);
                final String code = resultRoot.optString("code");
                boolean is1 = "1".equals(code);
                DispatchConcatLogHelper.logConcatStrings("checkHttpResult code = ", code, TAG);
                if (!is1) {
                    // A JSON code of -401 becomes 502401, keeping the server message and code. Any
                    // other code besides 1 becomes 5021102, with a localized message keyed by that
                    // code. For example, {"code":"10023"} yields originCode "10023", which
                    // needRetry accepts.
                    if ("-401".equals(code)) {
                        throw new AcsPlayerException(502401, resultRoot.optString("message"),
                                resultRoot.toString(), resultRoot.optString("code"));
                    } else {
                        throw new AcsPlayerException(5021102, Utils.getLocalizedString(resultRoot.optString("code"), resultRoot.optString("message") + "\n" + AppContext.get().getString(R.string.streamsdk_ui_append_status_code) + resultRoot.optString("code"), true),
                                resultRoot.toString(), resultRoot.optString("code"));
                    }
                } else {
                    // Code 1 still fails when data is missing, JSON null or the string "null"; an
                    // empty string or false counts as present.
                    final Object data = resultRoot.opt("data");
                    if (data != null && !JSONObject.NULL.equals(data) && !"null".equals(data)) {
                        return;
                    }
                    throw new AcsPlayerException(5021102, AppContext.get().
                            getString(R.string.streamsdk_dialog_response_empty_data), resultRoot.toString());
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads data as a boolean without looking at the status or code. A null response or an
     * unparsable body ends in the catch and returns false.
     */
    public boolean checkBoolResult(final HttpHelper.HttpResponse response) {
        try {
            final JSONObject result = new JSONObject(response.body);
            Log.info(TAG, "========checkBoolResult=========" + result);
            return result.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies every non-credential entry as text, replacing any parameter already set under the
     * same key. String.valueOf turns null into "null" and an int 5 into "5".
     */
    public void parseBundleRequestParams(final Bundle appParams, final HttpHelper.RequestParams httpRequest) {
        for (String key : appParams.keySet()) {
            if (!isCallerCredential(key)) {
                httpRequest.params.put(key, String.valueOf(appParams.get(key)));
            }
        }
    }

    /**
     * The caller's credentials (secret key, access token, rtsa settings) stay out of a request's body.
     */
    public static boolean isCallerCredential(String key) {
        // Names are matched exactly and case-sensitively, except for the rtsa prefix, which also
        // catches keys such as rtsaInterface.
        return "secretKey".equals(key) || "ACCESS_TOKEN".equals(key) || "accessToken".equals(key) || key.startsWith("rtsa");
    }

    /**
     * Adds location when it is known. A location already in sessionBundle is reused. Otherwise,
     * with fine or coarse location permission granted (a result of 0), the first provider with a
     * last known fix supplies it. It is then cached in sessionBundle, so later calls skip the
     * lookup. Without permission or a fix, no location parameter is added. Lookup errors are
     * logged, and the request goes out without it.
     */
    public void setLocationParams(final Context context, final HttpHelper.RequestParams httpRequest) {
        String location = sessionBundle.getString("location");
        if (TextUtils.isEmpty(location)) {
            try {
                if (ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0
                        && ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                    Log.info(TAG, "not has location permission");
                    return;
                }
                LocationManager locationManager = AcsSdk.getLocationManager();
                List<String> allProviders = locationManager.getAllProviders();

                for (String provider : allProviders) {
                    Location lastLocation = locationManager.getLastKnownLocation(provider);
                    if (lastLocation != null) {
                        // Longitude comes first, with two decimals and the US locale so the
                        // separator is a dot; 120.156 and 30.274 give "120.16,30.27".
                        location = String.format(Locale.US, "%.2f,%.2f", lastLocation.getLongitude(), lastLocation.getLatitude());
                        sessionBundle.putString("location", location);
                        httpRequest.params.put("location", location);
                        break;
                    }
                }
            } catch (Exception e) {
                Log.info(TAG, e.toString());
            }
        } else {
            httpRequest.params.put("location", location);
        }
    }

    /**
     * weightScore is userPriority, or 0 when absent, sent together with bizType.
     */
    public void setPublicParams(final HttpHelper.RequestParams httpRequest) {
        httpRequest.params.put("weightScore", String.valueOf(sessionBundle.getInt("userPriority", 0)));
        setBizType(httpRequest);
    }

    /**
     * Resolves access_app_pool_ plus env.getValue(), falling back to the pool pro-cluster id when
     * Utils.getStringResId finds nothing.
     */
    public String getPoolApplicationId(final Context context) {
        if (env == null) {
            env = CloudAppEnv.PRO_CLUSTER;
        }
        int resId = Utils.getStringResId(context, "access_app_pool_" + env.getValue());
        if (resId == 0) {
            resId = R.string.access_app_pool_pro_cluster;
        }
        final String poolApplicationId = context.getString(resId);
        Log.info(TAG, String.format("getPoolApplicationId env is %s , application id  is %s", env.toString(), poolApplicationId));
        return poolApplicationId;
    }

    /**
     * Builds a request base from the access_url_ resource for env, or pro cluster when that is
     * missing. DomainUtils.getAvailableDomain replaces it when it returns a non-empty domain.
     * applicationId is then appended, with projectId + "/" before it when projectId is set. For
     * host H, projectId P and id A the result is "H" + "P/A".
     */
    public static String getHost(final Context context, final String applicationId) {
        if (env == null) {
            env = CloudAppEnv.PRO_CLUSTER;
        }
        int resId = Utils.getStringResId(context, "access_url_" + env.getValue());
        if (resId == 0) {
            resId = R.string.access_url_pro_cluster;
        }
        String host = context.getString(resId);
        final String url = DomainUtils.getAvailableDomain(env, host);
        if (TextUtils.isEmpty(url)) {
            Log.info(TAG, " getAvailableDomain is empty , use default resource domain");
        } else {
            host = url;
        }
        String postfix = host + applicationId;
        if (!TextUtils.isEmpty(IRequest.projectId)) {
            postfix = new StringBuilder().append(host).append(projectId).append("/").append(applicationId).toString();
        }
        // In server gray-test mode, a URL containing either API path marker gets "/" + the gray
        // application id inserted after its host name. For host name N and gray id G, N becomes
        // "N/G", and replace changes every occurrence of N. A URL that cannot be parsed becomes a
        // RuntimeException.
        if (CloudAppClient.sServerGrayTest && (postfix.contains("fastcloud-api/") || postfix.contains("fastcloud-pool-api/"))) {
            Log.info(TAG, " sServerGrayTest  ture for gray evn modify host ");
            try {
                String name = new URI(postfix).getHost();
                postfix = postfix.replace(name, name + "/" + IRequest.getGrayApplicationId(context));
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        Log.info(TAG, String.format("getHost env is %s , host is %s", IRequest.env.toString(), postfix));
        return postfix;
    }

    /**
     * Splits a comma list into entries without trimming them, so "200, 400" gives " 400", which
     * later fails Integer.parseInt. For any non-null input String.split returns at least one
     * element, so a list is returned; an empty string gives [""].
     */
    public List<String> parseConfigValue(final String stringSet) {
        final String[] split = stringSet.split(",");
        if (split != null && split.length > 0) {
            final LinkedList<String> linkedList = new LinkedList<>();
            for (int j = split.length, i = 0; i < j; ++i) {
                linkedList.add(split[i]);
            }
            return linkedList;
        }
        return null;
    }

    /**
     * Replaces sessionBundle's contents with bundle and sets the global secret key from it.
     * Passing sessionBundle itself, as returned by getBundle, does nothing, because clearing first
     * would empty the source before the copy. A bundle without userId is logged as an error but
     * still taken.
     */
    public void putBundle(final Bundle bundle) {
        if (!bundle.containsKey("userId")) {
            Log.error(TAG, "  not has userId ");
        }
        final Bundle current = sessionBundle;
        if (bundle != current) {
            current.clear();
            sessionBundle.putAll(bundle);
            final String secretKey = sessionBundle.getString("secretKey");
            Log.info(TAG, String.format(" bundle keys is %s ", bundle.keySet()));
            Utils.setSecretKey(secretKey);
        }
    }

    /**
     * Removes from bundle the keys a stream start writes (address, aport, atype, roomSession,
     * memberId, obsInfoUrl and others) and launch options such as useQueue, queueToken and
     * assign_device. Keys not listed, such as userId, accessToken, secretKey and pkgName, are
     * kept.
     */
    public void removeExcessKeys(final Bundle bundle) {
        bundle.remove("address");
        bundle.remove("aport");
        bundle.remove("deviceId");
        bundle.remove("customize");
        bundle.remove("useQueue");
        bundle.remove("pkgs");
        bundle.remove("useHEVC");
        bundle.remove("atype");
        bundle.remove("roomSession");
        bundle.remove("memberId");
        bundle.remove("buildDevice");
        bundle.remove("method");
        bundle.remove("fastLaunch");
        bundle.remove("queueToken");
        bundle.remove("show_menu");
        bundle.remove("workmode");
        bundle.remove("userPriority");
        bundle.remove("clientGroupCode");
        bundle.remove("assign_device");
        bundle.remove("originalAccessToken");
        bundle.remove("screenshot_callback_url");
        bundle.remove("obsInfoUrl");
    }

    /**
     * Posts trace to the trace base URL plus the api_profile_trace_upload path, formatted with the
     * channel and today's date as yyyy-MM-dd in the default time zone. The result of
     * postJsonUnSign is ignored, so a failed upload leaves only its printed stack trace.
     */
    public void uploadProfileTrace(final Context context, final JSONObject trace) {
        postJsonUnSign(trace,
                UrlUtils.resolve(ElkConstants.getUrl()
                        + String.format(context.getString(R.string.api_profile_trace_upload), CloudAppClient.getChannel(),
                        new SimpleDateFormat("yyyy-MM-dd").format(new Date()))));
    }

    /**
     * Like uploadProfileTrace, but the caller supplies the path format, which must take the
     * channel and then the date.
     */
    public void uploadStatusTrace(final Context context, final String api, final JSONObject trace) {
        postJsonUnSign(trace,
                UrlUtils.resolve(ElkConstants.getUrl()
                        + String.format(api, CloudAppClient.getChannel(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()))));
    }

    /**
     * Same as uploadProfileTrace, with the api_trace_upload path.
     */
    public void uploadTrace(final Context context, final JSONObject trace) {
        postJsonUnSign(trace,
                UrlUtils.resolve(ElkConstants.getUrl()
                        + String.format(context.getString(R.string.api_trace_upload), CloudAppClient.getChannel(),
                        new SimpleDateFormat("yyyy-MM-dd").format(new Date()))));
    }

    /**
     * Same as uploadProfileTrace, with the api_trace_behavior_info path.
     */
    public void uploadTraceBehaviorInfo(final Context context, final JSONObject trace) {
        postJsonUnSign(trace,
                UrlUtils.resolve(ElkConstants.getUrl()
                        + String.format(context.getString(R.string.api_trace_behavior_info), CloudAppClient.getChannel(),
                        new SimpleDateFormat("yyyy-MM-dd").format(new Date()))));
    }

    /**
     * This path format takes only the date, with no channel.
     */
    public void uploadTraceSudunInfo(final Context context, final JSONObject trace) {
        postJsonUnSign(trace,
                UrlUtils.resolve(ElkConstants.getUrl()
                        + String.format(context.getString(R.string.api_trace_sudun_info),
                        new SimpleDateFormat("yyyy-MM-dd").format(new Date()))));
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown unchanged,
        // without wrapping. The RuntimeException return type lets callers write throw
        // sneakyThrow(t), so the compiler sees the branch end, although the method never returns.
        throw (T) thrown;
    }
}
