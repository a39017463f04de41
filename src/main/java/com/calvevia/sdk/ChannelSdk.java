/*
 * Front door of the channel SDK, kept as one lazily built instance. init runs first: it stores the
 * Activity that LoginInfo and the request headers read through getMainActivity. It also loads the
 * channel config that isDebug and the request signing depend on, hooks up the game's listener, and
 * then fires the init request. login goes through SdkFunction's one-at-a-time lock, and uploadRole
 * hands off to RoleUploadManager.
 */
package com.calvevia.sdk;

import android.app.Activity;

import com.calvevia.sdk.config.Configurationer;
import com.calvevia.sdk.event.InitEvent;
import com.calvevia.sdk.manager.ChannelSdkManager;
import com.calvevia.sdk.upload.RoleUploadManager;
import com.calvevia.sdk.wrapper.ChannelListenerContainer;
import com.galravex.lib.authentication.SDKServiceUtil;

import java.util.Map;

/**
 * 渠道SDK入口：init 读取渠道配置并拉取初始化配置，login 登录，uploadRole 角色上报。
 */
public class ChannelSdk {

    private static final String SDK_VERSION = "1.0.0";
    /**
     * Double-checked locking: volatile makes a fully built instance visible to threads that skip
     * the lock.
     */
    private static volatile ChannelSdk sInstance;

    private Activity mainActivity;

    public static ChannelSdk getInstance() {
        if (sInstance == null) {
            synchronized (ChannelSdk.class) {
                if (sInstance == null) {
                    sInstance = new ChannelSdk();
                }
            }
        }
        return sInstance;
    }

    /**
     * Reads the channel config, registers the channel login as the platform's login module and
     * fetches the init config; results reach the listener.
     */
    public void init(Activity activity, ChannelListenerContainer.ChannelListener listener) {
        mainActivity = activity;
        Configurationer.getInstance().init(activity);
        ChannelListenerContainer.getInstance().setListener(listener);
        SDKServiceUtil.registerLoginService(ChannelSdkManager.getInstance());
        InitEvent.getInitData(activity);
    }

    public void login() {
        SdkFunction.login();
    }

    public void uploadRole(Map<String, Object> roleData) {
        RoleUploadManager.getInstance().uploadRole(roleData);
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public boolean isDebug() {
        return Configurationer.getInstance().isDebug();
    }
}
