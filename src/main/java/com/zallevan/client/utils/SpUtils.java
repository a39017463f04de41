/*
 * Keeps one JSON entry per userPhoneId in a private SharedPreferences file and reads its fields
 * back. addUserPhoneInfo writes the entry and replaces any earlier one for the same id. The
 * getters parse the entry again on each call through getInfo, so an absent or unreadable entry
 * reads as empty and gives "" or 0 rather than an error. getCacheBundle merges this entry with the
 * bundle held by PlayerLicenseCache. exit drops every entry at once.
 */
package com.zallevan.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.cache.PlayerLicenseCache;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

import org.json.JSONObject;

/**
 * Keeps, per userPhoneId, the cloud phone's address, websocket port and device (box) id, in
 * SharedPreferences, so that sockets can be opened again without a new launch.
 */
public class SpUtils {
    private static final String TAG = "SpUtils";
    /**
     * Changing this name makes entries already stored under the old file unreachable.
     */
    private static final String SP_NAME = "cloud_user_phone_info";

    private static SharedPreferences getPreferences() {
        return AppContext.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An empty id stores nothing. address and deviceId go in through putOpt, so a null one leaves
     * its key out, while the port is always written, even when it is 0 or negative.
     */
    public static void addUserPhoneInfo(String userPhoneId, String address, int port, String deviceId) {
        if (TextUtils.isEmpty(userPhoneId)) {
            return;
        }
        try {
            JSONObject info = new JSONObject();
            info.putOpt("address", address);
            info.put("aport", port);
            info.putOpt("deviceId", deviceId);
            // apply writes to disk later, but the in-memory preferences hold the new value at
            // once, so a getIP that follows reads it.
            getPreferences().edit().putString(userPhoneId, info.toString()).apply();
            Log.info(TAG, "addUserPhoneInfo " + userPhoneId + " " + address + ":" + port);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONObject getInfo(String userPhoneId) {
        if (TextUtils.isEmpty(userPhoneId)) {
            return new JSONObject();
        }
        try {
            // The "{}" default turns an unknown id into an empty object, and unparsable stored
            // text falls into the catch; both give empty results.
            return new JSONObject(getPreferences().getString(userPhoneId, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static boolean isExistUserId(String userPhoneId) {
        return !TextUtils.isEmpty(userPhoneId) && getPreferences().contains(userPhoneId);
    }

    public static String getIP(String userPhoneId) {
        return getInfo(userPhoneId).optString("address");
    }

    /**
     * "" when no port is known.
     */
    public static String getPort(String userPhoneId) {
        // optInt gives 0 when "aport" is missing or not a number, so a missing port, or a stored 0
        // or -1, all return "".
        int port = getInfo(userPhoneId).optInt("aport");
        return port > 0 ? String.valueOf(port) : "";
    }

    public static String getBoxId(String userPhoneId) {
        return getInfo(userPhoneId).optString("deviceId");
    }

    /**
     * The user's cached launch bundle, with the phone info kept here; never null.
     */
    public static Bundle getCacheBundle(String userPhoneId) {
        Bundle bundle = new Bundle();
        JSONObject info = getInfo(userPhoneId);
        // An empty object means no entry for this id, so the phone keys, userPhoneId included, are
        // left out, and the bundle may hold only cached keys or nothing.
        if (info.length() > 0) {
            bundle.putString("userPhoneId", userPhoneId);
            bundle.putString("address", info.optString("address"));
            bundle.putInt("aport", info.optInt("aport"));
            bundle.putString("deviceId", info.optString("deviceId"));
        }
        Bundle cached = PlayerLicenseCache.getInstance().getBundle(userPhoneId);
        if (cached != null) {
            // putAll runs last, so a key present in both bundles, such as "address", takes the
            // cached value.
            bundle.putAll(cached);
        }
        return bundle;
    }

    /**
     * Forgets every user, on SDK release.
     */
    public static void exit() {
        getPreferences().edit().clear().apply();
    }
}
