/*
 * Sends the login request through a provider chosen by the configured game type and forwards each
 * outcome to ChannelListenerContainer, releasing the login lock first. Failures with codes other
 * than 142003 and 142004 retry the same provider on the alternative login URL through startAfter,
 * using a counter on the singleton. Both success and failure run init996sdk, and success also
 * initializes SDKSecurityManager. Static helpers show and hide one shared loading dialog on the
 * main thread, and getWaittingTime returns a growing wait value.
 */
package com.calvevia.sdk.login;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calvevia.sdk.ChannelSdk;
import com.calvevia.sdk.ChannelSdkContext;
import com.calvevia.sdk.R;
import com.calvevia.sdk.SdkFunction;
import com.calvevia.sdk.bean.ProductConfig;
import com.calvevia.sdk.config.Configurationer;
import com.calvevia.sdk.config.GameType;
import com.calvevia.sdk.constant.UrlHome;
import com.calvevia.sdk.log.Logger;
import com.calvevia.sdk.manager.ChannelSdkManager;
import com.calvevia.sdk.manager.ThirdManager;
import com.calvevia.sdk.provider.RequestProvider;
import com.calvevia.sdk.wrapper.ChannelListenerContainer;
import com.galravex.security.SDKSecurityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录管理类
 */
public class LoginManager {

    private static LoginManager sLoginManager;

    private RequestProvider<Map<String, Object>> mProvider;

    private static Dialog loginLoadingDialog;

    public static synchronized LoginManager getInstance() {
        if (sLoginManager == null) {
            sLoginManager = new LoginManager();
        }
        return sLoginManager;
    }

    /**
     * If the game type is neither HTML nor native, mProvider keeps its previous value, which is
     * null before any login has chosen a provider.
     */
    private void createRequest() {
        GameType type = Configurationer.getInstance().getGameType();
        if (type == GameType.TYPE_HTML) {
            mProvider = new H5LoginRequest();
        } else if (type == GameType.TYPE_NATIVE) {
            mProvider = new NativeLoginRequest();
        }
    }

    /**
     * 网络回调
     */
    public RequestProvider.Callback getListener() {
        // A new callback is built for each request, but all of them share this instance's
        // alternativeRetries.
        return new RequestProvider.Callback() {

            @Override
            public void onComplete(Object result) {
                onResult(0, "login success", null);
                // Third-party setup runs after the listener has been told of success, and it also
                // runs on every failure below.
                init996sdk();
                SDKSecurityManager.INSTANCE.initSecurity(ChannelSdk.getInstance().getMainActivity(), ProductConfig.INSTANCE.getENV_GAME_ID(), "YOUR_SECURITY_APP_ID", "YOUR_SECURITY_APP_KEY", ProductConfig.INSTANCE.getM996_channel(), false);
            }


            @Override
            public void onFiled(int code, String prompt, HashMap data) {
                init996sdk();
                // 142003 maps to 999 and 142004 to 998; neither is retried. Any other code retries
                // on the backup URL while retries remain, and reports 1 once they are used up.
                if (code == 142003) {
                    onResult(999, prompt, data);
                } else if (code == 142004) {
                    onResult(998, prompt, data);
                    ChannelSdkContext.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChannelSdkManager.getInstance().getTopContext(), "未满15天登录，本次注销取消！", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Logger.debug().log(9012, "login request faild code:" + code + "msg:" + prompt);
                    // Trace: the first failure sees 0 and startAfter raises it to 1, the second
                    // sees 1 and raises it to 2, and the third sees 2 and reports code 1.
                    if (alternativeRetries > 1) {
                        onResult(1, prompt, data);
                    } else {
                        startAfter();
                    }
                }
            }
        };
    }

    public Map<String, Object> getLoginData() {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", ChannelSdkManager.getInstance().getUserInfo().getUid());
        map.put("token", ChannelSdkManager.getInstance().getUserInfo().getToken());
        try {
            // An exception from the url lookup is printed, and the map is returned with only uid
            // and token.
            map.put("url", ChannelSdkManager.getInstance().getUserInfo().getUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 登录
     */
    public void login() {

        createRequest();

        RequestProvider<Map<String, Object>> provider = mProvider;

        // Parameters come from a fresh LoginInfo on each attempt, including each retry in
        // startAfter.
        LoginInfo info = new LoginInfo();
        provider.setUrl(UrlHome.LOGIN_URL);
        provider.startRequest(info.getParameters(), getListener());


    }

    public void onResult(int code, String message, HashMap<String, Object> data) {
        // Every outcome passes through here, so the login lock is released before the game's
        // listener runs.
        SdkFunction.releaseLoginLock();
        ChannelListenerContainer.getInstance().onResult(code, message, data);
    }


    private static final int interval = 5;

    /**
     * Static, so the growth is shared by all callers: successive getWaittingTime calls return 5,
     * 10, 15, 20 and then stay at 20.
     */
    private static int waittingTime = 0;


    /**
     * 创建Loading对话框
     *
     */
    public static Dialog createLoadingDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(ChannelSdkManager.getInstance().getTopContext());
            LinearLayout content = (LinearLayout) inflater.inflate(R.layout.jiuwan_progressbar, null);
            Dialog progressDialog = new Dialog(ChannelSdkManager.getInstance().getTopContext(), R.style.SHSDKDialogTheme);
            progressDialog.setContentView(content);
            progressDialog.setCanceledOnTouchOutside(false);
            return progressDialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 隐藏loading
     */
    public static void hideLoading() {
        ChannelSdkContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the field makes the next showLoading build a new dialog on whatever
                // context is then on top.
                if (loginLoadingDialog != null) {
                    loginLoadingDialog.cancel();
                    loginLoadingDialog = null;
                }

            }
        });
    }

    /**
     * 显示loading
     *
     */
    public static void showLoading() {
        ChannelSdkContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // An existing dialog is reused, so repeated showLoading calls display the same
                // one.
                if (loginLoadingDialog == null) {
                    loginLoadingDialog = createLoadingDialog();
                }

                if (loginLoadingDialog != null)
                    loginLoadingDialog.show();
            }
        });
    }

    public static int getWaittingTime() {
        if (waittingTime < 20) {
            waittingTime += interval;
        }
        return waittingTime;
    }

    /**
     * Only startAfter changes it, and only by incrementing. Once it reaches 2, later login
     * failures on this singleton report code 1 without a retry.
     */
    private int alternativeRetries = 0;

    private void startAfter() {
        if(alternativeRetries > 1){
            return;
        }
        alternativeRetries++;
        LoginInfo info = new LoginInfo();
        // Reuses the provider chosen by the last login() and points it at the alternative URL; the
        // next login() call builds a new provider set to LOGIN_URL.
        mProvider.setUrl(UrlHome.LOGIN_URL_ALTERNATIVE);
        mProvider.startRequest(info.getParameters(), getListener());
    }


    private void init996sdk() {
        // Each step is skipped when its ThirdManager flag is already true, so calls from both the
        // success and failure paths do not repeat work already done.
        if (!ThirdManager.is996Init){
            ThirdManager.init996SDK();
        }
        if (!ThirdManager.initOther){
            ThirdManager.initActivity();
        }

    }
}
