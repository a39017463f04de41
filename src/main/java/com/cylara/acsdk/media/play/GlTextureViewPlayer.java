/*
 * Connects a TextureView to a GL rendering player. Each SurfaceTexture is wrapped in a new Surface
 * and posted as message 105 with its width and height when the texture becomes available or
 * changes size, and 106 is sent when it is destroyed. A TextureView holds a single listener, so
 * this object installs itself and forwards every callback to the owner when the owner also
 * implements SurfaceTextureListener. setView detaches from the old view before taking the new one,
 * then calls refreshSurface to report a texture that already exists.
 */
package com.cylara.acsdk.media.play;

import android.graphics.SurfaceTexture;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.media.PlayerHost;
import com.cylara.acsdk.media.ViewUtils;
import com.cylara.utils.Log;

public final class GlTextureViewPlayer extends BaseViewPlayer implements TextureView.SurfaceTextureListener {
    private TextureView textureView;
    /**
     * The owner, captured in setView so its listener callbacks still run after this object takes
     * its place on the view.
     */
    private TextureView.SurfaceTextureListener externalListener;

    public GlTextureViewPlayer(PlayerHost host) {
        super("GLTextureViewPlayer", host);
    }

    @Override
    public void refreshSurface() {
        if (textureView != null) {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            if (surfaceTexture != null) {
                Surface surface = new Surface(surfaceTexture);
                if (surface.isValid()) {
                    // Width and height come from the view itself, since no callback has supplied
                    // them here.
                    postMessage(Message.obtain(null, 105, textureView.getWidth(), textureView.getHeight(), surface));
                }
            }
        }
    }

    @Override
    public void setView(View view) {
        if (view instanceof TextureView) {
            if (view != textureView) {
                // Recursing with null clears the old view's listener and the owner reference
                // before the new view is stored.
                setView(null);
                textureView = (TextureView) view;
                Log.info(TAG, "view=" + getViewDescription());
                textureView.setSurfaceTextureListener(this);
                // An owner that is not a listener leaves externalListener null, and each callback
                // then stops at this player.
                if (owner instanceof TextureView.SurfaceTextureListener) {
                    externalListener = (TextureView.SurfaceTextureListener) owner;
                }
                refreshSurface();
            }
        } else if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            externalListener = null;
            textureView = null;
            Log.info(TAG, "view=" + getViewDescription());
        }
    }

    @Override
    public String getViewDescription() {
        return ViewUtils.describe(textureView);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.info(TAG,"onSurfaceTextureAvailable(%d, %d)", width, height);
        Message msg = Message.obtain(null, 105, width, height, new Surface(surface));
        postMessage(msg);
        if (externalListener != null) {
            externalListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.info(TAG, "onSurfaceTextureDestroyed()");
        sendMessage(106);
        // Returning true lets TextureView release the SurfaceTexture; when an owner listener
        // exists, its answer decides instead.
        return externalListener != null ? externalListener.onSurfaceTextureDestroyed(surface) : true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.info(TAG, "onSurfaceTextureSizeChanged(%d, %d)", width, height);
        Message msg = Message.obtain(null, 105, width, height, new Surface(surface));
        postMessage(msg);
        if (externalListener != null) {
            externalListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Frame updates go only to the owner; the player receives no message for them.
        if (externalListener != null) {
            externalListener.onSurfaceTextureUpdated(surface);
        }
    }
}
