package com.zallevan.client.config;

import java.util.HashMap;

/**
 * SDK init config sent by the platform (moStartFlowConfig/getInit). SdkInitConfigHelper writes the
 * overrides it receives into the one ConfigItem; the launcher, uploads and retries read it here.
 * The defaults below apply until a server config arrives.
 */
public final class SdkInitConfig {

    private static final ConfigItem sConfigItem = new ConfigItem();

    private SdkInitConfig() {
    }

    public static ConfigItem getConfigItem() {
        return sConfigItem;
    }

    public static final class ConfigItem {
        public boolean isForceClearCache = false;
        public int errMaxTimesClearCache = 3;
        // 多语言包的版本
        public String t18nLanguagePkgVersionCode = "";

        // http 超时（毫秒）
        public int httpTimeout = 5000;
        public int httpReadTimeout = 5000;
        public int httpStartLoopInterval = 1000;
        public int httpApiLoopRetryMaxCount = 30;
        public int httpApiReqCloudGameLoopRetryMaxCount = 30;
        public int httpApiFailRetryMaxCount = 2;
        public int httpApiLoopInterval = 1000;
        public int httpApiFailRetryInterval = 1000;
        public int httpApiHotFixFailRetryMaxCount = 3;
        public int httpApiHotFixFailRetryInterval = 3000;
        public int httpApiGetNewWorkerDomainFailRetryMaxCount = 3;
        public int httpApiGetNewWorkerDomainFailRetryInterval = 1000;
        public int cbTopDomainNameUnavailableLimitCount = 3;
        public String bakTopDomainNameEncrypted = "";

        public int retryConnectionMaxCount = 3;
        public String[] errCodeAutoRetryArray;
        public HashMap<String, Integer> errCodeForceClearCache = new HashMap<>();

        // 上传
        public int wssUploadFileRetryCount = 3;
        public int wssUploadFileRetryInterval = 3000;
        public int uploadRetryCount = 3;
        public long uploadRetryDelayed = 3000L;
        public long uploadFileTimeoutPeriod = 10 * 60 * 1000L;
        public float uploadApkSizeRatio = 3;
        public float uploadFileSizeRatio = 1;
        public long uploadMinimumAvailableStorage = 100 * 1024 * 1024L;
        // -1: not set by the server
        public int uploadLftsBrKbps = -1;

        public String elkWhiteListKeys = "";
        public boolean isEnableCallInstallBlackList = false;

        // 保活消息间隔（毫秒）
        public int msgKeepDevicesAliveInterval = 30000;
        public int msgTryKeepErrorDevicesAliveInterval = 60000;
        public int mtuUdp = 0;

        public boolean isEnableFireShieldCollect = false;
        public boolean isEnableFireShieldStrategyCheck = false;
        public FireShieldTenantInfo fireShieldTenantInfo;
    }

    /**
     * Tenant credentials of the anti-cheat service, parsed from "fireShieldTenantInfo" (Base64
     * JSON) by field name.
     */
    public static final class FireShieldTenantInfo {
        public String tenantId;
        public String appLicenseId;
        public String appKey;
        public String serverToken;
        public String bodySignKey;

        @Override
        public String toString() {
            return "FireShieldTenantInfo{tenantId=" + tenantId + ", appLicenseId=" + appLicenseId + "}";
        }
    }
}
