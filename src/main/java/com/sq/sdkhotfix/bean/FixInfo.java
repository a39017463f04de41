/*
 * Mutable record of one fix. It pairs the base SDK version with the fix version and lists the
 * patch pieces: jar, native libs, skin, skin activities and package list. It also holds the
 * signature settings and the clean-on-error flag. The only constructor takes all thirteen values,
 * each field has its own getter and setter, and toString builds a log line.
 */
package com.sq.sdkhotfix.bean;

import java.util.Arrays;

/**
 * 修复信息，记录此次修复的内容
 */
public class FixInfo {
    /**
     * 配置名，标记此次修复所属的场景
     */
    private String configName;
    /**
     * sdk版本 versionName
     */
    private String sdkVersion;
    /**
     * sdk版本 versionCode
     */
    private int sdkVersionCode;
    /**
     * sdk 热修复版本 versionName
     */
    private String sdkFixVersion;
    /**
     * sdk 热修复版本 versionCode
     */
    private int sdkFixVersionCode;

    /**
     * 补丁 jniLibs 资源
     */
    private String[] sdkFixJniLibs;

    /**
     * 补丁 jar 资源
     */
    private String sdkFixJar;

    /**
     * 皮肤支持的界面类名列表
     */
    private String[] sdkSkinActivityList;

    /**
     * 补丁 skin 资源
     */
    private String sdkFixSkin;

    /**
     * sdk 包名列表
     */
    private String[] sdkPackageList;

    /**
     * 热修复签名
     */
    private String hotFixSign;

    /**
     * 热修复出错是否要清理
     */
    private boolean hotFixErrorClean;

    /**
     * 签名存放的类路径
     */
    private String hotFixSignClassPath;

    /**
     * Parameter order differs from field order: hotFixSign and hotFixSignClassPath come right
     * after sdkFixSkin, then sdkPackageList, with hotFixErrorClean last. Positional callers must
     * follow this list, not the field declarations. Arrays are stored as given and are not copied.
     */
    public FixInfo(String configName, String sdkVersion, int sdkVersionCode, String sdkFixVersion, int sdkFixVersionCode, String[] sdkFixJniLibs, String sdkFixJar,String[] sdkSkinActivityList, String sdkFixSkin, String hotFixSign, String hotFixSignClassPath, String[] sdkPackageList, boolean hotFixErrorClean) {
        this.configName = configName;
        this.sdkVersion = sdkVersion;
        this.sdkVersionCode = sdkVersionCode;
        this.sdkFixVersion = sdkFixVersion;
        this.sdkFixVersionCode = sdkFixVersionCode;
        this.sdkFixJniLibs = sdkFixJniLibs;
        this.sdkFixJar = sdkFixJar;
        this.sdkSkinActivityList = sdkSkinActivityList;
        this.sdkFixSkin = sdkFixSkin;
        this.hotFixSign = hotFixSign;
        this.hotFixSignClassPath = hotFixSignClassPath;
        this.sdkPackageList = sdkPackageList;
        this.hotFixErrorClean = hotFixErrorClean;
    }

    public String getConfigName() {
        return configName;
    }

    public String getHotFixSign() {
        return hotFixSign;
    }

    public String getHotFixSignClassPath() {
        return hotFixSignClassPath;
    }

    public String getSdkFixJar() {
        return sdkFixJar;
    }

    /**
     * Returns the stored array itself, so a caller who changes its elements changes this FixInfo;
     * the other two array getters behave the same way.
     */
    public String[] getSdkFixJniLibs() {
        return sdkFixJniLibs;
    }

    public String getSdkFixSkin() {
        return sdkFixSkin;
    }

    public String getSdkFixVersion() {
        return sdkFixVersion;
    }

    /**
     * Version codes here are int, while DownloadFixBean carries its version codes as long, so
     * copying from it needs a narrowing cast.
     */
    public int getSdkFixVersionCode() {
        return sdkFixVersionCode;
    }

    public String[] getSdkPackageList() {
        return sdkPackageList;
    }

    public String[] getSdkSkinActivityList() {
        return sdkSkinActivityList;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public int getSdkVersionCode() {
        return sdkVersionCode;
    }

    public boolean isHotFixErrorClean() {
        return hotFixErrorClean;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setHotFixErrorClean(boolean hotFixErrorClean) {
        this.hotFixErrorClean = hotFixErrorClean;
    }

    public void setHotFixSign(String hotFixSign) {
        this.hotFixSign = hotFixSign;
    }

    public void setHotFixSignClassPath(String hotFixSignClassPath) {
        this.hotFixSignClassPath = hotFixSignClassPath;
    }

    public void setSdkFixJar(String sdkFixJar) {
        this.sdkFixJar = sdkFixJar;
    }

    /**
     * Replaces only the reference; null is accepted, and toString then prints null for this field.
     */
    public void setSdkFixJniLibs(String[] sdkFixJniLibs) {
        this.sdkFixJniLibs = sdkFixJniLibs;
    }

    public void setSdkFixSkin(String sdkFixSkin) {
        this.sdkFixSkin = sdkFixSkin;
    }

    public void setSdkFixVersion(String sdkFixVersion) {
        this.sdkFixVersion = sdkFixVersion;
    }

    public void setSdkFixVersionCode(int sdkFixVersionCode) {
        this.sdkFixVersionCode = sdkFixVersionCode;
    }

    public void setSdkPackageList(String[] sdkPackageList) {
        this.sdkPackageList = sdkPackageList;
    }

    public void setSdkSkinActivityList(String[] sdkSkinActivityList) {
        this.sdkSkinActivityList = sdkSkinActivityList;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSdkVersionCode(int sdkVersionCode) {
        this.sdkVersionCode = sdkVersionCode;
    }

    @Override
    public String toString() {
        // Covers every field except hotFixSign and hotFixSignClassPath. Arrays.toString prints the
        // elements in brackets, or null for a null array.
        return "FixInfo{" +
                "configName='" + configName + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", sdkVersionCode=" + sdkVersionCode +
                ", sdkFixVersion='" + sdkFixVersion + '\'' +
                ", sdkFixVersionCode=" + sdkFixVersionCode +
                ", sdkFixJniLibs=" + Arrays.toString(sdkFixJniLibs) +
                ", sdkFixJar='" + sdkFixJar + '\'' +
                ", sdkSkinActivityList=" + Arrays.toString(sdkSkinActivityList) +
                ", sdkFixSkin='" + sdkFixSkin + '\'' +
                ", sdkPackageList=" + Arrays.toString(sdkPackageList) +
                ", hotFixErrorClean=" + hotFixErrorClean +
                '}';
    }
}
