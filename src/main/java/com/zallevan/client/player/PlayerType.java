package com.zallevan.client.player;

/**
 * 播放器类型, 下标与启动参数 "playerType" / 接入协议的取值一致 (1 ACS, 2 RTSA, 3 RTSA_v3)
 */
public enum PlayerType {
    PLAYER_DEFAULT,
    PLAYER_ACS,
    PLAYER_RTSA,
    PLAYER_RTSA_V3,
    /**
     * The HTTPS player of the stream core (PlayerBase type 1).
     */
    HTTPS_PLAYER
}
