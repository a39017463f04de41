/*
 * Mutable holder for one hot-fix download record. It stores the package URL and MD5, the new fix
 * version name and code, the base SDK version, the rollback and global-push flags, and tenant,
 * user and channel values. It has only the implicit no-arg constructor plus getters and setters,
 * so fields are filled one at a time, and toString prints all thirteen for logging.
 */
package com.sq.sdkhotfix.bean;

/**
 * 热修复下载信息，用于执行热修复更新操作
 */
public class DownloadFixBean {
    /**
     * With no explicit constructor, unset numbers stay 0, booleans stay false and strings stay
     * null.
     */
    private long fkExtBizFileConfigId;
    private String newSdkFixVersion;
    private long newSdkFixVersionCode;
    private String packageMd5;
    private String packageUrl;
    private String remark;
    private String sdkVersion;
    private long sdkVersionCode;
    private long tenantId;
    /**
     * The accessors for the two boolean fields drop the is prefix on the setter side
     * (isRollbackFixVersion / setRollbackFixVersion, isGlobalPushFlag / setGlobalPushFlag).
     * Bean-style tools therefore see properties named rollbackFixVersion and globalPushFlag, not
     * the field names.
     */
    private boolean isRollbackFixVersion;
    private String userId;
    private String channel;
    private boolean isGlobalPushFlag;

    public String getChannel(){ return channel; }

    public long getFkExtBizFileConfigId(){
        return fkExtBizFileConfigId;
    }

    public String getNewSdkFixVersion(){
        return newSdkFixVersion;
    }

    public long getNewSdkFixVersionCode(){
        return newSdkFixVersionCode;
    }

    public String getPackageMd5(){
        return packageMd5;
    }

    public String getPackageUrl(){
        return packageUrl;
    }

    public String getRemark(){
        return remark;
    }

    public String getSdkVersion(){
        return sdkVersion;
    }

    public long getSdkVersionCode(){
        return sdkVersionCode;
    }

    public long getTenantId(){
        return tenantId;
    }

    public String getUserId(){
        return userId;
    }

    public boolean isGlobalPushFlag(){
        return isGlobalPushFlag;
    }

    public boolean isRollbackFixVersion(){
        return isRollbackFixVersion;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setFkExtBizFileConfigId(long fkExtBizFileConfigId) {
        this.fkExtBizFileConfigId = fkExtBizFileConfigId;
    }

    public void setGlobalPushFlag(boolean globalPushFlag) {
        isGlobalPushFlag = globalPushFlag;
    }

    public void setNewSdkFixVersion(String newSdkFixVersion) {
        this.newSdkFixVersion = newSdkFixVersion;
    }

    public void setNewSdkFixVersionCode(long newSdkFixVersionCode) {
        this.newSdkFixVersionCode = newSdkFixVersionCode;
    }

    public void setPackageMd5(String packageMd5) {
        this.packageMd5 = packageMd5;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setRollbackFixVersion(boolean rollbackFixVersion) {
        isRollbackFixVersion = rollbackFixVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSdkVersionCode(long sdkVersionCode) {
        this.sdkVersionCode = sdkVersionCode;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // String values are wrapped in single quotes, so a null field prints as 'null' and looks
        // the same as the text null.
        return "DownloadFixBean{" +
                "fkExtBizFileConfigId=" + fkExtBizFileConfigId +
                ", newSdkFixVersion='" + newSdkFixVersion + '\'' +
                ", newSdkFixVersionCode=" + newSdkFixVersionCode +
                ", packageMd5='" + packageMd5 + '\'' +
                ", packageUrl='" + packageUrl + '\'' +
                ", remark='" + remark + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", sdkVersionCode=" + sdkVersionCode +
                ", tenantId=" + tenantId +
                ", isRollbackFixVersion=" + isRollbackFixVersion +
                ", userId='" + userId + '\'' +
                ", channel='" + channel + '\'' +
                ", isGlobalPushFlag=" + isGlobalPushFlag +
                '}';
    }
}
