/*
 * Every reply to the audit request produces one toast on the control bar's context, and the method
 * returns false in every case.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import com.sq.base.pub.ToastUtils;
import com.sq.sdk.cloudgame.ICloudSdkListener;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.galravex.telribex.R;

import org.json.JSONObject;

/**
 * Result of the anchor's audit on CPC. Like the cancel listeners, success needs status 200 and a
 * true "data" field.
 */
public class MasterAuthReviewCallback implements ICloudSdkListener {
    public final TphdControlBar controlBar;

    public MasterAuthReviewCallback(TphdControlBar bar) {
        this.controlBar = bar;
    }

    @Override
    public boolean onMessage(int statusCode, String response) {
        Log.i("TphdControlBar", "callAuditPermissionCpcApi result " + statusCode + ", " + response);
        boolean isSuccess = false;
        // Any other status, an unparsable body, or a data field that is missing or false leaves
        // isSuccess false and shows the failure toast.
        if (statusCode == 200) {
            try {
                isSuccess = new JSONObject(response).optBoolean("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ToastUtils.showToast(controlBar.getContext(), HotFixHandler.getString(isSuccess
                ? R.string.unisdk_toast_operate_success : R.string.unisdk_toast_operate_fail));
        return false;
    }
}
