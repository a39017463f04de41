package com.fireshield.sdk.v2.model;

/**
 * Stand-in for the FireShield risk SDK's role profile report (an SDK no registry serves).
 */
public class V2ProfileReportRequest {
    public String accountId;
    public String roleId;
    public String roleNickname;
    public String appName;
    public String packageName;
    public String sdkVersion;
    public String serverId;
    public String channelPackage;
    public String ipAddress;
    public String extJson;
}
