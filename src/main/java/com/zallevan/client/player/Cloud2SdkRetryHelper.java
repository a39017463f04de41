/*
 * Tracks whether the one automatic restream after auth error code 1003 or 1004 has been used; the
 * flag is set by the first such query and cleared only by onFirstFrame, which also drops the
 * recorded last error. Every method synchronizes on the singleton.
 */
package com.zallevan.client.player;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.utils.Log;

/**
 * 云端鉴权失败 (1003 / 1004) 时, 每次成功出首帧之间只自动重新拉流一次
 */
public final class Cloud2SdkRetryHelper {
    private static final String TAG = "Cloud2SdkRetryHelper";
    private boolean retried;
    private int lastErrorCode;
    private String lastErrorMsg;

    private Cloud2SdkRetryHelper() {
    }

    public static class Holder {
        private static final Cloud2SdkRetryHelper INSTANCE = new Cloud2SdkRetryHelper();
    }

    public static Cloud2SdkRetryHelper getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized void onFirstFrame() {
        retried = false;
        lastErrorCode = 0;
        lastErrorMsg = null;
    }

    public synchronized boolean isCloud2SdkAutoStreamRetry(int code, AcsPlayer.AcsArgs args) {
        // Other codes never qualify, and a second 1003/1004 before a first frame returns false.
        if ((code != 1003 && code != 1004) || retried) {
            return false;
        }
        retried = true;
        // The last error code and message logged here are those stored by recordErrorCode and
        // recordError.
        Log.info(TAG, "auth failed " + code + " (" + (args == null ? null : args.msg) + "), last error "
                + lastErrorCode + " " + lastErrorMsg + ", retry once");
        return true;
    }

    public synchronized void recordError(int code, AcsPlayer.AcsArgs args) {
        lastErrorMsg = args == null ? null : args.msg;
    }

    public synchronized void recordErrorCode(int code) {
        lastErrorCode = code;
    }
}
