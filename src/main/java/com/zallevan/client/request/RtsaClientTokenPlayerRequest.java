/*
 * Each override resolves a client-token endpoint from Android string resources and passes it to
 * the inherited overload that takes an endpoint, so building and parsing the requests stays in the
 * parent classes. Where that overload takes a trailing int, 0 is passed. reboot picks one of two
 * endpoints from CloudAppClientInternal.cloudType. notifyScreenshot may first swap in a refreshed
 * access token and secret key, using getAuthToken and the shared sessionBundle. recycle does
 * nothing, as in the parent.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.Log;
import com.galravex.telribex.R;

/**
 * 使用clientToken进行请求
 *
 */
public class RtsaClientTokenPlayerRequest extends RtsaPlayerRequest {

    @Override
    public void join(Context context) {
        // Only the endpoint differs from the parent's join, which uses the api_rtsa_join resource.
        join(context, context.getString(R.string.api_client_token_rtsa_join));
    }

    @Override
    public void autoStream(Context context) {
        // The inherited autoStreamStartTime field is set before the request goes out, so the
        // logged value marks when the call began.
        autoStreamStartTime = System.currentTimeMillis();
        Log.info("RtsaClientTokenPlayerRequest", "autoStream start  = " + autoStreamStartTime);
        // The trailing 0 is the starting value of the inherited overload's int argument.
        autoStream(context, context.getString(R.string.api_client_token_rtsa_start), 0);
    }

    @Override
    public String setAFKTime(Context context, Bundle args) {
        return setAFKTime(context, args, context.getString(R.string.api_client_token_rtsa_device_set_afk_time));
    }

    @Override
    public void getAsyncAutoStreamResult(Context context, Bundle bundle, String taskId, int retry) {
        // The caller's retry value passes through unchanged, after the endpoint.
        getAsyncAutoStreamResult(context, bundle, taskId, context.getString(R.string.api_client_token_rtsa_device_get_asyn_autostream), retry);
    }

    @Override
    public boolean downloadProfile(Context context, String roomSession) {
        return downloadProfile(context, roomSession, context.getString(R.string.api_client_token_rtsa_get_profile));
    }

    @Override
    public boolean openStreaming(Context context, String roomSession, String config) {
        // Same order as the parent's openStreaming: the endpoint goes before the trailing 0.
        return openStreaming(context, roomSession, config, context.getString(R.string.api_client_token_rtsa_open_streaming), 0);
    }

    @Override
    public boolean batchStorage(Context context, String roomSession, Bundle userInfo) {
        return batchStorage(context, roomSession, context.getString(R.string.api_client_token_rtsa_batchStorage), userInfo);
    }

    @Override
    public boolean getBackupSate(Context context, String roomSession, Bundle userInfo) {
        // In this overload userInfo comes before the endpoint, and a trailing 0 is passed.
        return getBackupSate(context, roomSession, userInfo, context.getString(R.string.api_client_token_rtsa_state_query), 0);
    }

    @Override
    public String installApk(Context context, String taskId) {
        // The parent installApk takes the endpoint before taskId, unlike most overloads here,
        // which take it last.
        return super.installApk(context, context.getString(R.string.api_client_token_rtsa_install_apk), taskId);
    }

    @Override
    public String getDownloadUrl(Context context, Bundle params) {
        return getDownloadUrl(context, context.getString(R.string.api_client_token_rtsa_download_backup_files), params);
    }

    @Override
    public boolean recordNewCodec(Context context) {
        return recordNewCodec(context, context.getString(R.string.api_client_token_rtsa_record_codec));
    }

    @Override
    public String getProfileLastCodec(Context context, String roomSession) {
        return getProfileLastCodec(context, roomSession, context.getString(R.string.api_client_token_rtsa_last_profile_codec));
    }

    @Override
    public boolean checkSupportDecOptimization(Context context) {
        return checkSupportDecOptimization(context, context.getString(R.string.api_client_token_rtsa_device_check_support_dec_optimization));
    }

    @Override
    public String reboot(Context context, String api) {
        // Only clientType "telribex" uses the reboot endpoint. Any other value, including null,
        // uses the restart endpoint.
        String devReboot = "telribex".equals(CloudAppClientInternal.cloudType) ? context.getString(R.string.api_client_token_reboot)
                : context.getString(R.string.api_client_token_restart);
        // The api argument is not used; the endpoint depends only on cloudType.
        return super.reboot(context, devReboot);
    }


    @Override
    public String getObsTmpUrl(Context context, String packageName) {
        // The endpoint precedes packageName, and a trailing 0 is passed.
        return super.getObsTmpUrl(context, context.getString(R.string.api_client_token_rtsa_get_osb_tmp_url), packageName, 0);
    }

    @Override
    public void recycle() {

    }

    @Override
    public String getPlayerLicenseVerify(Context context, Bundle args) {
        // The endpoint comes from api_rtsa_check_token_reconnect and is passed before args.
        return super.getPlayerLicenseVerify(context, context.getString(R.string.api_rtsa_check_token_reconnect), args);
    }

    @Override
    public String notifyScreenshot(Context context, Bundle args) {
        // The token refresh runs only when Utils.isUseAuthToken(args) says so. Otherwise args go
        // out unchanged.
        if (Utils.isUseAuthToken(args)) {
            try {
                // The caller's token is kept in sessionBundle under originalAccessToken before
                // getAuthToken runs. The refreshed accessToken and secretKey are then read back
                // from that same bundle, so they must be read after the call.
                sessionBundle.putString("originalAccessToken", args.getString("accessToken"));
                getAuthToken(context);
                String accessToken = sessionBundle.getString("accessToken");
                String secretKey = sessionBundle.getString("secretKey");
                // args is changed in place, so the caller's Bundle holds the refreshed values. A
                // key missing from sessionBundle is written as null.
                args.putString("accessToken", accessToken);
                args.putString("secretKey", secretKey);
            } catch (Exception e) {
                Log.info("RtsaClientTokenPlayerRequest", "notifyScreenshot exception");
                e.printStackTrace();
                // Any exception during the refresh returns null, and the screenshot request is
                // never sent.
                return null;
            }

        }

        return notifyScreenshot(context, args, context.getString(R.string.api_client_token_rtsa_screenshot));
    }
}
