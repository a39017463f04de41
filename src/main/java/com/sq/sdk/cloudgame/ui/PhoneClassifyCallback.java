package com.sq.sdk.cloudgame.ui;

import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.SpConst;
import com.sq.sdk.cloudgame.StartConfig;

import org.json.JSONObject;

/**
 * Reply to the phone/tablet classification request made after launch. The value is stored per
 * device and the menu is refreshed so that the switch button shows the other kind.
 */
public class PhoneClassifyCallback implements IRequestListener {
    public final CloudPlayerActivity host;
    public final StartConfig startConfig;

    public PhoneClassifyCallback(CloudPlayerActivity host, StartConfig startConfig) {
        this.host = host;
        this.startConfig = startConfig;
    }

    @Override
    public void onSuccess(String result) {
        Log.d(host.TAG, "getTelriBexClassify onSuccess " + result);
        try {
            JSONObject response = new JSONObject(result);
            // "data" is either the classify value itself or an object holding it.
            JSONObject data = response.optJSONObject("data");
            String classify = data != null ? data.optString("classify") : response.optString("data");
            if (TextUtils.isEmpty(classify)) {
                return;
            }
            SpConst.putTelriBexClassify(host.getApplicationContext(), startConfig.getUserPhoneId(), classify);
            host.runOnUiThread(() -> {
                if (host.controlPanel != null && !host.isReleased()) {
                    host.controlPanel.setFloatBtnDefaultState();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String message) {
        Log.d(host.TAG, "getTelriBexClassify onError " + message);
    }
}
