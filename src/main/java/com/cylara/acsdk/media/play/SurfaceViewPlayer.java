/*
 * Binds a SurfaceView to a codec-based player. getSurface exposes the holder's Surface, and the
 * holder callbacks drive the base class: surfaceCreated marks the player ready, surfaceChanged
 * calls sendSurface, and surfaceDestroyed sends message 101 only when resetCount is zero or less.
 * setView moves the holder callback from the old view to the new one and sends the surface at once
 * if it is already valid.
 */
package com.cylara.acsdk.media.play;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.media.PlayerHost;
import com.cylara.acsdk.media.ViewUtils;
import com.cylara.acsdk.media.codec.CodecViewPlayer;
import com.cylara.utils.Log;

public final class SurfaceViewPlayer extends CodecViewPlayer implements SurfaceHolder.Callback {
    private SurfaceView     surfaceView;

    public SurfaceViewPlayer(PlayerHost host) {
        super("SurfaceViewPlayer", host);
    }

    @Override
    public Surface getSurface() {
        // Null when no view is attached.
        return surfaceView != null ? surfaceView.getHolder().getSurface() : null;
    }

    @Override
    public void setView(View view) {
        if (view instanceof SurfaceView) {
            if (view != surfaceView) {
                // Recursing with null removes this callback from the previous view before the new
                // one is stored.
                setView(null);
                surfaceView = (SurfaceView)view;
                Log.info(TAG, "view=" + getViewDescription());
                surfaceView.getHolder().addCallback(this);
                Surface surface = getSurface();
                // Adding a callback does not replay surfaceCreated or surfaceChanged for a surface
                // that already exists, so it is sent here directly.
                if (surface != null && surface.isValid()) {
                    sendSurface();
                }
            }
        } else if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
            surfaceView = null;
            Log.info(TAG, "view=" + getViewDescription());
        }
    }

    @Override
    public String getViewDescription() {
        return ViewUtils.describe(surfaceView);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.info(TAG, "surfaceChanged(%d, %d)", width, height);
        sendSurface();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.info(TAG, "surfaceCreated()");
        setReady(true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.info(TAG, "surfaceDestroyed(), resetCount:" + resetCount);
        // A positive resetCount suppresses the message.
        if (resetCount <= 0) {
            sendMessage(101);
        }
    }
}
