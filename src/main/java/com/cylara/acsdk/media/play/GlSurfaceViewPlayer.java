/*
 * Connects a SurfaceView to a GL rendering player by turning surface lifecycle events into
 * messages for the base player. Message 105 carries the width, height and Surface whenever a valid
 * surface is available or resized, and 106 is sent when the surface is destroyed. setView moves
 * this object as holder callback from the old view to the new one, then calls refreshSurface so a
 * surface that already exists is reported without waiting for a callback.
 */
package com.cylara.acsdk.media.play;

import android.graphics.Rect;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.media.PlayerHost;
import com.cylara.acsdk.media.ViewUtils;
import com.cylara.utils.Log;

public final class GlSurfaceViewPlayer extends BaseViewPlayer implements SurfaceHolder.Callback {
    private SurfaceView     surfaceView;

    public GlSurfaceViewPlayer(PlayerHost host) {
        super("GLSurfaceViewPlayer", host);
    }

    @Override
    public void refreshSurface() {
        if (surfaceView != null) {
            Surface surface = surfaceView.getHolder().getSurface();
            // Nothing is posted for a missing or invalid surface; the holder callbacks report it
            // once it exists.
            if (surface != null && surface.isValid()) {
                Rect frame = surfaceView.getHolder().getSurfaceFrame();
                Message msg = Message.obtain(null, 105, frame.width(), frame.height(), surface);
                postMessage(msg);
            }
        }
    }

    @Override
    public void setView(View view) {
        if (view instanceof SurfaceView) {
            if (view != surfaceView) {
                // Recursing with null takes the branch below, removing this callback from the
                // previous view before the new one is stored; passing the current view again does
                // nothing.
                setView(null);
                surfaceView = (SurfaceView) view;
                Log.info(TAG, "view=" + getViewDescription());
                surfaceView.getHolder().addCallback(this);
                refreshSurface();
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
        Message msg = Message.obtain(null, 105, width, height, holder.getSurface());
        postMessage(msg);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.info(TAG, "surfaceCreated()");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.info(TAG, "surfaceDestroyed()");
        sendMessage(106);
    }
}
