/*
 * Builds the log upload URL from one static domain and a path suffix, both chosen by the CPC flag.
 * A domain given to setElkDomain is kept only in CPC mode, and getUrl may rewrite the domain on
 * each call.
 */
package com.zallevan.client.trace;

import android.text.TextUtils;

import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.player.CloudAppClientInternal;
import com.cylara.utils.Log;


public class ElkConstants {
    private static String elkDomain;
    /**
     * Null or empty input is ignored, so a stored domain is never cleared here.
     */
    public static void setElkDomain(String domain) {
        if (!TextUtils.isEmpty(domain)) {
            DispatchConcatLogHelper.logConcatStrings("setElkDomain ", domain, "ElkConstants");
            ElkConstants.elkDomain = domain;
        }
    }

    public static String getUrl() {
        if (TextUtils.isEmpty(ElkConstants.elkDomain)) {
            Log.info("ElkConstants", new StringBuilder("ek IS_CPC_API ").append(CloudAppClientInternal.Config.IS_CPC_API).toString());
            if (CloudAppClientInternal.Config.IS_CPC_API) {
                elkDomain = "https://cpc-log.example/";
            } else {
                elkDomain = "https://log-portal.example/";
            }
        } else {
            // In non-CPC mode the portal domain replaces any stored domain on every call.
            if (!CloudAppClientInternal.Config.IS_CPC_API) {
                elkDomain = "https://log-portal.example/";
            }
        }
        // Adds the missing slash once, so the suffix below is always joined after exactly one
        // slash.
        if (!elkDomain.endsWith("/")) {
            elkDomain = elkDomain + "/";
        }
        return (elkDomain)+(CloudAppClientInternal.Config.IS_CPC_API ? "logs/android/" : "pkfunes-portal/");
    }
}
