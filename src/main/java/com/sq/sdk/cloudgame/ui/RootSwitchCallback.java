/*
 * Handles the server reply to a root switch request, reading the host, view, rootStatus and
 * isRootOn of the RootSwitchClickListener it was built with. A confirmed change flips the switch
 * view, saves the new status for the phone and finishes the activity. Every other outcome shows a
 * failure toast.
 */
package com.sq.sdk.cloudgame.ui;

import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.LogHelper;
import com.sq.sdk.cloudgame.SpConst;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.galravex.telribex.R;

import org.json.JSONObject;

public class RootSwitchCallback implements IRequestListener {
    public final RootSwitchClickListener switchListener;

    public RootSwitchCallback(RootSwitchClickListener rootSwitchClickListener) {
        this.switchListener = rootSwitchClickListener;
    }

    @Override
    public void onError(String message) {
        LogHelper.log("clicked root onError  ", message, this.switchListener.host.TAG);
        // The toast starts with the open text when the requested rootStatus is 1 and with the
        // close text for any other value.
        CloudPlayerActivity.showToast(this.switchListener.host, (this.switchListener.rootStatus == 1 ? HotFixHandler.getString(R.string.unisdk_ui_cloudplay_ui_open) : HotFixHandler.getString(R.string.unisdk_ui_cloudplay_ui_close)) + HotFixHandler.getString(R.string.unisdk_toast_cloudplay_root_failed));
    }

    @Override
    public void onSuccess(String result) {
        Log.d(this.switchListener.host.TAG, "clicked root onSuccess  " + result);
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject response = new JSONObject(result);
                String code = response.optString("code");
                response.optString("message");
                // Success needs a code of "1" or "200" and a boolean "data" of true. Any other
                // code, a false or missing data value, an empty result or a parse error falls
                // through to the failure toast below.
                if (("1".equals(code) || "200".equals(code)) && response.optBoolean("data")) {
                    this.switchListener.view.setSelected(!this.switchListener.isRootOn);
                    Log.i(this.switchListener.host.TAG, "root successfully  " + (!this.switchListener.isRootOn));
                    SpConst.putPhoneRootStatus(this.switchListener.host.getApplicationContext(), this.switchListener.host.userPhoneId, this.switchListener.rootStatus);
                    // The activity finishes right after the status is saved, and the return skips
                    // the failure toast.
                    this.switchListener.host.finish();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CloudPlayerActivity.showToast(this.switchListener.host, (this.switchListener.rootStatus == 1 ? HotFixHandler.getString(R.string.unisdk_ui_cloudplay_ui_open) : HotFixHandler.getString(R.string.unisdk_ui_cloudplay_ui_close)) + HotFixHandler.getString(R.string.unisdk_toast_cloudplay_root_failed));
    }
}
