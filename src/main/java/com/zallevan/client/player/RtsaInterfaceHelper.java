/*
 * Returns "RTSA_v3" when no user player type is set and the server chose v3; otherwise it returns
 * the name SdkInitConfigHelper gives.
 */
package com.zallevan.client.player;

/**
 * 请求拉流时上报的 RTSA 接口版本: 上层指定的优先, 其次是服务端下发的, 默认 "RTSA"
 */
public final class RtsaInterfaceHelper {

    private RtsaInterfaceHelper() {
    }

    public static String getInterface() {
        if (SdkInitConfigHelper.userPlayerType == null
                && SdkInitConfigHelper.serverPlayerType == PlayerType.PLAYER_RTSA_V3) {
            return "RTSA_v3";
        }
        return SdkInitConfigHelper.getUserPlayerTypeName();
    }
}
