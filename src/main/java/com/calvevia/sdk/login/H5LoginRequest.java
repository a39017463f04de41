/*
 * Reuses the native login flow and overrides only where the game url comes from; a missing url key
 * fails the login.
 */
package com.calvevia.sdk.login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * H5游戏登录：同原生登录，另需 data.url（游戏地址）。
 */
public class H5LoginRequest extends NativeLoginRequest {

    @Override
    protected String getGameUrl(JSONObject data) throws JSONException {
        return data.getString("url");
    }
}
