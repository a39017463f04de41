/*
 * Assembles a fresh map on each call. RequestProvider turns this map into the signed request body,
 * so every key added here is part of what gets signed.
 */
package com.calvevia.sdk.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.provider.Settings;

import com.calvevia.sdk.ChannelSdk;
import com.calvevia.sdk.config.Configurationer;
import com.calvevia.sdk.manager.ChannelSdkManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录参数：渠道配置、设备id、时间，已登录过的用户再带 uid 与 token。
 */
public class LoginInfo {

    @SuppressLint("HardwareIds")
    public Map<String, Object> getParameters() {
        Map<String, Object> params = new HashMap<>();
        Configurationer config = Configurationer.getInstance();
        params.put("game_appid", config.getGame_appid());
        params.put("sdk_channel", config.getSdkchannel());
        params.put("channel_id", config.getChannel_id());
        params.put("package_id", config.getPackage_id());
        params.put("sdk_version", ChannelSdk.getInstance().getSdkVersion());
        // Whole seconds, e.g. 12345678 ms becomes 12345.
        params.put("time", System.currentTimeMillis() / 1000);
        Activity activity = ChannelSdk.getInstance().getMainActivity();
        // There is no Activity until ChannelSdk.init stores one, and then device_id is left out
        // rather than sent empty.
        if (activity != null) {
            params.put("device_id", Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        }
        // Before any login, or after logout, the user holds an empty uid and token, and these are
        // still sent.
        ChannelSdkManager.UserInfo user = ChannelSdkManager.getInstance().getUserInfo();
        params.put("uid", user.getUid());
        params.put("token", user.getToken());
        return params;
    }
}
