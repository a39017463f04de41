/*
 * Keeps two strings in a private SharedPreferences file named after the app package plus
 * "_domainCache": the last worker domain found usable, and the encrypted backup top-level domain
 * list as received. Both go through SpCacheManager in sync mode, so writes are committed before
 * the call returns and reads and writes share its lock. The backup list is decrypted on every read
 * with HttpConfig's secret key and split into an ordered list.
 */
package com.zallevan.client.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zallevan.client.request.cpc.HttpConfig;
import com.cylara.utils.AppContext;
import com.cylara.utils.CryptoUtil;
import com.cylara.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存可用的 worker 域名与服务端下发的备用顶级域名
 */
public final class DomainCache {
    private static final String TAG = "DomainCache";
    private static final String KEY_WORKER_DOMAIN = "availableWorkerDomain";
    private static final String KEY_BAK_TOP_DOMAINS = "bakTopDomainNameEncrypted";

    private DomainCache() {
    }

    public static class Holder {
        private static final DomainCache INSTANCE = new DomainCache();
    }

    public static DomainCache getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Looked up on each call rather than kept in a field, so AppContext must already hold a
     * context by the first use.
     */
    private SharedPreferences prefs() {
        Context context = AppContext.getContext();
        return context.getSharedPreferences(context.getPackageName() + "_domainCache", Context.MODE_PRIVATE);
    }

    public void saveAvailableWorkerDomain(String domain) {
        Log.info(TAG, "saveAvailableWorkerDomain " + domain);
        SpCacheManager.getInstance().saveSpValue(true, prefs(), KEY_WORKER_DOMAIN, domain);
    }

    public String getLocalAvailableWorkerDomain() {
        // Returns "" when nothing was saved, since SpCacheManager reads a missing key as the empty
        // string.
        return SpCacheManager.getInstance().getSpValue(true, prefs(), KEY_WORKER_DOMAIN);
    }

    /**
     * Kept as sent; it is decrypted only when the backup domains are needed.
     */
    public void setBakTopDomainNameToCache(String bakTopDomainNameEncrypted) {
        SpCacheManager.getInstance().saveSpValue(true, prefs(), KEY_BAK_TOP_DOMAINS, bakTopDomainNameEncrypted);
    }

    /**
     * The cached value decrypted with the app's secret key, split on commas in priority order.
     * Empty when nothing is cached or it cannot be decrypted.
     */
    public List<String> getBakTopDomains() {
        List<String> domains = new ArrayList<>();
        String encrypted = SpCacheManager.getInstance().getSpValue(true, prefs(), KEY_BAK_TOP_DOMAINS);
        // Without a cached value or a key there is nothing to decrypt, so the empty list is
        // returned before CryptoUtil is called.
        if (TextUtils.isEmpty(encrypted) || TextUtils.isEmpty(HttpConfig.getSecretKey())) {
            return domains;
        }
        String plain = CryptoUtil.decrypt(CryptoUtil.TRANSFORMATION, HttpConfig.getSecretKey(), encrypted);
        if (!TextUtils.isEmpty(plain)) {
            // Example: a plaintext of " a.com, ,b.com" yields [a.com, b.com]; blank pieces are
            // dropped and the rest trimmed, keeping their order.
            for (String domain : plain.split(",")) {
                if (!TextUtils.isEmpty(domain.trim())) {
                    domains.add(domain.trim());
                }
            }
        }
        return domains;
    }
}
