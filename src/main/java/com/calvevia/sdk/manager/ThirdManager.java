package com.calvevia.sdk.manager;

import android.app.Activity;

import com.calvevia.sdk.ChannelSdk;
import com.calvevia.sdk.bean.ProductConfig;
import com.calvevia.sdk.log.Logger;
import com.calvevia.sdk.utils.ResourceUtils;
import com.galravex.lib.SDKContextHolder;
import com.galravex.statistics.SDKConfigure;
import com.galravex.statistics.StatisManager;

import java.util.Map;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * 996 SDK (statistics): started after login when the init config opened it (open_yidun), with
 * the statistics app of the init config's channel params (statis_app_id, statis_app_key); role
 * events go to it. initActivity hands the game Activity to the platform modules (the anti-cheat
 * kick dialog shows on it).
 */
public class ThirdManager {

    public static boolean is996Init;
    public static boolean initOther;

    public static void init996SDK() {
        if (!ProductConfig.INSTANCE.getM996_init()) {
            Logger.debug().i("996 sdk not opened");
            return;
        }
        Activity activity = ChannelSdk.getInstance().getMainActivity();
        if (activity == null) {
            return;
        }
        JSONObject params;
        try {
            params = new JSONObject(ResourceUtils.getStringSP("channel_params"));
        } catch (Exception e) {
            params = new JSONObject();
        }
        is996Init = true;
        SDKConfigure.INSTANCE.init(activity, params.optString("statis_app_id"), params.optString("statis_app_key"),
                ProductConfig.INSTANCE.getM996_channel(), ChannelSdk.getInstance().isDebug(), success -> {
                    Logger.debug().i("996 sdk init " + success);
                    return Unit.INSTANCE;
                });
    }

    public static void initActivity() {
        Activity activity = ChannelSdk.getInstance().getMainActivity();
        if (activity == null) {
            return;
        }
        initOther = true;
        SDKContextHolder.setSDKContext(activity);
    }

    public static void sendRoleEvent(String type, Map<String, Object> params) {
        if (!is996Init) {
            return;
        }
        StatisManager.setOnEvent("role_" + type, params);
    }
}
