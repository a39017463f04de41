/*
 * Withdraws the "control" right from one stream token when its confirm dialog is clicked. It first
 * drops the token from the bar's authorizedTokens, then sends the cancel request. Off the CPC
 * platform the request goes straight through CloudAppClient.rightsCancel with no reply handling.
 * On CPC it is an audience-close-permission share-device request, and its asynchronous reply
 * becomes a success or failure toast. The local list is changed first, whatever the request's
 * outcome.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.app.AlertDialog;
import android.os.Bundle;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudShareApiType;
import com.sq.base.pub.ToastUtils;
import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.ICloudSdkListener;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.SPlatform;
import com.sq.sdk.cloudgame.Utils;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.sq.sdk.cloudgame.ui.CloudPlayerDialog;
import com.galravex.telribex.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;


/** Listener used to revoke audience control permissions. */
public class AudienceControlCancelListener implements CloudPlayerDialog.DialogListener {
    /**
     * Supplies the authorizedTokens collection that is edited, plus the context for toasts and the
     * share room id for the CPC request.
     */
    public final TphdControlBar controlBar;

    /**
     * The only token this listener revokes; it is sent alone in both request paths.
     */
    public final String streamToken;

    /**
     * Each listener is bound to one stream token and to the bar whose authorizedTokens it is
     * removed from.
     */
    public AudienceControlCancelListener(TphdControlBar bar, String streamToken) {
        this.controlBar = bar;
        this.streamToken = streamToken;
    }

    @Override
    public void onClick(AlertDialog dialog) {
        // The token is removed locally before any reply arrives, so the bar stops treating it as
        // authorized even if the later request reports failure.
        if (controlBar.authorizedTokens.contains(streamToken)) {
            controlBar.authorizedTokens.remove(streamToken);
        }
        Log.i("TphdControlBar", new StringBuilder("unAuthUser ==> ").append(streamToken).toString());
        // rightsCancel takes an array of tokens, so the single token is wrapped in a one-element
        // array.
        String[] streamTokens = { streamToken };
        if (!SPlatform.isCpcPlatform()) {
            CloudAppClient.rightsCancel("control", streamTokens);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("streamToken", streamToken);
            // The room id is read through the bar's static accessor and sent with the token so the
            // request names the shared room.
            bundle.putString("userDeviceShareRoomId", TphdControlBar.getShareRoomId(controlBar));
            // The rights list holds only "control", the same right the non-CPC path cancels.
            ArrayList<String> rights = new ArrayList<String>(Arrays.asList("control"));
            bundle.putStringArrayList("rights", rights);

            CloudSdk.getInstance().requestShareDeviceApi(CloudShareApiType.SHARE_API_TYPE_AUDIENCE_CLOSE_PERMISSION, bundle, new ICloudSdkListener() {
                @Override
                public boolean onMessage(int statusCode, String response) {
                    switch (statusCode) {
                    // Only status 200 parses the body. optBoolean gives false when "data" is
                    // missing or not a boolean, so {"data":true} shows the success toast and {}
                    // shows the failure toast.
                    case 200: {
                        // 请求成功
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean isSuccess = jsonObject.optBoolean("data");
                            if (isSuccess) {
                                // 操作成功
                                ToastUtils.showToast(controlBar.getContext(), HotFixHandler.getString(R.string.unisdk_toast_operate_success));
                            } else {
                                // 其他错误
                                ToastUtils.showToast(controlBar.getContext(), Utils.formatLog(statusCode, HotFixHandler.getString(R.string.unisdk_toast_operate_fail)));
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON only prints the stack trace; no toast
                            // is shown.
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Any other status, such as 500, shows the failure text formatted together
                    // with that status code.
                    default:
                        // 其他错误
                        ToastUtils.showToast(controlBar.getContext(), Utils.formatLog(statusCode, HotFixHandler.getString(R.string.unisdk_toast_operate_fail)));
                        break;
                    }
                    // Every path returns false.
                    return false;
                }
            });
        }
    }
}
