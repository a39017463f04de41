/*
 * Maps each request operation to a token-variant API id read from string resources and hands that
 * id to the inherited overload of the same name, so this class only chooses endpoints and leaves
 * the request building to its parent. Every method reads its resource through the passed Context,
 * so a valid Context is required on each call. Two methods do more than that: notifyScreenshot can
 * swap fresh token credentials into its parameters before delegating, and reboot picks one of two
 * endpoints from the shared CloudAppClientInternal.cloudType. recycle has an empty body.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.Log;
import com.galravex.telribex.R;

public class AcsClientTokenPlayerRequest extends AcsPlayerRequest {
    @Override
    public boolean acquireCtrl(Context context, String roomId, String acqMemberId, String groupMemberId) {
        String apiId = context.getString(R.string.api_client_acquire_ctr);
        return acquireCtrl(context, apiId, roomId, acqMemberId, groupMemberId);
    }

    @Override
    public boolean auditCtrl(Context context, String roomId, String memArray, int auditResult, String samToken) {
        String apiId = context.getString(R.string.api_client_ctrl_audit);
        return auditCtrl(context, apiId, roomId, memArray, auditResult, samToken);
    }

    @Override
    public void autoStream(Context context) {
        // The start time goes into the inherited autoStreamStartTime field before the request is
        // issued, so it marks when this call began and not when a response arrived.
        autoStreamStartTime = System.currentTimeMillis();
        Log.info("AcsClientTokenPlayerRequest", "autoStream start  = " + autoStreamStartTime);
        // Unlike most overrides here, autoStream delegates with a literal trailing 0 added to the
        // resource id; getBackupSate, getObsTmpUrl and openStreaming do the same.
        autoStream(context, context.getString(R.string.api_client_token_start),0);
    }

    @Override
    public boolean batchStorage(Context context, String roomSession, Bundle userInfo) {
        String apiId = context.getString(R.string.api_client_token_batchStorage);
        return batchStorage(context, roomSession, apiId, userInfo);
    }

    @Override
    public boolean checkSupportDecOptimization(Context context) {
        String apiId = context.getString(R.string.api_client_token_device_check_support_dec_optimization);
        return checkSupportDecOptimization(context, apiId);
    }

    @Override
    public boolean countermandCtrl(Context context, String roomId, String memArray) {
        String apiId = context.getString(R.string.api_client_countermand_ctrl);
        return countermandCtrl(context, apiId, roomId, memArray);
    }

    @Override
    public boolean downloadProfile(Context context, String roomSession) {
        String apiId = context.getString(R.string.api_client_token_get_profile);
        return downloadProfile(context, roomSession, apiId);
    }

    @Override
    public void getAsyncAutoStreamResult(Context context, Bundle bundle, String taskId, int retry) {

        String apiId = context.getString(R.string.api_client_token_device_get_asyn_autostream);
        getAsyncAutoStreamResult(context, bundle, taskId, apiId, retry);
    }

    @Override
    public boolean getBackupSate(Context context, String roomSession, Bundle userInfo) {
        String apiId = context.getString(R.string.api_client_token_state_query);
        return getBackupSate(context, roomSession, userInfo, apiId, 0);
    }

    @Override
    public String getDownloadUrl(Context context, Bundle params) {
        String apiId = context.getString(R.string.api_client_token_download_backup_files);
        return getDownloadUrl(context, apiId, params);
    }

    @Override
    public String getObsTmpUrl(Context context, String packageName) {
        String apiId = context.getString(R.string.api_client_token_get_osb_tmp_url);
        // Calls the parent's four-argument overload explicitly through super, passing the package
        // name and a trailing 0.
        return super.getObsTmpUrl(context, apiId, packageName,0);
    }

    @Override
    public String getPlayerLicenseVerify(Context context, Bundle params) {
        // Reads the same api_check_token_reconnect resource as the two-argument
        // getPlayerLicenseVerify in IRequestV2, so both entry points reach the same endpoint.
        String apiId = context.getString(R.string.api_check_token_reconnect);
        return super.getPlayerLicenseVerify(context, apiId, params);
    }

    @Override
    public String getProfileLastCodec(Context context, String roomSession) {
        String apiId = context.getString(R.string.api_client_token_last_profile_codec);
        return getProfileLastCodec(context, roomSession, apiId);
    }

    @Override
    public boolean grantCtrl(Context context, String roomId, String memberArray) {
        String apiId = context.getString(R.string.api_client_grant_ctrl);
        return grantCtrl(context, apiId, roomId, memberArray);
    }

    @Override
    public String installApk(Context context, String taskId) {
        String apiId = context.getString(R.string.api_client_token_install_apk);
        return super.installApk(context, apiId, taskId);
    }

    @Override
    public void join(Context context) {
        String apiId = context.getString(R.string.api_client_token_join);
        join(context, apiId);
    }

    @Override
    public boolean kickAllUsers(Context context) {
        String apiId = context.getString(R.string.api_client_kick_all_users);
        return kickAllUsers(context, apiId);
    }

    @Override
    public boolean kickUser(Context context, String memberArray) {
        String apiId = context.getString(R.string.api_client_kick_user);
        return kickUser(context, apiId, memberArray);
    }

    @Override
    public String notifyScreenshot(Context context, Bundle params) {


        // Credentials are replaced only when Utils.isUseAuthToken reports that these params use an
        // auth token; otherwise params go to the request unchanged.
        if(Utils.isUseAuthToken(params)){

            try{
                // The caller's token is stored in sessionBundle under originalAccessToken before
                // getAuthToken runs, so it can still be read after the session values change.
                sessionBundle.putString("originalAccessToken",params.getString("accessToken"));
                getAuthToken(context);
                // Whatever accessToken and secretKey sessionBundle holds after getAuthToken are
                // copied back into params, so the screenshot request goes out with those values
                // and the caller's Bundle is changed in place.
                params.putString("accessToken",sessionBundle.getString("accessToken"));
                params.putString("secretKey",sessionBundle.getString("secretKey"));
            }catch (Exception e){
                Log.info("AcsClientTokenPlayerRequest","notifyScreenshot exception");
                e.printStackTrace();
                // If any step of the token exchange throws, no screenshot request is sent and null
                // is returned, so callers must handle a null result.
                return null;
            }
        }


        String apiId = context.getString(R.string.api_client_token_screenshot);
        return notifyScreenshot(context, params, apiId);
    }

    @Override
    public boolean openStreaming(Context context, String roomSession, String config) {
        String apiId = context.getString(R.string.api_client_token_open_streaming);
        return openStreaming(context, roomSession, config, apiId, 0);
    }

    @Override
    public String reboot(Context context, String reqApi) {
        // The constant is compared first, so a null cloudType does not throw and simply selects
        // the restart endpoint; the reqApi argument is not used in either branch.
        if("telribex".equals(CloudAppClientInternal.cloudType)){
            String apiId = context.getString(R.string.api_client_token_reboot);
            return super.reboot(context, apiId);
        }else{
            String apiId = context.getString(R.string.api_client_token_restart);
            return super.reboot(context, apiId);
        }
    }

    @Override
    public boolean recordNewCodec(Context context) {
        String apiId = context.getString(R.string.api_client_token_record_codec);
        return recordNewCodec(context, apiId);
    }

    @Override
    public String setAFKTime(Context context, Bundle params) {
        String apiId = context.getString(R.string.api_client_token_device_set_afk_time);
        return setAFKTime(context, params, apiId);
    }

    /**
     * No state of its own to release; the body is empty.
     */
    @Override
    public void recycle() {

    }

}
