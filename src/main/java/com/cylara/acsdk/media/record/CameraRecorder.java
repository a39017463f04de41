/*
 * Records track 2 from a Camera: it opens the camera at the preview size given in params, prepares
 * a semi-planar video encoder at the camera's preview frame rate, and starts the preview on begin.
 * Preview frames arrive through the camera callback. In async mode each frame fills an input index
 * the codec offered earlier; in sync mode each goes through writeData. Every queued frame has its
 * chroma bytes swapped first, and stopping releases the camera before the codec.
 */
package com.cylara.acsdk.media.record;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.adapter.PlayerBase;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.MediaEndpoint;
import com.cylara.acsdk.media.codec.BaseEncoder;
import com.cylara.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 摄像头录像源
 * 使用Camera采集预览帧(NV21)，编码后上传
 */
public final class CameraRecorder extends BaseEncoder implements Camera.PreviewCallback {

    private Camera camera;
    private View view;
    private int lumaSize;
    // input buffers the codec handed over, filled by the next preview frames
    private final Queue<Integer> inputs = new ConcurrentLinkedQueue<>();

    public CameraRecorder(MediaEndpoint endpoint) {
        super("CameraRecorder", 2, endpoint);
    }

    @Override
    public void onStart() {
        // Repeated starts are ignored, so the preview is started only once.
        if (started) return;
        // The codec starts, and running turns true, before any preview frame can reach
        // onPreviewFrame.
        super.onStart();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void onStop() {
        // The camera goes first, so no preview frame reaches a stopped codec.
        releaseCamera();
        super.onStop();
        inputs.clear();
    }

    @Override
    public void onConfigure() {
        AcsConfig.nativeSetRecordType(trackId, tag);
        super.onConfigure();
    }

    @Override
    public boolean onOpen() {
        MediaInfo info = new MediaInfo().load(trackId, params);
        int cameraId = params.getInt("cameraId");
        try {
            // Opening the camera must come before prepareCodec, because createFormat reads its
            // preview frame rate.
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(info.width, info.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.error(tag, "Camera.open(" + cameraId + "): " + e);
            releaseCamera();
            return false;
        }
        // Example: 640x480 gives 307200, the offset where the chroma bytes begin.
        lumaSize = info.width * info.height;
        if (!prepareCodec(info)) {
            releaseCamera();
            return false;
        }
        showPreview();
        PlayerBase.getInstance().cameraOpen(cameraId, info);
        // True only if prepareCodec left a codec.
        return super.onOpen();
    }

    @Override
    public MediaFormat createFormat(String mime, MediaInfo info) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, info.width, info.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, camera.getParameters().getPreviewFrameRate());
        // One second between key frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }

    @Override
    public void setView(View view) {
        this.view = view;
        showPreview();
    }

    /**
     * The preview shows in the view's surface; without a SurfaceView or TextureView it shows nowhere.
     */
    private void showPreview() {
        if (camera == null) return;
        try {
            if (view instanceof TextureView) {
                camera.setPreviewTexture(((TextureView) view).getSurfaceTexture());
            } else {
                camera.setPreviewDisplay(view instanceof SurfaceView ? ((SurfaceView) view).getHolder() : null);
            }
        } catch (IOException e) {
            Log.error(tag, "setView: " + e);
        }
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        // Called on the encoder thread through BaseEncoder's callback; the concurrent queue lets
        // onPreviewFrame take the index from whatever thread the camera calls it on.
        inputs.offer(index);
    }

    /**
     * Each preview frame fills a free input buffer; a frame that finds none is dropped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are dropped while stopped or paused; in async mode BaseEncoder holds the offered
        // indices in the meantime.
        if (!running || paused) return;
        if (asyncMode) {
            Integer index = inputs.poll();
            if (index != null) {
                // The whole NV21 frame is queued: 640x480 gives 460800 bytes.
                queueInput(index, mediaCodec.getInputBuffer(index), data, data.length);
            }
        } else {
            // writeData calls the overridden queueInput, so sync frames get the same chroma swap.
            writeData(data, data.length);
        }
    }

    @Override
    public void queueInput(int index, ByteBuffer inBuffer, byte[] dataBuffer, int size) {
        // NV21 keeps V before U; the semi-planar input takes U first.
        for (int i = lumaSize; i + 1 < size; i += 2) {
            byte v = dataBuffer[i];
            dataBuffer[i] = dataBuffer[i + 1];
            dataBuffer[i + 1] = v;
        }
        // The swap is done in place on the camera's array; for example, bytes 307200 and 307201 of
        // a 640x480 frame trade places, then 307202 and 307203.
        super.queueInput(index, inBuffer, dataBuffer, size);
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before the preview stops, so no frame arrives during
            // teardown.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
