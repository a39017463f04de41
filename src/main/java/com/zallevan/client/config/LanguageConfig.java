/*
 * Fetches the Chinese ("cn") and English ("en") language packages on a background task, caches
 * each one in the play-config preferences next to a download stamp, and passes the text to Utils.
 * reqDownloadI18LanguageCfg chooses between a set of default keys and a set prefixed with the
 * account id. A cached package is reused only while its stamp equals the shared
 * "LANGUAGE_PACKAGE_UPDATETIME" value; otherwise it is requested again. Both languages are handled
 * one after the other in the same task, and a failure in one does not stop the other.
 */
package com.zallevan.client.config;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.ExceptionInfoLogHelper;
import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;


public final class LanguageConfig {
    private static final String TAG = "LanguageConfig";
    /**
     * 下载默认语言包
     */
    private static void downloadDefaultI18() {
        // Returns at once. All reading, downloading and caching happen in the task below, and
        // Chinese and English are each checked against their own stamp under the "default_i18_"
        // keys.
        Log.info(TAG, "=======downloadDefaultI18=======");
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences def_sharedPreferences_i18 = Utils.getPlayConfigPreferences();
                String savedI18nCN = def_sharedPreferences_i18.getString("default_i18_cn", "");
                String savedI18nEN = def_sharedPreferences_i18.getString("default_i18_en", "");
                String lastCNSaveTime = def_sharedPreferences_i18.getString("default_i18_cn_download_time", "0");
                String lastENSaveTime = def_sharedPreferences_i18.getString("default_i18_en_download_time", "0");
                String language_package_updatetime = Utils.getPlayConfigPreferences().getString("LANGUAGE_PACKAGE_UPDATETIME", "");
                Log.info(TAG, "=======language_package_updatetime=======" + language_package_updatetime +", lastCNSaveTime " + lastCNSaveTime);
                // Stamps default to "0" and the update time defaults to "", so the comparison
                // fails until a package has been saved under the current update time. Until then,
                // each call downloads again. Once a package is saved under "", later calls that
                // still read "" reuse it.
                if (TextUtils.isEmpty(savedI18nCN) || !language_package_updatetime.equals(lastCNSaveTime)) {
                    try {
                        // The request blocks this background thread and returns the package text
                        // itself. An empty first argument is what separates this default request
                        // from the per-member request in downloadI18ByMid.
                        savedI18nCN = HttpApiDispatch.reqDownloadI18LanguageConfig("", "cn", new Bundle());
                        if (!TextUtils.isEmpty(savedI18nCN)) {
                            Utils.setDefaultCnConfig(savedI18nCN);
                            Log.info(TAG, "=======savedI18nCN" + " default download successfully=======");
                        } else {
                            Log.info(TAG, "=======savedI18nCN" + " default download failed=======");
                        }
                    } catch (Exception exception) {
                        ExceptionInfoLogHelper.appendMessageAndLogInfo(exception, new StringBuilder("savedI18nCN" + " default download failed======="), TAG);
                        // savedI18nCN still holds the cached text here, because the throwing call
                        // never assigned it. It is applied and then cleared so that the save block
                        // below is skipped.
                        if (!TextUtils.isEmpty(savedI18nCN)) {
                            Utils.setDefaultCnConfig(savedI18nCN);
                        }
                        savedI18nCN = "";
                    }
                    // Only a non-empty result is stored with the new stamp, so an empty response
                    // keeps the old cache and stamp and is retried on the next call. If the
                    // request throws, the cached text is applied for this run and the old cache
                    // and stamp are kept, so the download is retried on the next call.
                    if (!TextUtils.isEmpty(savedI18nCN)) {
                        def_sharedPreferences_i18.edit().putString("default_i18_cn", savedI18nCN).commit();
                        def_sharedPreferences_i18.edit().putString("default_i18_cn_download_time", language_package_updatetime).commit();
                    }
                } else {
                    // The cache is current, so the stored text is applied without any request.
                    Utils.setDefaultCnConfig(savedI18nCN);
                }

                // English follows the same rules as Chinese with its own stamp. Both compare
                // against the update time read once at the top of this task.
                if (TextUtils.isEmpty(savedI18nEN) || !language_package_updatetime.equals(lastENSaveTime)) {
                    try {
                        savedI18nEN = HttpApiDispatch.reqDownloadI18LanguageConfig("", "en", new Bundle());
                        if (!TextUtils.isEmpty(savedI18nEN)) {
                            Utils.setDefaultEnConfig(savedI18nEN);
                            Log.info(TAG, "=======savedI18nEN" + " default download successfully=======");
                        } else {
                            Log.info(TAG, "=======savedI18nEN" + " default download failed=======");
                        }
                    } catch (Exception exception) {
                        ExceptionInfoLogHelper.appendMessageAndLogInfo(exception, new StringBuilder("savedI18nCN" + " default download failed======="), TAG);
                        if (!TextUtils.isEmpty(savedI18nEN)) {
                            Utils.setDefaultEnConfig(savedI18nEN);
                        }
                        savedI18nEN = "";
                    }
                    if (!TextUtils.isEmpty(savedI18nEN)) {
                        def_sharedPreferences_i18.edit().putString("default_i18_en", savedI18nEN).commit();
                        def_sharedPreferences_i18.edit().putString("default_i18_en_download_time", language_package_updatetime).commit();
                    }
                } else {
                    Utils.setDefaultEnConfig(savedI18nEN);
                }
            }
        });
    }

    /**
     * 根据memberId下载语言包
     */
    private static void downloadI18ByMid(String memberId) {
        // Keys are the member id followed by a language suffix. For example, member "42" uses
        // "42_i18_cn" and "42_i18_cn_download_time", so each account keeps its own cache beside
        // the default one.
        Log.info(TAG, "=======downloadI18ByMid=======" + memberId);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences_i18 = Utils.getPlayConfigPreferences();
                String savedI18nCN = sharedPreferences_i18.getString(String.format("%s_i18_cn", memberId), "");
                String lastSaveTime = sharedPreferences_i18.getString(String.format("%s_i18_cn_download_time", memberId), "0");
                String language_package_updatetime = Utils.getPlayConfigPreferences().getString("LANGUAGE_PACKAGE_UPDATETIME", "");
                if (TextUtils.isEmpty(savedI18nCN) || !language_package_updatetime.equals(lastSaveTime)) {
                    // The catch changes only cnSaveTime, which starts as the new update time. That
                    // lets the single pair of writes below serve both the success and the failure
                    // outcome.
                    String cnSaveTime = language_package_updatetime;
                    try {
                        savedI18nCN = HttpApiDispatch.reqDownloadI18LanguageConfig(memberId, "cn", new Bundle());
                        Log.info(TAG, "=======" + "savedI18nCN" + " download by memberId is success ? " + TextUtils.isEmpty(savedI18nCN));
                        // The result is applied even when empty, unlike the default path, which
                        // applies only non-empty text.
                        Utils.setI18CnConfig(savedI18nCN);
                    } catch (Exception exception) {
                        ExceptionInfoLogHelper.appendMessageAndLogInfo(exception, new StringBuilder("savedI18nCN" + " download by memberId failed======="), TAG);
                        Utils.setI18CnConfig(savedI18nCN);
                        cnSaveTime = lastSaveTime;
                    }
                    // Unlike the default path, the result and stamp are written even when the
                    // result is empty. An empty cache still forces a download on the next call.
                    // After an exception, the previously cached text is applied and written back
                    // under its old stamp, so the download is retried on the next call.
                    sharedPreferences_i18.edit().putString(String.format("%s_i18_cn", memberId), savedI18nCN).commit();
                    sharedPreferences_i18.edit().putString(String.format("%s_i18_cn_download_time", memberId), cnSaveTime).commit();
                } else {
                    Utils.setI18CnConfig(savedI18nCN);
                }

                //语言包-English
                String savedI18nEN = sharedPreferences_i18.getString(String.format("%s_i18_en", memberId), "");
                String lastENSaveTime = sharedPreferences_i18.getString(String.format("%s_i18_en_download_time", memberId), "0");
                // Here the writes sit inside the try, so an exception leaves both stored English
                // values untouched. An empty result is still stored with the new stamp, but the
                // empty cache forces another download on the next call.
                if (TextUtils.isEmpty(savedI18nEN) || !language_package_updatetime.equals(lastENSaveTime)) {
                    try {
                         savedI18nEN = HttpApiDispatch.reqDownloadI18LanguageConfig(memberId, "en", new Bundle());
                        Log.info(TAG,"=======" + "savedI18nEN" + " download by memberId is success ? " + TextUtils.isEmpty(savedI18nEN));
                        Utils.setI18EnConfig(savedI18nEN);
                        sharedPreferences_i18.edit().putString(String.format("%s_i18_en", memberId), savedI18nEN).commit();
                        sharedPreferences_i18.edit().putString(String.format("%s_i18_en_download_time", memberId), language_package_updatetime).commit();
                    } catch (Exception exception) {
                        ExceptionInfoLogHelper.appendMessageAndLogInfo(exception, new StringBuilder("savedI18nCN" + " download by memberId failed======="), TAG);
                        // savedI18nEN still holds the cached text, because the throwing call never
                        // assigned it.
                        Utils.setI18EnConfig(savedI18nEN);
                    }
                } else {
                    Utils.setI18EnConfig(savedI18nEN);
                }
            }
        });
    }

    /**
     * 请求语言包，accountId 为空时下载默认语言包
     */
    public static void reqDownloadI18LanguageCfg(String accountId) {
        // An empty or null account id selects the default package set; otherwise the id is used as
        // the member key. Either way the method returns at once and the work runs on the
        // TaskExecutor.
        if (TextUtils.isEmpty(accountId)) {
            downloadDefaultI18();
        } else {
            downloadI18ByMid(accountId);
        }
    }
}
