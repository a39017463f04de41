package com.fireshield.sdk.config;

import android.content.Context;

/**
 * Stand-in for the FireShield risk SDK's configuration (an SDK no registry serves): the values the
 * callers set, kept for FireShieldSdk.initialize.
 */
public class FireShieldConfig {

    public enum LogLevel {
        DEBUG
    }

    public final String appId;
    public final String appSecret;
    public final String appVersion;
    public boolean debugEnabled;
    public LogLevel logLevel;
    public boolean networkDumpEnabled;
    public String baseUrl;
    public String channel;
    public String subChannel;
    public String tenantId;
    public String sdkLanguage;
    public Context context;

    private FireShieldConfig(String appId, String appSecret, String appVersion) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.appVersion = appVersion;
    }

    public static Builder v2Builder(String appId, String appSecret, String appVersion) {
        return new Builder(new FireShieldConfig(appId, appSecret, appVersion));
    }

    public static class Builder {
        private final FireShieldConfig config;

        Builder(FireShieldConfig config) {
            this.config = config;
        }

        public Builder setDebugEnabled(boolean enabled, LogLevel level) {
            config.debugEnabled = enabled;
            config.logLevel = level;
            return this;
        }

        public Builder setNetworkDumpEnabled(boolean enabled) {
            config.networkDumpEnabled = enabled;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            config.baseUrl = baseUrl;
            return this;
        }

        public Builder setChannel(String channel) {
            config.channel = channel;
            return this;
        }

        public Builder setSubChannel(String subChannel) {
            config.subChannel = subChannel;
            return this;
        }

        public Builder setTenantId(String tenantId) {
            config.tenantId = tenantId;
            return this;
        }

        public Builder setSdkLanguage(String language) {
            config.sdkLanguage = language;
            return this;
        }

        public Builder setContext(Context context) {
            config.context = context;
            return this;
        }

        public FireShieldConfig build() {
            return config;
        }
    }
}
