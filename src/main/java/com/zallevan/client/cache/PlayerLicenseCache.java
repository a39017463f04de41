/*
 * The map is loaded lazily from SharedPreferences through BundleCache on the first call and
 * written back whole after every change, so memory and disk stay in step. Keys have the form
 * userPhoneId + "|" + pkgName; lookups by user alone scan all keys and cut each at its first "|".
 * Every public method is synchronized on the instance, which also guards the lazily set prefs and
 * bundles fields.
 */
package com.zallevan.client.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 每个用户(云手机)最近一次成功启动的参数, 下次启动时用来直接拉流 (缓存启动).
 * Entries are keyed by userPhoneId and pkgName and kept in SharedPreferences, so they outlive the
 * process.
 */
public final class PlayerLicenseCache {
    private static final String TAG = "PlayerLicenseCache";
    private static final String KEY = "launchBundles";
    private static final String SEPARATOR = "|";

    /**
     * Both stay null until entries() runs; persist() depends on entries() having been called
     * earlier in the same method.
     */
    private SharedPreferences prefs;
    private Map<String, Bundle> bundles;

    private PlayerLicenseCache() {
    }

    public static class Holder {
        private static final PlayerLicenseCache INSTANCE = new PlayerLicenseCache();
    }

    public static PlayerLicenseCache getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Callers hold the instance lock, so the first-use load runs only once.
     */
    private Map<String, Bundle> entries() {
        if (bundles == null) {
            Context context = AppContext.getContext();
            prefs = context.getSharedPreferences(context.getPackageName() + "_playerLicense", Context.MODE_PRIVATE);
            bundles = BundleCache.getInstance().read(prefs, KEY);
        }
        return bundles;
    }

    private void persist() {
        BundleCache.getInstance().write(prefs, KEY, bundles);
    }

    private static String userOf(Bundle bundle) {
        String userPhoneId = bundle.getString("userPhoneId");
        // Falls back to "userId" when "userPhoneId" is missing or empty, so a bundle may name its
        // user either way.
        return TextUtils.isEmpty(userPhoneId) ? bundle.getString("userId") : userPhoneId;
    }

    private static String userOfKey(String key) {
        // Example: "u42|com.game" gives "u42", everything before the first separator.
        return key.substring(0, key.indexOf(SEPARATOR));
    }

    public synchronized boolean isExist(String pkg, String userPhoneId) {
        if (TextUtils.isEmpty(userPhoneId)) {
            return false;
        }
        // A null pkg matches the key save() builds for a bundle without "pkgName", since both use
        // "".
        return entries().containsKey(userPhoneId + SEPARATOR + (pkg == null ? "" : pkg));
    }

    /**
     * True when one user has entries for several packages, so getBundle(userPhoneId) could pick
     * the wrong one.
     */
    public synchronized boolean hasDuplicateBundles() {
        Set<String> users = new HashSet<>();
        for (String key : entries().keySet()) {
            if (!users.add(userOfKey(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A copy of the user's entry, or null.
     */
    public synchronized Bundle getBundle(String userPhoneId) {
        if (TextUtils.isEmpty(userPhoneId)) {
            return null;
        }
        for (Map.Entry<String, Bundle> entry : entries().entrySet()) {
            // With several packages for the user, whichever matching entry the map iteration meets
            // first is returned; hasDuplicateBundles detects that case.
            if (userPhoneId.equals(userOfKey(entry.getKey()))) {
                // Copied so callers can change the result without touching the cached entry.
                return new Bundle(entry.getValue());
            }
        }
        return null;
    }

    public synchronized boolean isTelriBexMode(String userPhoneId) {
        Bundle bundle = getBundle(userPhoneId);
        return bundle != null && "telribex".equals(bundle.getString("cloud_type"));
    }

    /**
     * Stores bundle for the user and package named by launchBundle, replacing the earlier entry.
     */
    public synchronized void save(Bundle launchBundle, Bundle bundle) {
        if (launchBundle == null || bundle == null) {
            return;
        }
        String userPhoneId = userOf(launchBundle);
        if (TextUtils.isEmpty(userPhoneId)) {
            Log.info(TAG, "save without userPhoneId, skip");
            return;
        }
        String pkg = launchBundle.getString("pkgName", "");
        // A copy is stored, so later changes to the caller's bundle do not reach the cache.
        entries().put(userPhoneId + SEPARATOR + pkg, new Bundle(bundle));
        persist();
        Log.info(TAG, "save " + userPhoneId + SEPARATOR + pkg);
    }

    /**
     * Drops every entry of the user named by bundle.
     */
    public synchronized void clean(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        String userPhoneId = userOf(bundle);
        if (TextUtils.isEmpty(userPhoneId)) {
            return;
        }
        boolean removed = false;
        // Iterates over a snapshot of the keys because entries are removed inside the loop.
        for (String key : new HashSet<>(entries().keySet())) {
            if (userPhoneId.equals(userOfKey(key))) {
                entries().remove(key);
                removed = true;
            }
        }
        // The file is rewritten only when an entry was actually removed.
        if (removed) {
            persist();
            Log.info(TAG, "clean " + userPhoneId);
        }
    }

    public synchronized void clear() {
        entries().clear();
        persist();
    }
}
