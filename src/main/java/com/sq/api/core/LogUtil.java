package com.sq.api.core;

import com.sq.api.ApiSdk;

/**
 * 平台 API 客户端的日志，受 ApiSdk 的日志开关与级别控制
 */
public final class LogUtil {

    public static void log(String tag, String msg) {
        if (ApiSdk.isLogEnabled() && ApiSdk.LogSettings.getInstance().logLevel <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    /**
     * 追加一个值、其后的引号与下一段文字，例如 appendValue(sb, "a", '\'', ", b=") 追加 a', b=
     */
    public static StringBuilder appendValue(StringBuilder sb, String value, char quote, String next) {
        return sb.append(value).append(quote).append(next);
    }
}
