/*
 * Each override maps an rtsa operation to its string-resource endpoint and delegates to the
 * IRequestV2 overload that takes it; RtsaClientTokenPlayerRequest overrides the same methods with
 * client-token endpoints. assembleStreamBundle extends the parent's stream bundle: it picks the
 * JSON payload, raises aport by 2, copies the rtsaSignature fields through putRtsaParams, and
 * caches the bundle under userPhoneId. Any failure, checked or not, leaves through sneakyThrow as
 * the original throwable, without wrapping.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.cache.StreamBundleCache;
import com.zallevan.client.exception.AcsPlayerException;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.galravex.telribex.R;

import org.json.JSONObject;

/**
 * rtsa请求类
 *
 */
public class RtsaPlayerRequest extends IRequestV2 {

    @Override
    public void assembleStreamBundle(Bundle bundle, JSONObject jsonObject) {
        try {
            // The parent fills the bundle first, so the aport read below is the value the parent
            // stored.
            super.assembleStreamBundle(bundle, jsonObject);

            JSONObject data = jsonObject;
            // If code is 1, the fields sit under "data"; any other code uses the top-level object.
            // A missing or non-numeric code makes getInt throw a JSONException, which is rethrown
            // as-is.
            if(jsonObject.getInt("code") == 1) {
                data = jsonObject.getJSONObject("data");
            }

            // optJSONObject returns null when rtsaSignature is absent or not an object;
            // putRtsaParams then throws AcsPlayerException 5021000.
            JSONObject rtsa = data.optJSONObject("rtsaSignature");
            // Example: an aport of 5000 becomes 5002. If the parent stored no aport, getInt gives
            // 0 and the result is 2.
            bundle.putInt("aport", bundle.getInt("aport") + 2);

            putRtsaParams(bundle, rtsa);

            // The bundle is cached only when userPhoneId is non-empty; otherwise StreamBundleCache
            // is left alone.
            String userPhoneId = bundle.getString("userPhoneId", "");
            if(!TextUtils.isEmpty(userPhoneId)) {
                StreamBundleCache.getInstance().put(userPhoneId, bundle);
            }
        } catch (Throwable e) {
            // sneakyThrow never returns. Its RuntimeException return type only lets this throw
            // statement compile.
            throw sneakyThrow(e);
        }
    }

    /**
     * 解析rtsa信息
     *
     * @param result
     * @param data
     */
    public void putRtsaParams(Bundle result, JSONObject data) {

        // Source keys are renamed on copy: rtsaAppid becomes rtsaAppId and rtsaCTime becomes
        // ctime. Because opt accessors are used, a missing field is stored as an empty string, or
        // as 0 for ctime, instead of failing.
        try {
            if (data == null) {
                // The error message is read from the invalid_params string resource of the
                // application context.
                throw new AcsPlayerException(5021000, AppContext.getContext().getResources().getString(R.string.invalid_params)
                );
            }
            result.putString("rtsaAppId", data.optString("rtsaAppid"));
            result.putString("rtsaRoomId", data.optString("rtsaRoomId"));
            result.putString("rtsaUserId", data.optString("rtsaUserId"));
            result.putLong("ctime", data.optLong("rtsaCTime"));
            result.putString("rtsaToken", data.optString("rtsaToken"));
            // Only the key names are logged, not the token values.
            Log.info("RtsaPlayerRequest", "bundle keys are " + result.keySet());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void autoStream(Context context) {
        autoStreamStartTime = System.currentTimeMillis();
        Log.info("RtsaPlayerRequest", "autoStream start  = " + autoStreamStartTime);
        // The trailing 0 is the starting value of the inherited overload's int argument.
        autoStream(context, context.getString(R.string.api_rtsa_start), 0);
    }

    @Override
    public String setAFKTime(Context context, Bundle args) {
        return setAFKTime(context, args, context.getString(R.string.api_rtsa_device_set_afk_time));
    }

    @Override
    public void getAsyncAutoStreamResult(Context context, Bundle bundle, String taskId, int retry) {
        // The retry value passes through unchanged, after the endpoint.
        getAsyncAutoStreamResult(context, bundle, taskId, context.getString(R.string.api_rtsa_device_get_asyn_autostream), retry);
    }

    @Override
    public boolean downloadProfile(Context context, String roomSession) {
        return downloadProfile(context, roomSession, context.getString(R.string.api_rtsa_get_profile));
    }

    @Override
    public boolean openStreaming(Context context, String roomSession, String config) {
        return openStreaming(context, roomSession, config, context.getString(R.string.api_rtsa_open_streaming), 0);
    }

    @Override
    public boolean batchStorage(Context context, String roomSession, Bundle userInfo) {
        return batchStorage(context, roomSession, context.getString(R.string.api_rtsa_batchStorage), userInfo);
    }

    @Override
    public boolean getBackupSate(Context context, String roomSession, Bundle userInfo) {
        // userInfo comes before the endpoint here, and a trailing 0 is passed.
        return getBackupSate(context, roomSession, userInfo, context.getString(R.string.api_rtsa_state_query), 0);
    }

    @Override
    public String installApk(Context context, String taskId) {
        // The endpoint goes before taskId in the parent's installApk.
        return super.installApk(context, context.getString(R.string.api_rtsa_install_apk), taskId);
    }

    @Override
    public String getDownloadUrl(Context context, Bundle params) {
        return getDownloadUrl(context, context.getString(R.string.api_rtsa_download_backup_files), params);
    }

    @Override
    public boolean recordNewCodec(Context context) {
        return recordNewCodec(context, context.getString(R.string.api_rtsa_record_codec));
    }

    @Override
    public String getProfileLastCodec(Context context, String roomSession) {
        return getProfileLastCodec(context, roomSession, context.getString(R.string.api_rtsa_last_profile_codec));
    }

    @Override
    public boolean checkSupportDecOptimization(Context context) {
        return checkSupportDecOptimization(context,  context.getString(R.string.api_rtsa_device_check_support_dec_optimization));
    }

    @Override
    public String getObsTmpUrl(Context context, String packageName) {
        return super.getObsTmpUrl(context, context.getString(R.string.api_rtsa_get_osb_tmp_url), packageName, 0);
    }

    @Override
    public void join(Context context) {
        join(context, context.getString(R.string.api_rtsa_join));
    }

    @Override
    public void recycle() {

    }

    @Override
    public String notifyScreenshot(Context context, Bundle args) {
        return notifyScreenshot(context, args, context.getString(R.string.api_rtsa_screenshot));
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so no ClassCastException occurs, and
        // the original throwable propagates.
        throw (T) thrown;
    }

}
