/*
 * Plain data for one device to capture; startLineScreenshot copies each non-empty field into that
 * device's IP request.
 */
package com.sq.sdk.cloudgame;

/**
 * 需要连线截图的设备及其临时凭证。
 */
public class ScreenshotDevice {
    public String userPhoneId;
    public String tempToken;
    public String tempSecret;
    public String userId;
    public SPlatform.PlatformType platform;
}
