/*
 * Process-wide context of the streaming SDK. One instance holds the launch options, and static
 * members give the shared SdkConfig, the "acsdk" preferences, system services, permission requests
 * and the one-time native load. Permission requests go through the host fragment set by
 * setPermissionHost. requestPermissions keeps a single pending listener and posts the request to
 * the main thread, and onRequestPermissionsResult hands the answer to that listener and clears it.
 * setSdkVersion and PlayerBase.getInstance load the native libraries before their native calls.
 */
package com.cylara.acsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.widget.PermissionListener;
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
    /**
     * Request code sent with the fragment's request; onRequestPermissionsResult ignores answers
     * that carry any other code.
     */
    private static final int REQUEST_PERMISSIONS = 0x5dc;
    /**
     * Guarded by the class lock in loadNatives. It stays false after a failed load, so the next
     * call tries the load again.
     */
    private static boolean nativesLoaded;
    private static Fragment permissionHost;
    /**
     * Only one request waits at a time. A new request that reaches the fragment replaces the
     * listener of an earlier unanswered one.
     */
    private static PermissionListener pendingListener;

    /**
     * Filled by LaunchArgs.save on each launch; keys missing from the bundle keep their earlier
     * values.
     */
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

    /**
     * An empty array counts as granted. A single permission that is not granted makes the result
     * false.
     */
    public static boolean hasPermissions(String[] permissions) {
        Context context = AppContext.get();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static WifiManager getWifiManager() {
        return (WifiManager) AppContext.get().getSystemService(Context.WIFI_SERVICE);
    }

    public static LocationManager getLocationManager() {
        return (LocationManager) AppContext.get().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The client SDK's version, handed to the player core, which reports it to the cloud.
     */
    public static void setSdkVersion(String version) {
        // Loading first binds the native method before it is called.
        loadNatives();
        AcsConfig.nativePutInfo("sdkVersion", version);
    }

    /**
     * The fragment that shows the player asks the user; without one, missing permissions are
     * denied at once.
     */
    public static synchronized void setPermissionHost(Fragment host) {
        permissionHost = host;
    }

    public static void requestPermissions(PermissionListener listener, String[] permissions) {
        if (hasPermissions(permissions)) {
            listener.permissionGranted(permissions);
            return;
        }
        Fragment host;
        boolean asked;
        synchronized (AcsSdk.class) {
            host = permissionHost;
            // A fragment that is not attached cannot ask the user, so it is treated the same as
            // having no host.
            asked = host != null && host.isAdded();
            // Cleared when no request is sent, so a later answer finds no listener to call.
            pendingListener = asked ? listener : null;
        }
        if (!asked) {
            Log.warn(TAG, "requestPermissions: no player screen");
            listener.permissionDenied(permissions);
            return;
        }
        // The fragment asks from the main thread; the daemon calls from its own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                host.requestPermissions(permissions, REQUEST_PERMISSIONS);
            }
        });
    }

    /**
     * The answer to requestPermissions, from the host fragment.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionListener listener;
        synchronized (AcsSdk.class) {
            listener = pendingListener;
            pendingListener = null;
        }
        if (requestCode != REQUEST_PERMISSIONS || listener == null) {
            return;
        }
        // Android gives empty result arrays when the request is interrupted, and that case counts
        // as denied.
        if (grantResults.length == 0) {
            listener.permissionDenied(permissions);
            return;
        }
        // One refused entry denies the whole set. For example, results {granted, denied} call
        // permissionDenied with every requested permission.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.permissionDenied(permissions);
                return;
            }
        }
        listener.permissionGranted(permissions);
    }

    /**
     * Loads the native libraries once, before the first player is set up. A failure is logged and
     * left to surface at the first native call.
     */
    public static synchronized void loadNatives() {
        if (nativesLoaded) {
            return;
        }
        // Throwable is caught so that a link error from a missing library is logged rather than
        // thrown to the caller.
        try {
            JniNative.init(AppContext.get(), null);
            JniNative.initNatives();
            // Set only after both native calls return, so a partial failure is retried on the next
            // call.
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
