package com.sq.sdk.cloudgame;

/**
 * 加入直播间的回调，joinLiveRoom 暂不处理。
 */
public interface LiveRoomCallback {
}
