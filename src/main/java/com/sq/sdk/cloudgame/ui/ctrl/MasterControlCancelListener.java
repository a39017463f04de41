/*
 * Lets the master cancel a viewer's "control" right from a dialog click. It follows the same steps
 * as the audience variant, differing only in the CPC share-device API type it sends. The token
 * leaves the bar's authorizedTokens list before the request goes out. On CPC the asynchronous
 * reply is turned into a toast.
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


/** Listener used by the master to cancel control permissions. */
public class MasterControlCancelListener implements CloudPlayerDialog.DialogListener {
    /**
     * The bar owning authorizedTokens; its context and share room id are also used by the CPC
     * request and its toasts.
     */
    public final TphdControlBar controlBar;

    /**
     * The single stream token whose control right is cancelled.
     */
    public final String streamToken;

    public MasterControlCancelListener(TphdControlBar bar, String streamToken) {
        this.controlBar = bar;
        this.streamToken = streamToken;
    }

    @Override
    public void onClick(AlertDialog dialog) {
        // The local removal happens first and is not tied to the server outcome.
        if (controlBar.authorizedTokens.contains(streamToken)) {
            controlBar.authorizedTokens.remove(streamToken);
        }
        Log.i("TphdControlBar", new StringBuilder("unAuthUser ==> ").append(streamToken).toString());
        String[] streamTokens = { streamToken };
        // Non-CPC platforms cancel directly and ignore any result; CPC builds a bundle carrying
        // the token, the room id and the rights list.
        if (!SPlatform.isCpcPlatform()) {
            CloudAppClient.rightsCancel("control", streamTokens);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("streamToken", streamToken);
            bundle.putString("userDeviceShareRoomId", TphdControlBar.getShareRoomId(controlBar));
            ArrayList<String> rights = new ArrayList<String>(Arrays.asList("control"));
            bundle.putStringArrayList("rights", rights);

            // SHARE_API_TYPE_MASTER_CANCEL_PERMISSION marks this as the master-side cancel; the
            // reply arrives later in onMessage.
            CloudSdk.getInstance().requestShareDeviceApi(CloudShareApiType.SHARE_API_TYPE_MASTER_CANCEL_PERMISSION, bundle, new ICloudSdkListener() {
                @Override
                public boolean onMessage(int statusCode, String response) {
                    switch (statusCode) {
                    // A 200 reply still needs "data" to be true for the success toast; a missing
                    // or false value falls to the failure toast.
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
                            // Malformed JSON is only logged through the stack trace, and the user
                            // sees nothing.
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Non-200 codes show the failure string with the status code added.
                    default:
                        // 其他错误
                        ToastUtils.showToast(controlBar.getContext(), Utils.formatLog(statusCode, HotFixHandler.getString(R.string.unisdk_toast_operate_fail)));
                        break;
                    }
                    return false;
                }
            });
        }
    }
}
