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

    public CpcApi getApi() {
        return CpcApi.platform();
    }

    public CpcApi getCpcServer() {
        return CpcApi.platform();
    }

    public CpcApi getOpenApiServer() {
        return CpcApi.platform();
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
