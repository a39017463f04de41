/*
 * Plain mutable holder of account, licence, token and domain strings, with a toString that prints
 * every field except appKey.
 */
package com.sq.sdk.cloudgame;

public final class BusinessInfo {
    public String appKey;
    public String appLicenseId;
    public String bakTopDomainName;
    public String domainName;
    public String elkDomainName;
    public String env;
    public String memId;
    public String proId;
    public String serverToken;
    public String userId;

    @Override
    public String toString() {
        // Null fields print as the text null inside the quotes, for example env='null'.
        return "BusinessInfo{env='" + this.env + '\'' + ", appLicenseId='" + this.appLicenseId + '\'' + ", serverToken='" + this.serverToken + '\'' + ", domainName='" + this.domainName + '\'' + ", elkDomainName='" + this.elkDomainName + '\'' + ", proId='" + this.proId + '\'' + ", memId='" + this.memId + '\'' + ", bakTopDomainName='" + this.bakTopDomainName + '\'' + ", userId='" + this.userId + '\'' + '}';
    }
}
