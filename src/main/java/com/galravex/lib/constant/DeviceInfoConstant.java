/*
 * Supplies device values for request fields: the Android id, kept in a static after the first
 * successful read, and an IPv6 address found by walking the network interfaces.
 */
package com.galravex.lib.constant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.galravex.lib.SDKContextHolder;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device values sent with reports.
 */
public class DeviceInfoConstant {

    private static String sId;

    /**
     * The Android id, read once; empty without a context.
     */
    @SuppressLint("HardwareIds")
    public static String getID() {
        // The cache is only filled once a context exists, so calls made before setup return empty
        // and later calls read the id again.
        if (!TextUtils.isEmpty(sId)) {
            return sId;
        }
        Context context = SDKContextHolder.getApplicationContext();
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null from the resolver is stored as empty, so isEmpty above lets the next call look it
        // up again.
        sId = id == null ? "" : id;
        return sId;
    }

    /**
     * The first global IPv6 address of an interface that is up, else an empty string.
     */
    public static String getIPV6() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet6Address && !address.isLinkLocalAddress()
                            && !address.isLoopbackAddress()) {
                        String host = address.getHostAddress();
                        // getHostAddress can append a scope after %, e.g. "2001:db8::1%wlan0"
                        // becomes "2001:db8::1".
                        int scope = host.indexOf('%');
                        return scope < 0 ? host : host.substring(0, scope);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, e.g. a null from getNetworkInterfaces, which Collections.list can't
            // take, ends in an empty string.
            e.printStackTrace();
        }
        return "";
    }
}
