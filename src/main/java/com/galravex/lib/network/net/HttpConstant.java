package com.galravex.lib.network.net;

/**
 * The values every platform request carries, and the hosts they go to. SDKSecurityManager's
 * stand-alone init overwrites the SDK_* values; a run points the hosts at its own server.
 */
public class HttpConstant {

    public static String SDK_PACK_NAME = "";
    public static String SDK_CHANNEL_ID = "";
    public static String SDK_SHA1Key = "";
    public static String SDK_APPID = "";
    public static String SDK_GAME_ID = "";

    /** 风控服务 */
    public static String SECURITY_HOST = "https://shield.service.example";
    /** 统计服务 */
    public static String STATIS_HOST = "https://statis.service.example";
}
