package com.cylara.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public final class DeviceInfo
{
    private static volatile String cloudBoxId;

    private DeviceInfo()
    {
    }

    // Set by RomUtil.initDeviceId when the SDK runs on a cloud box that names itself.
    public static void setCloudBoxId(String id)
    {
        cloudBoxId = id;
    }

    // The cloud box id if one was found, else this device's ANDROID_ID.
    public static String getDeviceId()
    {
        if (!TextUtils.isEmpty(cloudBoxId))
            return cloudBoxId;
        Context context = AppContext.get();
        return context == null ? "" : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }
}
