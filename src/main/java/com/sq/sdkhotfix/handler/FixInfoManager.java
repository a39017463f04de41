/*
 * Builds FixInfo records from a JSON config and keeps them in a string-keyed map. fromAssets and
 * fromPath only obtain the text, from the app's assets or from a file, and hand it to
 * parseFixInfo. parseFixInfo reads every field with a default, validates the required ones, and
 * returns null on any failure instead of throwing. putFixInfo and getAllFixInfos guard the map
 * with the shared lock, while getFixInfo reads it without that lock.
 */
package com.sq.sdkhotfix.handler;

import android.content.res.Resources;
import android.text.TextUtils;

import com.zallevan.client.api.ExceptionMessageHelper;
import com.sq.base.pub.BaseUtils;
import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.consts.HotFixConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;


public class FixInfoManager {


    /**
     * Monitor for fixInfoMap, which is a plain HashMap and not thread-safe on its own.
     */
    public final Object lock = new Object();
    public final Map<String, FixInfo> fixInfoMap = new HashMap<>();

    /**
     * Returns null for empty text, malformed JSON or any failed required field; callers see only
     * null, and the cause goes to the log.
     */
    public final FixInfo parseFixInfo(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            JSONObject fixInfoJson = new JSONObject(json);
            String sdkModelName = fixInfoJson.optString("sdkModelName", "");
            String sdkVersion = fixInfoJson.optString("sdkVersion", "");
            // With opt defaults, a missing code becomes 0, which passes the later "less than 0"
            // checks; only an explicit negative value is rejected.
            int sdkVersionCode = fixInfoJson.optInt("sdkVersionCode", 0);
            String sdkFixVersion = fixInfoJson.optString("sdkFixVersion", "");
            int sdkFixVersionCode = fixInfoJson.optInt("sdkFixVersionCode", 0);
            JSONArray jsonSdkFixJniLibs = fixInfoJson.optJSONArray("sdkFixJniLibs");
            // An absent array leaves a zero-length array rather than null. An entry that getString
            // rejects is logged and left null at its index, so the array keeps the JSON length.
            String[] sdkFixJniLibs = new String[0];
            if (jsonSdkFixJniLibs != null) {
                sdkFixJniLibs = new String[jsonSdkFixJniLibs.length()];
                for (int i = 0; i < jsonSdkFixJniLibs.length(); i++) {
                    try {
                        sdkFixJniLibs[i] = jsonSdkFixJniLibs.getString(i);
                    } catch (Exception e) {
                        BaseUtils.logError("FixInfo init " + e.getMessage());
                    }
                }
            }
            // Unlike the model and version strings, the jar and skin names fall back to
            // HotFixConstants defaults, so a missing key is judged by that default in the
            // validation below.
            String sdkFixJar = fixInfoJson.optString("sdkFixJar", HotFixConstants.PATCH_DEX_JAR);
            JSONArray jsonSkinActivityList = fixInfoJson.optJSONArray("sdkSkinActivityList");
            String[] skinActivityList = new String[0];
            if (jsonSkinActivityList != null) {
                skinActivityList = new String[jsonSkinActivityList.length()];
                for (int i = 0; i < jsonSkinActivityList.length(); i++) {
                    try {
                        skinActivityList[i] = jsonSkinActivityList.getString(i);
                    } catch (Exception e) {
                        BaseUtils.logError("FixInfo init " + e.getMessage());
                    }
                }
            }
            String sdkFixSkin = fixInfoJson.optString("sdkFixSkin", HotFixConstants.SKIN_NAME);
            String hotFixSign = fixInfoJson.optString("hotFixSign", "");
            String hotFixSignClassPath = fixInfoJson.optString("hotFixSignClassPath", "");
            JSONArray jsonSdkPackageList = fixInfoJson.optJSONArray("sdkPackageList");
            String[] sdkPackageList = new String[0];
            if (jsonSdkPackageList != null) {
                sdkPackageList = new String[jsonSdkPackageList.length()];
                for (int i = 0; i < jsonSdkPackageList.length(); i++) {
                    try {
                        sdkPackageList[i] = jsonSdkPackageList.getString(i);
                    } catch (Exception e) {
                        BaseUtils.logError("FixInfo init " + e.getMessage());
                    }
                }
            }
            // Setting this flag makes a non-empty sdkPackageList mandatory; with it off, the
            // package list may be missing or empty.
            boolean checkHotFixErrorClean = fixInfoJson.optBoolean("checkHotFixErrorClean", false);
            BaseUtils.logDebug("FixInfoJson = " + fixInfoJson);
            if (TextUtils.isEmpty(sdkModelName) ||
                    TextUtils.isEmpty(sdkVersion) ||
                    sdkVersionCode < 0 ||
                    TextUtils.isEmpty(sdkFixVersion) ||
                    sdkFixVersionCode < 0 ||
                    TextUtils.isEmpty(sdkFixJar) ||
                    TextUtils.isEmpty(hotFixSign) ||
                    TextUtils.isEmpty(hotFixSignClassPath) ||
                    TextUtils.isEmpty(sdkFixSkin) ||
                    (checkHotFixErrorClean && sdkPackageList.length == 0)) {
                // Prints one true/false per check in the same order as the condition, so the first
                // true marks the failing rule; for example "false false false true ..." means
                // sdkFixVersion was empty.
                BaseUtils.logError("FixInfo init fail "
                        + (TextUtils.isEmpty(sdkModelName)) + " "
                        + (TextUtils.isEmpty(sdkVersion)) + " "
                        + (sdkVersionCode < 0) + " "
                        + (TextUtils.isEmpty(sdkFixVersion)) + " "
                        + (sdkFixVersionCode < 0) + " "
                        + (TextUtils.isEmpty(sdkFixJar)) + " "
                        + (TextUtils.isEmpty(hotFixSign)) + " "
                        + (TextUtils.isEmpty(hotFixSignClassPath)) + " "
                        + (TextUtils.isEmpty(sdkFixSkin)) + " "
                        + (checkHotFixErrorClean && sdkPackageList.length == 0));

                return null;
            }
            FixInfo info = new FixInfo(sdkModelName, sdkVersion, sdkVersionCode, sdkFixVersion, sdkFixVersionCode,
                    sdkFixJniLibs, sdkFixJar, skinActivityList, sdkFixSkin, hotFixSign, hotFixSignClassPath,
                    sdkPackageList, checkHotFixErrorClean);
            BaseUtils.logDebug("FixInfo = " + info);
            return info;
        } catch (Exception e) {
            BaseUtils.logError(ExceptionMessageHelper.appendExceptionMessage(e,
                    new StringBuilder("FixInfo init fail ")));
            return null;
        }
    }

    public FixInfo fromAssets(Resources resources, String configName) {
        // Rejects null or empty names early. The later checks can then only fail on resources
        // being null, which leaves jsonFixInfo null and makes parseFixInfo return null.
        if (TextUtils.isEmpty(configName)) {
            BaseUtils.logDebug("FixInfo init fail configName is null" + configName);
            return null;
        }
        try {
            String jsonFixInfo = null;
            if (resources != null && configName != null && configName.length() != 0) {
                StringBuilder result = new StringBuilder();
                // try-with-resources closes the reader and, through it, the asset stream; a
                // missing asset throws IOException here, which is only printed, leaving
                // jsonFixInfo null.
                try (InputStreamReader isr = new InputStreamReader(resources.getAssets().open(configName));
                     BufferedReader br = new BufferedReader(isr)) {
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                        result.append("\n");
                    }
                    jsonFixInfo = result.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return (parseFixInfo(jsonFixInfo));
        } catch (Exception e) {
            BaseUtils.logError(ExceptionMessageHelper.appendExceptionMessage(e,
                    new StringBuilder("FixInfo init fail ")));
            return null;
        }
    }

    public FixInfo fromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            BaseUtils.logDebug("FixInfo init fail path is null" + path);
            return null;
        }
        try {
            // Any exception while reading the file is caught below and ends as null, the same
            // result as bad JSON.
            return parseFixInfo(BaseUtils.readFileToString(path));
        } catch (Exception e) {
            BaseUtils.logError(ExceptionMessageHelper.appendExceptionMessage(e,
                    new StringBuilder("FixInfo init fail ")));
            return null;
        }
    }

    /**
     * A later put with the same key replaces the earlier FixInfo; a null value is stored but
     * skipped by getAllFixInfos.
     */
    public void putFixInfo(String key, FixInfo fixInfo) {
        try {
            synchronized (lock) {
                fixInfoMap.put(key, fixInfo);
            }
        } catch (Exception e) {
            BaseUtils.logError(ExceptionMessageHelper.appendExceptionMessage(e,
                    new StringBuilder("FixInfo putFixInfo fail ")));
        }
    }

    public FixInfo getFixInfo(String key) {
        try {
            // Returns null both for an unknown key and for a key stored with a null value.
            return fixInfoMap.get(key);
        } catch (Exception e) {
            BaseUtils.logError(ExceptionMessageHelper.appendExceptionMessage(e,
                    new StringBuilder("FixInfo getFixInfo fail ")));
        }
        return null;
    }

    public List<FixInfo> getAllFixInfos() {
        List<FixInfo> list = new ArrayList();
        // The list is filled inside the lock, so it is a snapshot that later puts do not change;
        // null entries are skipped.
        synchronized (lock) {
            for (String key : fixInfoMap.keySet()) {
                FixInfo fixInfo = fixInfoMap.get(key);
                if (fixInfo != null)
                    list.add(fixInfo);
            }
        }
        return list;
    }
}
