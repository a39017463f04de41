package com.sq.sdkhotfix.consts;

/**
 * 热修复常量：补丁配置、补丁 jar 与皮肤包的默认文件名
 */
public final class HotFixConstants {
    /**
     * 未指定配置名时使用的配置文件（assets 下的基础配置）
     */
    public static final String PATCH_CONFIG = "sdk_hotfix_config.json";
    /**
     * 补丁 dex jar 的默认文件名
     */
    public static final String PATCH_DEX_JAR = "patch.jar";
    /**
     * 皮肤包 apk 的默认文件名
     */
    public static final String SKIN_NAME = "skin.apk";
}
