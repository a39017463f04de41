package com.zallevan.client.player;

import com.zallevan.client.config.SdkInitConfig;

/**
 * Read side of SdkInitConfigHelper: the config item it fills and whether a server config has
 * been applied yet.
 */
public final class ConfigHelp {

    public static final SdkInitConfig.ConfigItem sConfigItem = SdkInitConfigHelper.configItem;

    private ConfigHelp() {
    }

    public static boolean isSdkInitComplete() {
        return SdkInitConfigHelper.isComplete();
    }
}
