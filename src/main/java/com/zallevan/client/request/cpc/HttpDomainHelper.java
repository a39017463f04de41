/*
 * Checks whether the client's worker API domain can be used and, when it cannot, points the HTTP
 * configuration at another domain. The singleton's checkWorkerDomainAvailable runs its work on a
 * TaskExecutor thread and escalates in order: a network and DNS check of the given or default
 * domain, then a HEAD probe when that domain is not the default, then the cached last-good domain,
 * and last a backup top domain that is used to ask the server for a new worker domain by userId.
 * Each outcome reaches an IRequestListener either as "success" or as a JSON error string from
 * buildErrorMsg. The class also holds a fragment and a bundle copy that callers set and read.
 */
package com.zallevan.client.request.cpc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.BooleanConcatLogHelper;
import com.zallevan.client.api.ExceptionErrorLogHelper;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.StringBuilderHelper;
import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.cache.DomainCache;
import com.zallevan.client.exception.ForceCloseException;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.LogBuilderUtils;
import com.zallevan.client.player.SdkInitConfigHelper;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.TaskExecutor;
import com.cylara.utils.Log;
import com.sq.api.core.ssl.SslConfigurator;
import com.galravex.telribex.R;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Stateful singleton: topDomainFailCount and the fragment/bundle pair live on the one shared
 * instance, so every caller sees the same values.
 */
public final class HttpDomainHelper {
    /**
     * Set only through setFragment and returned as is by getFragment; nothing else in this class
     * reads it.
     */
    private PlayerFragment fragment;
    /**
     * Holds a copy of the bundle passed to setFragment, or null when null was passed.
     */
    private Bundle bundle;
    /**
     * Counts calls in which no backup top domain resolved. Nothing in this class resets it, so
     * once it reaches the configured limit every later such failure reports 5021307 instead of
     * 5021306.
     */
    private int topDomainFailCount;

    /**
     * Holder idiom: INSTANCE is built when the JVM first initializes this nested class, which
     * happens on the first getInstance call, and JVM class initialization makes that creation
     * happen once even across threads.
     */
    public static class InstanceHolder {
        private static final HttpDomainHelper INSTANCE = new HttpDomainHelper();

        public static HttpDomainHelper getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Private, so the holder's INSTANCE is the only instance.
     */
    private HttpDomainHelper() {
    }

    /**
     * Reports whether the active network claims internet capability; this is not a probe and does
     * not prove that a server is reachable.
     */
    public boolean isNetworkAvailable(Context context) {
        boolean result = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            // API 23 and above use getActiveNetwork plus capabilities; older levels fall back to
            // the deprecated NetworkInfo, where "connecting" also counts as available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network nw = cm.getActiveNetwork();
                if(nw == null) {
                    return false;
                }
                NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                result = actNw != null && actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } else {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                result = netInfo != null && netInfo.isConnectedOrConnecting();
            }
        }catch (Exception e) {
            ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("isNetworkAvailable error "), "DomainHelper");
        }
        return result;
    }

    /**
     * Builds a JSON text such as {"code":5021305,"message":"..."} for listener errors; if
     * JSONException occurs it returns the empty string.
     */
    private static String createErrorMsg(int errorCode, String errorMsg) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", errorCode);
            jsonObject.put("message", errorMsg);
            result = jsonObject.toString();
        } catch (JSONException e) {
            Log.info("DomainHelper", new StringBuilder("createErrorMsg ").append(e.getMessage()).toString());
        }
        return result;
    }

    /**
     * Result of checkDomainRespType; NOT_NETWORK is tested first, so a lookup failure is reported
     * only when a network is present.
     */
    public enum RespType {
        RESOLVE_SUCCESS,
        NOT_NETWORK,
        RESOLVE_FAIL
    }

    public static HttpDomainHelper getInstance() {
        return InstanceHolder.getInstance();
    }

    public boolean isDomainResolvable(String domain) {
        try {
            if (domain == null || domain.isEmpty()) {
                Log.info("DomainHelper", "Domain is null or empty");
                return false;
            }
            if (domain.startsWith("http://") || domain.startsWith("https://")) {
                URL url = new URL(domain);
                domain = url.getHost();
            } else {
                domain = domain.trim();
            }
            InetAddress inetAddress = InetAddress.getByName(domain);
            Log.info("DomainHelper", "isDomainResolvable : " + inetAddress.getHostAddress());
            // A resolved address always has a non-empty text form, so a lookup that does not throw
            // returns true here.
            return !inetAddress.getHostAddress().isEmpty();
        } catch (Exception e) {
            // Any failure, including a malformed URL or an unknown host, is logged and yields
            // false rather than propagating.
            Log.error("DomainHelper", StringBuilderHelper.concatStrings("isDomainResolvable failed ", domain, ", ").append(e.getMessage()).toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Combines the network check and DNS lookup; this is the check used for every candidate domain
     * below except the extra HEAD probe.
     */
    public RespType checkDomainRespType(Context context, String domain) {
        if (!isNetworkAvailable(context)) {
            return RespType.NOT_NETWORK;
        }
        if (!isDomainResolvable(domain)) {
            return RespType.RESOLVE_FAIL;
        }
        return RespType.RESOLVE_SUCCESS;
    }

    /**
     * Sends a HEAD request to domain + path and treats only 404, 502 and 504 as unreachable; any
     * other code, for example 200, 403 or 500, counts as accessible.
     */
    public boolean isUrlAccessible(String domain, String path) {
        HttpURLConnection connection = null;
        try {
            if( TextUtils.isEmpty(path)) {
                // An empty or null path falls back to the maintenance-check endpoint, so callers
                // can pass null, as checkWorkerDomainAvailable does.
                path = "/sc/cp//clientapi/cp/v1/user/device/checkIsMaintenance";
            }
            if (domain == null || domain.isEmpty()) {
                Log.info("DomainHelper", "isUrlAccessible Domain is null or empty");
                return false;
            }
            String urlStr = domain + path;
            if (!domain.startsWith("http")) {
                urlStr = "https://" + domain + path;
            }
            URL url = null;
            Log.info("DomainHelper", "isUrlAccessible apiUrl is " + urlStr);

            try {
                url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                // Only HTTPS connections get the shared SSL setup; plain HTTP connections skip it.
                if (connection instanceof HttpsURLConnection) {
                    SslConfigurator.getInstance().configure((HttpsURLConnection) connection);
                }
                // Timeouts come from the SDK init config, so SdkInitConfigHelper.configItem must
                // be populated before this runs.
                connection.setConnectTimeout(SdkInitConfigHelper.configItem.httpTimeout);
                connection.setReadTimeout(SdkInitConfigHelper.configItem.httpReadTimeout);
                connection.setRequestMethod("HEAD");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setDoOutput(false);
                connection.setDoInput(true);

                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.info("DomainHelper", "isUrlAccessible responseCode is " + responseCode);
                boolean isUrlAccessible = responseCode != HttpURLConnection.HTTP_NOT_FOUND &&
                        responseCode != HttpURLConnection.HTTP_BAD_GATEWAY &&
                        responseCode != HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
                return isUrlAccessible;
            } catch (UnknownHostException e) {
                Log.error("DomainHelper", "isUrlAccessible: UnknownHostException " + e.getMessage());
            } catch (SocketTimeoutException e) {
                Log.info("DomainHelper", "isUrlAccessible: SocketTimeoutException " + e.getMessage());
            } catch (SSLException e) {
                Log.error("DomainHelper", "isUrlAccessible: SSLException " + e.getMessage());
            } catch (Exception e) {
                Log.info("DomainHelper", "isUrlAccessible failed " + e.getMessage());
                // Any other failure is treated as unreachable
                return false;
            }
        } finally {
            // Disconnect runs on every path, including the early returns inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Walks the cached backup top domains in order and returns the first that passes
     * checkDomainRespType, or "" when the list is null, empty or none resolve.
     */
    private String findBakTopDomainName(Context context) {
        Log.info("DomainHelper", "findBakTopDomainName begin ");
        List<String> bakTopDomains = DomainCache.getInstance().getBakTopDomains();
        String bakTopDomainName = "";

        if (bakTopDomains != null && !bakTopDomains.isEmpty()) {
            for (String bakTopDomain : bakTopDomains) {
                if (checkDomainRespType(context, bakTopDomain) == RespType.RESOLVE_SUCCESS) {
                    bakTopDomainName = bakTopDomain;
                    DispatchConcatLogHelper.logConcatStrings("success to findBakTopDomainName: ", bakTopDomainName, "DomainHelper");
                    break;
                }
            }
        }
        return bakTopDomainName;
    }

    /**
     * synchronized covers only the flag check and the task submission; the Runnable runs after
     * this method returns, outside the lock. When IS_CPC_API is false the listener gets "success"
     * at once on the calling thread; otherwise it is called later from the executor thread.
     */
    public synchronized void checkWorkerDomainAvailable(final int fromCall, final Context context, final String workerDomain, final String userId, IRequestListener requestListener) {
        Log.info("DomainHelper", new StringBuilder("checkWorkerDomainAvailable begin  IS_CPC_API ").append(CloudAppClientInternal.Config.IS_CPC_API).toString());
        if (!CloudAppClientInternal.Config.IS_CPC_API) {
            if (requestListener != null) {
                requestListener.onSuccess("success");
            }
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String checkDomainName = workerDomain;
                if (TextUtils.isEmpty(checkDomainName)) {
                    // An empty workerDomain means the default worker domain is checked.
                    checkDomainName = HttpConfig.getDefaultWorkerDomain();
                }
                RespType respType = HttpDomainHelper.getInstance().checkDomainRespType(context, checkDomainName);
                Log.info("DomainHelper", "checkWorkerDomainAvailable respType " + respType + " fromCall " + fromCall + " domain " + checkDomainName);
                if (respType.equals(RespType.NOT_NETWORK)) {
                    LogBuilderUtils.appendAndLog(new StringBuilder(" checkWorkerDomainAvailable NOT NETWORK fail , fromCall "), fromCall, "DomainHelper");
                    if (requestListener != null) {
                        // 5021305 reports no network; no fallback domain is tried because every
                        // one would fail the same network check.
                        requestListener.onError(buildErrorMsg(5021305, context.getString(R.string.streamsdk_network_unavailable)));
                    }
                    return;
                }
                if (RespType.RESOLVE_SUCCESS == respType) {
                    // The default domain skips the HEAD probe; a different domain must also pass
                    // isUrlAccessible before it is adopted.
                    boolean isSameWorkerDomain = HttpConfig.getDefaultWorkerDomain().equals(checkDomainName);
                    Log.info("DomainHelper", new StringBuilder(" checkWorkerDomainAvailable RESOLVE_SUCCESS success , fromCall ").append(fromCall).append(", isSameWorkerDomain ").append(isSameWorkerDomain).toString());
                    if (!isSameWorkerDomain) {
                        boolean isNewWorkerUrlAccessible = HttpDomainHelper.getInstance().isUrlAccessible(checkDomainName, null);
                        BooleanConcatLogHelper.logConcatBoolean("checkWorkerDomainAvailable isNewWorkerUrlAccessible ", isNewWorkerUrlAccessible, "DomainHelper");
                        if (!isNewWorkerUrlAccessible) {
                            // A resolvable but unreachable domain is downgraded so that control
                            // falls through to the RESOLVE_FAIL fallbacks below.
                            respType =RespType.RESOLVE_FAIL;
                        } else {
                            // A new reachable domain is written to the HTTP config and cached as
                            // the last good domain; this path does not request the SDK init
                            // config.
                            HttpConfig.updateWorkerDomainConfig( checkDomainName, HttpConfig.getConfigSet());
                            DomainCache.getInstance().saveAvailableWorkerDomain( checkDomainName);
                            if (requestListener != null) {
                                requestListener.onSuccess("success");
                            }
                            return;
                        }
                    }
                    Log.info("DomainHelper", "checkWorkerDomainAvailable double check respType " + respType + ", isSameWorkerDomain " + isSameWorkerDomain);
                    if (RespType.RESOLVE_SUCCESS == respType) {
                        // Only fromCall 0 triggers reqSdkInitConfig when the default domain is
                        // fine; other callers just get success.
                        if (fromCall == 0) {
                            HttpApiDispatch.reqSdkInitConfig();
                        }
                        if (requestListener != null) {
                            requestListener.onSuccess("success");
                        }
                        return;
                    }
                }

                if (RespType.RESOLVE_FAIL == respType) {
                    // The cached last-good domain is tried first, or the default when none is
                    // cached. On success the config is updated but the cache is not rewritten,
                    // since this domain already came from there or is the default.
                    String localAvailableWorkerDomain = DomainCache.getInstance().getLocalAvailableWorkerDomain();
                    if(TextUtils.isEmpty(localAvailableWorkerDomain)) {
                        localAvailableWorkerDomain = HttpConfig.getDefaultWorkerDomain();
                    }
                    Log.info("DomainHelper", "checkWorkerDomainAvailable localAvailableWorkerDomain " + localAvailableWorkerDomain);
                    if(!TextUtils.isEmpty(localAvailableWorkerDomain)
                            && RespType.RESOLVE_SUCCESS == HttpDomainHelper.getInstance().checkDomainRespType(context, localAvailableWorkerDomain)) {
                        HttpConfig.updateWorkerDomainConfig(localAvailableWorkerDomain, HttpConfig.getConfigSet());
                        LogBuilderUtils.appendAndLog(new StringBuilder("checkWorkerDomainAvailable success to update worker domain by local available " + localAvailableWorkerDomain + " fromCall "), fromCall, "DomainHelper");
                        if (requestListener != null) {
                            requestListener.onSuccess("success");
                        }
                        return;
                    }

                    // 本地可用也没获取到，则进行最后一次尝试，通过topDomain去查询worker的域名
                    LogBuilderUtils.appendAndLog(new StringBuilder("checkWorkerDomainAvailable fail, try to get new worker domain by top backup domain , fromCall "), fromCall, "DomainHelper");
                    // The backup path needs a userId for the server request, so without one it
                    // stops with 5021001.
                    if (TextUtils.isEmpty(userId)) {
                        LogBuilderUtils.appendAndLog(new StringBuilder("checkWorkerDomainAvailable not to do, the userId is NULL , fromCall "), fromCall, "DomainHelper");
                        if (requestListener != null) {
                            requestListener.onError(buildErrorMsg(5021001, context.getString(R.string.streamsdk_dialog_msg_not_userid)));
                        }
                        return;
                    }
                    String bakTopDomain = HttpDomainHelper.getInstance().findBakTopDomainName(context);
                    if (TextUtils.isEmpty(bakTopDomain)) {
                        LogBuilderUtils.appendAndLog(new StringBuilder("checkWorkerDomainAvailable fail, findBakTopDomainName is NULL , fromCall "), fromCall, "DomainHelper");
                        // Example with a limit of 3: the failures seen at count 0, 1 and 2 report
                        // 5021306, and from the fourth failure on, 5021307 is reported.
                        if (topDomainFailCount < SdkInitConfigHelper.configItem.cbTopDomainNameUnavailableLimitCount) {
                            if (requestListener != null) {
                                requestListener.onError(buildErrorMsg(5021306, context.getString(R.string.streamsdk_dialog_core_fatal)));
                            }
                        } else {
                            if (requestListener != null) {
                                requestListener.onError(buildErrorMsg(5021307, context.getString(R.string.streamsdk_dialog_api_msg_connect_failed)));
                            }
                        }
                        topDomainFailCount++;
                        return;
                    }

                    // The top-level config is pointed at the backup domain before the request
                    // because the request below gets only the userId. If the update returns false,
                    // the call fails with 5021307.
                    boolean isUpdateBakDomainToHttpCfg = HttpConfig.updateWorkerDomainConfig(bakTopDomain, HttpConfig.getConfigSet());
                    LogBuilderUtils.appendAndLog(new StringBuilder("checkWorkerDomainAvailable bakTopDomainName: " + bakTopDomain + ", isUpdateBakDomainToHttpCfg: " + isUpdateBakDomainToHttpCfg + ", fromCall "), fromCall, "DomainHelper");
                    if (isUpdateBakDomainToHttpCfg) {
                        try {
                            // The retry counter starts at 0, so with a maximum of 3 the request
                            // can run up to four times, with the configured interval slept between
                            // attempts.
                            String newWorkerDomain = requestNewWorkerDomain( userId, 0, SdkInitConfigHelper.configItem.httpApiGetNewWorkerDomainFailRetryMaxCount, SdkInitConfigHelper.configItem.httpApiGetNewWorkerDomainFailRetryInterval);
                            // Both the empty-result and unresolvable-domain cases throw
                            // ForceCloseException so that the catch below restores the default
                            // domain and passes this code and message on.
                            if (TextUtils.isEmpty(newWorkerDomain)) {
                                Log.info("DomainHelper", "reqGetUserWorkerDomainByBakTopDomainName fail, newWorkerDomain is NULL , fromCall " + fromCall);
                                throw new ForceCloseException(5021307, context.getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                            }
                            if (HttpDomainHelper.getInstance().checkDomainRespType(context, newWorkerDomain) != RespType.RESOLVE_SUCCESS) {
                                Log.info("DomainHelper", "reqGetUserWorkerDomainByBakTopDomainName fail, newWorkerDomain is not available , fromCall " + fromCall + ", " + newWorkerDomain);
                                throw new ForceCloseException(5021307, context.getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                            }

                            // The new domain is written to the config and also cached, so a later
                            // failure can fall back to it as the local available domain.
                            boolean isUpdateNewWorkerToHttpCfg = HttpConfig.updateWorkerDomainConfig(newWorkerDomain, HttpConfig.getConfigSet());
                            DomainCache.getInstance().saveAvailableWorkerDomain(newWorkerDomain);
                            Log.info("DomainHelper", "checkWorkerDomainAvailable success" + ", newWorkerDomain: " + newWorkerDomain + ", isUpdateNewWorkerToHttpCfg " + isUpdateNewWorkerToHttpCfg + ", fromCall " + fromCall);
                            //自动初始化sdk配置
                            HttpApiDispatch.reqSdkInitConfig();
                            if (requestListener != null) {
                                requestListener.onSuccess("success");
                            }
                        } catch (Exception e) {
                            // Any failure after the config was pointed at the backup domain,
                            // including an InterruptedException from the retry sleep, resets the
                            // config to the default worker domain. Only ForceCloseException
                            // carries its own code; every other exception reports 5021307.
                            HttpConfig.updateWorkerDomainConfig(HttpConfig.getDefaultWorkerDomain(), HttpConfig.getConfigSet());
                            if (requestListener != null) {
                                int errCode = 5021307;
                                String errMsg = context.getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                if (e instanceof ForceCloseException) {
                                    ForceCloseException ex = (ForceCloseException) e;
                                    errCode = ex.getErrCode();
                                    errMsg = ex.getErrMsg();
                                }
                                requestListener.onError(buildErrorMsg(errCode, errMsg));
                            }
                        }
                    } else if (requestListener != null) {
                        requestListener.onError(buildErrorMsg(5021307, context.getString(R.string.streamsdk_dialog_api_msg_connect_failed)));
                    }
                }
            }
        });
    }

    /**
     * Asks the server, through the backup top domain now in the config, for this user's worker
     * domain. Only thrown exceptions are retried: an empty result returns "" at once. A count of
     * -1 disables retries, and after maxFailRetryCount retries the last "" is returned.
     */
    private String requestNewWorkerDomain( String userId, int curFailRetryCount, int maxFailRetryCount, long onceFailRetryInterval) throws InterruptedException {
        String newWorkerDomain = "";
        try {
            Bundle args = new Bundle();
            args.putString("userId", userId);
           newWorkerDomain = HttpApiDispatch.reqGetUserWorkerDomainByBakTopDomainName(args);
        } catch (Exception e) {
            Log.info("DomainHelper",  "httpReqNewWorkerDomainName fail, userId: " + userId
                    + ", retryCount: " + curFailRetryCount + ", maxCount: " + maxFailRetryCount
                    + ", onceWait: " + onceFailRetryInterval);
            if (-1 != curFailRetryCount && curFailRetryCount < maxFailRetryCount) {
                Thread.sleep(onceFailRetryInterval);
                // Recursion depth grows by one per retry and is bounded by maxFailRetryCount.
                return requestNewWorkerDomain(userId, ++curFailRetryCount, maxFailRetryCount, onceFailRetryInterval);
            }
        }
        return newWorkerDomain;
    }

    /**
     * The bundle is stored as a new Bundle built from the argument, so later changes to the
     * caller's bundle do not alter this one, while the values inside it are still shared.
     */
    public void setFragment(PlayerFragment fragment, Bundle bundle) {
        this.fragment = fragment;
        this.bundle = bundle == null ? null : new Bundle(bundle);
    }

    public PlayerFragment getFragment() {
        return fragment;
    }

    /**
     * Returns the stored copy itself, so changes made through the result are seen by later
     * callers.
     */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Public entry point to createErrorMsg for the JSON error strings sent to listeners.
     */
    public static String buildErrorMsg(int errorCode, String errorMsg) {
        return createErrorMsg(errorCode, errorMsg);
    }
}
