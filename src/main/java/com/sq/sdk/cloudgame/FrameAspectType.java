package com.sq.sdk.cloudgame;

/**
 * 画面比例，序号即 CloudAppClient.setSpecifyFrameAspect 的值：0 为不指定（按屏幕计算），
 * 1 为 16:9，2 为 16:9 到 20:9 之间，3 为 20:9 及以上，4 为 4:3 左右。
 */
public enum FrameAspectType {
    FRAME_ASPECT_NON,
    FRAME_ASPECT_16_9,
    FRAME_ASPECT_18_9,
    FRAME_ASPECT_20_9,
    FRAME_ASPECT_4_3
}
