package com.zallevan.client.player;

import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.request.RequestManager;
import com.zallevan.client.request.cpc.CpcApiManager;
import com.cylara.utils.Log;

/**
 * CPC 平台下打开分享的云手机并拉流
 */
public final class ShareDeviceLauncher {
    private static final String TAG = "ShareDeviceLauncher";

    private ShareDeviceLauncher() {
    }

    public static class Holder {
        private static final ShareDeviceLauncher INSTANCE = new ShareDeviceLauncher();
    }

    public static ShareDeviceLauncher getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * A share goes straight to the device, never through the queue.
     */
    public void prepare(Bundle launchBundle) {
        launchBundle.putString("method", "share");
        launchBundle.putBoolean("useQueue", false);
        RequestManager.getInstance().putBundle(launchBundle);
    }

    /**
     * Asks the platform for the shared device's stream and starts the player on it. A refused
     * request gives false; a failed one also ends the session with its error.
     */
    public boolean openShare(Context context, Bundle bundle) {
        try {
            Log.info(TAG, "openShare " + bundle.getString("userDeviceShareRoomId"));
            if (!CpcApiManager.getInstance().getApi().openStreaming(bundle)) {
                Log.info(TAG, "openShare refused");
                return false;
            }
            CloudAppClientInternal.prepareDefaultLaunch(bundle);
            return AcsPlayerService.getInstance().callSuperLaunch(bundle);
        } catch (Exception e) {
            ExceptionLogUtils.logException(e, TAG);
            AcsPlayerService.getInstance().sendTermination(e);
            return false;
        }
    }
}
