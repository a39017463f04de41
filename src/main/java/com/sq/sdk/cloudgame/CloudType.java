package com.sq.sdk.cloudgame;

/**
 * 云业务类型，start 时转为 cloud_type：app 为 cloudapp，game 为 cloudgame，phone 为 telribex。
 */
public enum CloudType {
    CLOUD_TYPE_APP,
    CLOUD_TYPE_GAME,
    CLOUD_TYPE_PHONE
}
