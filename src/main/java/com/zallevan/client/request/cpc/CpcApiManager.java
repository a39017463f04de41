package com.zallevan.client.request.cpc;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides the CPC API: the platform endpoints (client and open API) with the credentials of
 * HttpConfig, and the shield endpoints with the tenant credentials their callers pass.
 */
public final class CpcApiManager {

    private CpcApiManager() {
    }

    private static final class Holder {
        private static final CpcApiManager INSTANCE = new CpcApiManager();
    }

    public static CpcApiManager getInstance() {
        return Holder.INSTANCE;
    }

    // Built with the credentials HttpConfig holds at first use
    private volatile CpcApi platformApi;

    public CpcApi getApi() {
        CpcApi api = platformApi;
        if (api == null) {
            api = platformApi = CpcApi.platform();
        }
        return api;
    }

    public CpcApi getCpcServer() {
        return getApi();
    }

    public CpcApi getOpenApiServer() {
        return getApi();
    }

    /**
     * Drops the platform API, so the next call takes the credentials and domain HttpConfig holds
     * then.
     */
    public void reset() {
        platformApi = null;
        HttpClientManager.getInstance().refreshDomain();
    }

    /**
     * @param domainName the shield service domain; empty means the worker domain
     */
    public CpcApi getShieldServer(String aid, String ak, String userToken, String memberId, String domainName, String signKey) {
        Map<String, String> headers = new HashMap<>();
        headers.put("appId", aid);
        headers.put("accessKey", ak);
        headers.put("token", userToken);
        headers.put("tenantId", memberId);
        headers.put("signKey", signKey);
        return new CpcApi(TextUtils.isEmpty(domainName) ? null : domainName, headers);
    }

    public CpcApi getSpeedShieldServer(String aid, String ak, String userToken, String memberId, String domainName, String signKey) {
        return getShieldServer(aid, ak, userToken, memberId, domainName, signKey);
    }
}
