package com.calvevia.sdk.constant;

/**
 * 平台接口地址；备用域名在主域名失败时使用。A run points HOST and HOST_ALTERNATIVE at its own
 * server before the first request.
 */
public class UrlHome {

    public static String HOST = "https://sdk.calvevia.example";
    public static String HOST_ALTERNATIVE = "https://sdk-bak.calvevia.example";

    public static String INIT_URL = HOST + "/api/sdk/init";
    public static String INIT_URL_ALTERNATIVE = HOST_ALTERNATIVE + "/api/sdk/init";
    public static String LOGIN_URL = HOST + "/api/sdk/login";
    public static String LOGIN_URL_ALTERNATIVE = HOST_ALTERNATIVE + "/api/sdk/login";
    public static String UPLOAD_URL = HOST + "/api/sdk/role/upload";

    /**
     * Rebuilds every address on the given hosts.
     */
    public static void setHosts(String host, String alternative) {
        HOST = host;
        HOST_ALTERNATIVE = alternative;
        INIT_URL = host + "/api/sdk/init";
        INIT_URL_ALTERNATIVE = alternative + "/api/sdk/init";
        LOGIN_URL = host + "/api/sdk/login";
        LOGIN_URL_ALTERNATIVE = alternative + "/api/sdk/login";
        UPLOAD_URL = host + "/api/sdk/role/upload";
    }
}
