package com.zallevan.client.api;

/**
 * Platform environment. The value names the per-environment resources (access_url_<value>,
 * access_app_<value>). CloudSdk.initImpl picks its built-in business info by ordinal: 0 is
 * local, 3 is pro and every other ordinal is the cluster, so the order is kept.
 */
public enum CloudAppEnv {

    LOCAL("local"),

    TEST("test"),

    PRO_CLUSTER("pro_cluster"),

    PRO("pro");

    private final String value;

    CloudAppEnv(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
