/*
 * Builds a fresh header map for each request from the OS, the device and the SDK. When a Context
 * is given, it also adds the host app's package and version.
 */
package com.calvevia.sdk.net.module;

import android.content.Context;
import android.os.Build;

import com.calvevia.sdk.ChannelSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The client-info headers every platform request carries.
 */
public class ClientInfoWrapper {

    public static Map<String, String> getHeader(Context context) {
        Map<String, String> header = new HashMap<>();
        header.put("os", "android");
        header.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        header.put("model", String.valueOf(Build.MODEL));
        header.put("sdk_version", ChannelSdk.getInstance().getSdkVersion());
        // Before ChannelSdk.init there is no Activity, so the package and app version headers are
        // left out.
        if (context != null) {
            header.put("package_name", context.getPackageName());
            try {
                String version = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
                header.put("app_version", version == null ? "" : version);
            } catch (Exception e) {
                header.put("app_version", "");
            }
        }
        return header;
    }
}
