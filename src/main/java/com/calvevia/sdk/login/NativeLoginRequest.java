/*
 * Wraps the shared signed request with a loading indicator, shown before sending and hidden on
 * both outcomes before the caller hears back. parse stores the logged-in user as a side effect
 * before returning data's keys. Subclasses supply the game url through getGameUrl.
 */
package com.calvevia.sdk.login;

import com.calvevia.sdk.manager.ChannelSdkManager;
import com.calvevia.sdk.provider.RequestProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生游戏登录：带加载框；成功时 data 的 uid、token 存为当前用户，结果为 data 的全部键值。
 */
public class NativeLoginRequest extends RequestProvider<Map<String, Object>> {

    @Override
    public void startRequest(Map<String, Object> params, final Callback<Map<String, Object>> callback) {
        LoginManager.showLoading();
        super.startRequest(params, new Callback<Map<String, Object>>() {
            @Override
            public void onComplete(Map<String, Object> data) {
                LoginManager.hideLoading();
                callback.onComplete(data);
            }

            @Override
            public void onFiled(int code, String prompt, HashMap<String, Object> data) {
                LoginManager.hideLoading();
                callback.onFiled(code, prompt, data);
            }
        });
    }

    @Override
    protected Map<String, Object> parse(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("data");
        // The user is saved during parsing on the worker thread. If uid, token or the game url is
        // missing, getString throws, nothing is saved and the request fails.
        ChannelSdkManager.getInstance().setUserInfo(new ChannelSdkManager.UserInfo(
                data.getString("uid"), data.getString("token"), getGameUrl(data)));
        return toMap(data);
    }

    /**
     * A native game has no game url.
     */
    protected String getGameUrl(JSONObject data) throws JSONException {
        return null;
    }
}
