/*
 * Uploads a game's crash zip through CloudSdk. The first path from HotFixHandler.getCrashZipFiles
 * is used only if it is non-empty and exists on disk. Credentials are copied from the caller's
 * bundle into a new params bundle along with that path. The callback logs success for code 200 and
 * an error otherwise, and any Exception thrown on the way is caught and printed.
 */
package com.sq.sdk.cloudgame.handler;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.LogHelper;

import java.io.File;

public class CrashHandler {

    /**
     * 游戏自身崩溃日志上传
     *
     * */
    public static void uploadCrashLog(Context context,Bundle bundle){
        try {
            String crashZipFilePath = null;
            if (context != null){
                String[] crashZipFiles = HotFixHandler.getCrashZipFiles(context);
                if (crashZipFiles != null){
                    Log.d(TAG, "crashZipFilePath: " + crashZipFiles[0]);
                    // Only the first crash zip path is taken.
                    crashZipFilePath = crashZipFiles[0];
                }
            }
            if (!TextUtils.isEmpty(crashZipFilePath) && new File(crashZipFilePath).exists()) {
                Bundle params = new Bundle();
                // A key missing from the caller's bundle is copied as null. A null bundle throws
                // here and is caught by the outer catch.
                params.putString("accessToken",bundle.getString("accessToken"));
                params.putString("secretKey",bundle.getString("secretKey"));
                params.putString("userId",bundle.getString("userId"));
                params.putString("logFilePath",crashZipFilePath);
                CloudSdk.getInstance().requestUploadSdkLogs(params,
                        (code, resultMessage) -> {
                            // Only code 200 counts as success, and the callback returns true in
                            // both branches.
                            if (code == 200){
                                LogHelper.log(" ====== uploadCrashLog onSuccess ====== ",resultMessage,TAG);
                            }else {
                                LogHelper.log(" ====== uploadCrashLog onError ====== ",resultMessage,TAG);
                            }
                            return true;
                        });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static final String TAG = "CrashHandler";
}
