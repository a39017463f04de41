package com.cylara.acsdk.core;

import com.cylara.utils.AppContext;

import java.io.File;

/**
 * Files and native settings of the player core.
 */
public final class AcsConfig {
    private AcsConfig() {
    }

    public static File getLogDir() {
        File dir = new File(AppContext.get().getFilesDir(), "acsdk");
        dir.mkdirs();
        return dir;
    }

    /**
     * Where the core keeps its data, such as profile.json.
     */
    public static String getDataDir() {
        File dir = new File(AppContext.get().getFilesDir(), "acsdk/data");
        dir.mkdirs();
        return dir.getPath();
    }

    public static native String getCoreVersion();

    public static native void nativePutInfo(String key, String value);

    public static native MediaInfo nativeReadProfile(int profileId);

    public static native void nativeSetRenderType(String player, String renderType);

    public static native void nativeSetRecordType(int trackId, String recorder);
}
