package com.cylara.acsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.cylara.acsdk.adapter.JniNative;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

/**
 * The SDK's process-wide context: its preferences, its config and the options of the current
 * launch.
 */
public final class AcsSdk {
    private static final String TAG = "AcsSdk";
    private static final AcsSdk INSTANCE = new AcsSdk();
    private static final SdkConfig config = new SdkConfig();
    private static boolean nativesLoaded;

    private final LaunchArgs.Options options = new LaunchArgs.Options();

    private AcsSdk() {
    }

    public static AcsSdk getInstance() {
        return INSTANCE;
    }

    public static SdkConfig getConfig() {
        return config;
    }

    public static SharedPreferences getPreferences() {
        return AppContext.get().getSharedPreferences("acsdk", Context.MODE_PRIVATE);
    }

    public static boolean hasPermissions(String[] permissions) {
        Context context = AppContext.get();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the native libraries once, before the first player is set up. A failure is logged and
     * left to surface at the first native call.
     */
    public static synchronized void loadNatives() {
        if (nativesLoaded) {
            return;
        }
        try {
            JniNative.init(AppContext.get(), null);
            JniNative.initNatives();
            nativesLoaded = true;
        } catch (Throwable t) {
            Log.error(TAG, "loadNatives: " + t);
        }
    }

    public LaunchArgs.Options getOptions() {
        return options;
    }

    public SdkConfig.AudioConfig getAudioConfig() {
        return config.getAudio();
    }

    public boolean isHelperRefreshEnabled() {
        return options.helperRefresh;
    }

    public boolean isRecordViewMode() {
        return options.recordViewMode;
    }

    public boolean isProgressBarDisabled() {
        return options.progressBarDisabled;
    }
}
