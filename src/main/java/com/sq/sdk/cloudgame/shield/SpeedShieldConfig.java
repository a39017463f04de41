/*
 * Holds six public string fields for the speed-shield check, with no validation or defaults;
 * fields left unset stay null.
 */
package com.sq.sdk.cloudgame.shield;

/**
 * speedShieldCheck 的参数，空字段不传。
 */
public class SpeedShieldConfig {
    public String tenantId;
    public String appId;
    public String appKey;
    public String serverToken;
    public String domainName;
    public String signKey;
}
