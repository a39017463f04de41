/*
 * Decides whether a package name is blocked from installation, using a JSON list cached in the
 * play-config preferences under "cloud_app_sp_install_black_list", and refreshes that list from
 * the server. requestInstallBlackList writes the response's "data" text into that key.
 * hasAppInBlackList reads and parses it again on every call, so each check sees whatever the last
 * successful request stored. Before any list is stored, every package is allowed.
 */
package com.zallevan.client.config;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstallBlackConfig {
    private static final String TAG = "InstallBlackConfig";

    /**
     * The blacklist takes precedence: when "installBlacklist" is a non-empty array, the answer
     * comes from it alone and "installWhitelist" is never read. Matching is a raw prefix test, so
     * the entry "com.game" blocks both "com.game.x" and "com.gamestore". Empty entries are
     * skipped.
     */
    public static boolean hasAppInBlackList(String packageName) {

        String blackList = Utils.getPlayConfigPreferences().getString("cloud_app_sp_install_black_list", "");
        Log.info(TAG, " blackList = " + blackList);
        if (TextUtils.isEmpty(blackList)) return false;

        try {
            JSONObject jsonObject = new JSONObject(blackList);

            JSONArray array = jsonObject.optJSONArray("installBlacklist");
            if (array != null && array.length() > 0) {

                for (int i = 0, count = array.length(); i < count; ++i) {
                    String tempPkg = array.optString(i);
                    Log.info(TAG, "installBlacklist " + tempPkg);

                    if (!TextUtils.isEmpty(tempPkg) && (packageName.startsWith(tempPkg))) {

                        Log.info(TAG, String.format(" black package %s  start with %s ", packageName, tempPkg));
                        return true;
                    }
                }

                Log.info(TAG, "installBlacklist return false ");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when the blacklist is missing or empty, or the first block threw. A
        // non-empty whitelist inverts the rule: a package that matches no prefix is blocked, so
        // with ["com.a"] the name "com.b" returns true. Text that is not a JSON object fails here
        // as well and falls through to false.
        try {
            JSONObject jsonObject = new JSONObject(blackList);

            JSONArray array = jsonObject.optJSONArray("installWhitelist");
            if (array != null && array.length() > 0) {

                for (int i = 0, count = array.length(); i < count; ++i) {

                    String tempPkg = array.optString(i);
                    Log.info(TAG, "installWhitelist " + tempPkg);

                    if (!TextUtils.isEmpty(tempPkg) && (packageName.startsWith(tempPkg))) {

                        Log.info(TAG, String.format(" white package %s  start with %s ", packageName, tempPkg));
                        return false;
                    }
                }

                Log.info(TAG, "installWhitelist return true ");
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Skipped entirely when the dispatch reports onboard HTTP API mode, which leaves the stored
     * list as it is. Errors are only logged, so a failed request keeps the previous list in force.
     */
    public static void requestInstallBlackList(Bundle push) {

        if (HttpApiDispatch.isUserOnboardHttpApi()) {

            return;
        }
        HttpApiDispatch.reqInstallBlackList(push, new IRequestListener() {
            @Override
            public void onError(String msg) {
                DispatchConcatLogHelper.logConcatStrings( " ===requestInstallBlackList== ", msg, TAG);
            }

            @Override
            public void onSuccess(String result) {

                Log.info(TAG, " ===requestInstallBlackList== " + result);
                try {
                    JSONObject object = new JSONObject(result);
                    String data = object.optString("data");
                    // An empty or literal "null" data field is ignored rather than stored, so a
                    // response without a list cannot clear an existing one.
                    if (!TextUtils.isEmpty(data) && !"null".equals(data)) {

                        Log.info(TAG, " ===== save black list ====== " + data);
                        Utils.getPlayConfigPreferences().edit().putString("cloud_app_sp_install_black_list", data).commit();
                    } else {

                        Log.info(TAG, " =====  black list is null ====== ");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
