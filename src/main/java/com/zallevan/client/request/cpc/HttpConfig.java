/*
 * Process-wide static HTTP settings. initConfig stores the credentials, channel, product, region
 * and selected CloudEnv, merges the supplied domains, snapshots them into defaultDomainNames and
 * initialises ApiSdk. getBaseUrl, getDomainName and getDefaultWorkerDomain index their arrays by
 * cloudEnv.ordinal(), so they throw NullPointerException until initConfig has set cloudEnv. The
 * domain update methods overwrite entries and then call HttpClientManager.refreshDomain so clients
 * pick up the change.
 */
package com.zallevan.client.request.cpc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zallevan.client.api.ExceptionInfoLogHelper;
import com.sq.api.ApiSdk;

public class HttpConfig {

    /**
     * initConfig replaces this with its playerToken argument.
     */
    static private String appId = "YOUR_APP_ID";
    static private String secretKey;
    static private String region;
    static private CloudEnv cloudEnv;
    static private String accessKey;
    static private String channel;
    static private String productName;

    static private boolean logEnabled;

    // Indexed by CloudEnv ordinal
    static private String[] domainNames = new String[]{
            "", // NEWTEST
            "", // YYX
            "", // SQC
    };

    static public CloudEnv getCloudEnv() { return cloudEnv; }

    static public String getAccessKey() { return accessKey; }

    static public boolean isLogEnabled() { return logEnabled; }

    public static void initConfig(Context context, final CloudEnv env, final String[] domainNames, final String playerToken, final String subChannel, final String accessToken, final String secretKey, final String app, final boolean enableLog, final String productName, final String region){
        // The secret key is logged as *** or as nothing, never in clear. env.getValue() throws on
        // a null env before any field is stored.
        Log.i("HttpConfig"," http initConfig Begin " + productName +", "+enableLog+", "+(TextUtils.isEmpty(secretKey) ? "" : "***")+", "+env.getValue());
        // The domains merge before the snapshot below is taken, so the defaults include the
        // domains passed here.
        updateDomainNames(domainNames);
        cloudEnv = env;
        // clone gives the snapshot its own array, so later domain updates leave
        // getDefaultWorkerDomain unchanged.
        defaultDomainNames = HttpConfig.domainNames.clone();
        // Parameter names differ from the fields they fill: playerToken becomes appId, accessToken
        // becomes accessKey, and app becomes channel.
        appId = playerToken;
        accessKey = accessToken;
        HttpConfig.productName = productName;
        HttpConfig.region = region;
        HttpConfig.logEnabled = enableLog;
        HttpConfig.secretKey = secretKey;
        HttpConfig.channel = app;
        ApiSdk.init(context.getApplicationContext(), enableLog);
        com.cylara.utils.Log.info("HttpConfig","http initConfig enableLog "+enableLog);
        // The ApiSdk log levels are raised only when logging is enabled; otherwise its defaults
        // stay.
        if (enableLog){
            ApiSdk.LogSettings.getInstance().setLogLevel(2);
            ApiSdk.LogSettings.getInstance().setHttpLogLevel(2);
        }
    }

    static public String getBaseUrl() {
        String url = domainNames[cloudEnv.ordinal()];
        if (url.startsWith("http") || url.startsWith("https") ) {
            return url;
        } else {
            return "https://" + url.trim();
        }
    }

    static public String getChannel() {
        return channel;
    }

    static public String getSecretKey() { return secretKey; }

    static public String getProductName() { return productName; }

    static public String getRegion() { return region; }

    public static void updateDomainNames(String[] domainNames) {
        // A null array or one whose length differs from the CloudEnv count changes nothing and
        // skips refreshDomain. Empty entries keep their current value, so a partial array can
        // update single environments.
        if (domainNames != null && HttpConfig.domainNames.length == domainNames.length) {
            for (int i = 0; i < domainNames.length; i++) {
                if (!TextUtils.isEmpty(domainNames[i])) {
                    HttpConfig.domainNames[i] = domainNames[i];
                }
            }
            HttpClientManager.getInstance().refreshDomain();
            com.cylara.utils.Log.info("HttpConfig","updateHttpDomainName success");
        }
        // The whole current array is logged whether or not anything changed.
        StringBuffer tmp = new StringBuffer();
        for (String domainName : HttpConfig.domainNames) {
            tmp.append(domainName).append(",");
        }
        com.cylara.utils.Log.info("HttpConfig","updateHttpDomainName success " + tmp.toString());

    }

    static public boolean updateDomainNameWithCloudEnv(String domainName, CloudEnv cloudEnv){
        try{
            // A null or empty domainName leaves the array as it is, yet refreshDomain still runs
            // and true is returned. A null cloudEnv throws only when domainName is non-empty, and
            // that is caught as false.
            if (domainName != null) {
                if (!TextUtils.isEmpty(domainName)) {
                    domainNames[cloudEnv.ordinal()] = domainName;
                }
            }
            HttpClientManager.getInstance().refreshDomain();
            com.cylara.utils.Log.info("HttpConfig","updateHttpDomainNameWithCloudEnv success");
            return true;
        }catch (Exception e){
            // Failures are logged and reported as false rather than thrown.
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("updateHttpDomainNameWithCloudEnv error: "), "HttpConfig");
            return false;
        }
    }

    // Worker domain of each CloudEnv as initConfig set it, before any fallback domain
    static private String[] defaultDomainNames = new String[3];

    static public String getDomainName() {
        // This may differ from getDefaultWorkerDomain after a domain update.
        return domainNames[cloudEnv.ordinal()];
    }

    static public String getDefaultWorkerDomain() {
        String domain = defaultDomainNames[cloudEnv.ordinal()];
        // A null snapshot entry is returned as an empty string.
        return domain == null ? "" : domain;
    }

    /**
     * The entry of domainNames that worker domain updates apply to.
     */
    static public CloudEnv getConfigSet() {
        return cloudEnv;
    }

    static public boolean updateWorkerDomainConfig(String domainName, CloudEnv configSet) {
        // Returns false only when the delegated update throws.
        return updateDomainNameWithCloudEnv(domainName, configSet);
    }

    static public String getAppId() {
        return appId;
    }

    public static void setChannel(String channel) {
        // This replaces the channel that initConfig took from its app argument.
        HttpConfig.channel = channel;
    }

    /**
     * Constant order fixes the ordinals that index domainNames and defaultDomainNames, so
     * reordering or adding constants shifts which domain each environment uses. value is only used
     * in initConfig's log line.
     */
    public enum CloudEnv {

        NEWTEST("local"),

        YYX("pro"),

        SQC("pro_cluster"),
        ;

        private String value;

        private CloudEnv(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

}
