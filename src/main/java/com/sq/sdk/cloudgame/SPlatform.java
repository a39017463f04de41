/*
 * Holds the process-wide cloud platform choice, which defaults to SQC.
 */
package com.sq.sdk.cloudgame;

/**
 * 当前云机平台，init 与 start 可切换；CPC 平台使用 CPC 接口。
 */
public final class SPlatform {
    public enum PlatformType {
        CPC,
        SQC
    }

    /**
     * volatile, so a switch made on one thread is seen by readers on other threads.
     */
    private static volatile PlatformType platformType = PlatformType.SQC;

    public static void setPlatformType(PlatformType type) {
        // A null type is ignored and the current platform stays.
        if (type != null) {
            platformType = type;
        }
    }

    public static boolean isCpcPlatform() {
        return platformType == PlatformType.CPC;
    }
}
