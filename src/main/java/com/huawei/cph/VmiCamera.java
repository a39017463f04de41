/*
 * Serves one camera device over a framed binary message protocol. createProto turns each incoming
 * opcode into a message object, and that object's encode fills in a reply and fires subclass
 * callbacks. sendFrame pushes captured or encoded frames out through injectData, wrapped in a
 * FrameData message. The camera id and preview size are outer-class state shared by the inner
 * message classes: OpenPreview records them, SetCameraParam can replace the size from its
 * preview-size parameter, and FrameData stamps the id into each frame header. Camera parameters
 * travel as a semicolon-separated key=value string, handled by parseParams and flattenParams, with
 * a built-in default set used when the subclass supplies none.
 */
package com.huawei.cph;

import android.content.Context;
import android.text.TextUtils;

import com.zallevan.client.player.LogBuilderUtils;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.StreamTracker;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Subclasses implement cameraOnOpened, cameraOnClosed and getCameraCapabilities; the superclass
 * constructor tags this device with type 1, which FrameData also writes as its devType.
 */
public abstract class VmiCamera extends VmiDevice {

    /**
     * Fed by both sendFrame overloads and restarted on every OpenPreview, so its tracking starts
     * over with each preview session.
     */
    private final StreamTracker streamTracker = new StreamTracker(TAG, 2);


    /**
     * Copied from the header of an OpenPreview request and written into the header of every
     * FrameData built afterwards.
     */
    private short cameraId;
    /**
     * Set by OpenPreview and overwritten by SetCameraParam when its params carry preview-size;
     * other code reaches it only through the static accessors.
     */
    private short previewWidth;
    private short previewHeight;

    public VmiCamera() {
        super("VmiCamera", 1);
    }
    @Override
    public boolean sendFrame(FrameSample sample) {
        // Raw frames are tracked, then injected unchanged; the result is whatever nativeSend
        // reports.
        streamTracker.track(sample);
        return injectData(sample.data);
    }
    @Override
    public boolean sendFrame(StreamSample sample) {
        streamTracker.track(sample);
        // Config and key frames are only logged with their byte size; all three branches inject
        // the data the same way.
        if (sample.isConfigFrame()) {
            Log.info(TAG, "STREAM_CONFIG_FRAME=" + sample.data.remaining());
            return injectData(sample.data);
        } else if (sample.isKeyFrame()) {
            Log.info(TAG, "STREAM_KEY_FRAME=" + sample.data.remaining());
            return injectData(sample.data);
        } else {
            return injectData(sample.data);
        }
    }
    /**
     * This class is static nested, so the unqualified cameraId in encode is the request header's
     * own field, not the camera's stored id.
     */
    public static class GetCameraInfo extends VmiProto {
        public byte facing;
        public short orientation;
        public short reserved;

        @Override
        public void writeTo(ByteBuffer buffer) {
            // The body is 5 bytes after the 16-byte header: reserved (2), facing (1), orientation
            // (2).
            length = 5 + 16;
            // 0x1000 marks the message as a response
            optType |= 0x1000;
            super.writeTo(buffer);
            buffer.putShort(reserved);
            buffer.put(facing);
            buffer.putShort(orientation);
        }

        @Override
        public int encode(ByteBuffer buffer) {
            reserved = 0;
            facing = (byte) cameraId;
            // Facing 0 reports 90 degrees and any other value reports 270; for example, a request
            // with cameraId 1 gets facing 1 and orientation 270.
            orientation = (short) ((facing == 0) ? 90 : 270);
            writeTo(buffer);
            return buffer.position();
        }

        @Override
        public String describeResponse() {
            return this + "," + reserved + "," + facing + "," + orientation;
        }
    }

    /**
     * readFrom takes width, height and angle after the header, and encode stores them on the
     * camera before acknowledging.
     */
    public class OpenPreview extends VmiProto {
        public short width;
        public short height;
        public short angle;
        public short result;

        @Override
        public String describeRequest() {
            return this + "," + width + "," + height + "," + angle;
        }

        @Override
        public String describeResponse() {
            return this + "," + result;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            // The reply body is just the 2-byte result.
            length = 2 + 16;
            optType |= 0x1000;
            super.writeTo(buffer);
            buffer.putShort(result);
        }

        @Override
        public void readFrom(ByteBuffer buffer) {
            super.readFrom(buffer);
            width = buffer.getShort();
            height = buffer.getShort();
            angle = buffer.getShort();
        }

        @Override
        public int encode(ByteBuffer buffer) {
            try {
                // The unqualified cameraId resolves to the request header's field inherited from
                // VmiProto, so this copies the requested id into the camera.
                VmiCamera.this.cameraId = cameraId;
                previewWidth = width;
                previewHeight = height;
                result = 0;
                writeTo(buffer);
                return buffer.position();
            } finally {
                streamTracker.restart();
                cameraOnOpened(VmiCamera.this.cameraId, width, height, angle);
            }
        }
    }

    /**
     * Acknowledges a close request with result 0, then notifies the subclass.
     */
    public class ClosePreview extends VmiProto {
        public short result;

        @Override
        public String describeResponse() {
            return this + "," + result;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            length = 2 + 16;
            optType |= 0x1000;
            super.writeTo(buffer);
            buffer.putShort(result);
        }

        @Override
        public int encode(ByteBuffer buffer) {
            try {
                result = 0;
                writeTo(buffer);
                return buffer.position();
            } finally {
                // Because this runs in finally, the close callback fires even if writing the reply
                // fails, and always before vmiDeviceCallback sends that reply.
                cameraOnClosed();
            }
        }
    }

    /**
     * Outgoing frame message built by createFrameData; every header field is fixed except
     * cameraId, which is read from the camera at construction time.
     */
    public class FrameData extends VmiProto {
        public final ByteBuffer payload;

        public FrameData(ByteBuffer src) {
            devType = 1;
            optType = 8;
            version = 1;
            cameraId = VmiCamera.this.cameraId;
            // The caller's buffer is kept, not sliced, so the put in writeTo advances that
            // buffer's position to its limit.
            payload = src;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            // 16-byte header followed by the frame payload
            length = payload.remaining() + 16;
            // The header goes in first; the flip that follows leaves position 0 and the limit at
            // the total bytes written, so nativeSend reads the whole message.
            super.writeTo(buffer);
            ((Buffer) buffer.put(payload)).flip();
        }
    }

    /**
     * Answers a parameter query with a flattened parameter string, preferring what the subclass
     * reports for the request's camera id.
     */
    public class GetCameraParam extends VmiProto {
        public short result;
        public String params;

        @Override
        public String describeResponse() {
            return this + "," + result + "," + params;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            final byte[] data = params.getBytes();
            // The body is the 2-byte result plus the parameter bytes in the platform default
            // charset, with no terminator.
            length = data.length + 2 + 16;
            optType |= 0x1000;
            super.writeTo(buffer);
            buffer.putShort(result);
            buffer.put(data);
        }

        @Override
        public int encode(ByteBuffer buffer) {
            result = 0;

            // An empty or null capability string from the subclass falls back to getDefaultParams.
            if (TextUtils.isEmpty(params = getCameraCapabilities(cameraId))) {
                params = getDefaultParams(AppContext.getContext());
                LogBuilderUtils.appendAndLog(new StringBuilder("Use default Camera.flatten cameraId="), cameraId, "VmiCamera");
            } else {
                LogBuilderUtils.appendAndLog(new StringBuilder("Use client's Camera.flatten cameraId="), cameraId, "VmiCamera");
            }

            writeTo(buffer);
            return buffer.position();
        }
    }

    /**
     * Receives a parameter string from the peer, acknowledges it, and picks up any preview size it
     * names.
     */
    public class SetCameraParam extends VmiProto {
        public short result;
        public String params;

        @Override
        public String describeRequest() {
            return this + "," + params;
        }

        @Override
        public String describeResponse() {
            return this + "," + result;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            length = 2 + 16;
            optType |= 0x1000;
            super.writeTo(buffer);
            buffer.putShort(result);
        }

        @Override
        public void readFrom(ByteBuffer buffer) {
            super.readFrom(buffer);
            // Everything after the header is taken as the parameter text.
            final int length = buffer.remaining();
            final byte[] data = new byte[length];
            buffer.get(data);
            // drop a trailing NUL terminator if present
            params = new String(data, 0, data[length - 1] == 0 ? length - 1 : length);
        }

        @Override
        public int encode(ByteBuffer buffer) {
            try {
                result = 0;
                writeTo(buffer);
                return buffer.position();
            } finally {
                // This runs in finally, after the reply is written. For preview-size=1280x720,
                // split("x") gives "1280" and "720", so previewWidth becomes 1280 and
                // previewHeight becomes 720.
                final Map<String, String> params = parseParams(this.params);
                final String previewSize = params.get("preview-size");
                // Without a preview-size entry, the stored size stays as OpenPreview set it.
                if (!TextUtils.isEmpty(previewSize)) {
                    final String[] size = previewSize.split("x");
                    previewWidth = Short.valueOf(size[0]);
                    previewHeight = Short.valueOf(size[1]);
                    Log.info(TAG, "prev_width=" + previewWidth + ", prev_heigth=" + previewHeight);
                }
            }
        }
    }
    /**
     * Splits on ';' and then at the first '=', so values may themselves contain '='. Entries
     * without '=' are skipped, and a repeated key keeps its first position but takes its last
     * value. For example, "a=1;b;c=x=y" gives {a=1, c=x=y}.
     */
    public static Map<String, String> parseParams(String params) {
        Map<String, String> ret = new LinkedHashMap<>();

        final TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(';');

        split.setString(params);

        String entry;

        while(split.hasNext()) {
            entry = split.next();
            int pivot;

            if ((pivot = entry.indexOf('=')) == -1) continue;
            ret.put(entry.substring(0, pivot), entry.substring(pivot+1));
        }

        return ret;
    }

    /**
     * Joins entries as key=value; in the map's iteration order, then drops the final ';'; {a=1,
     * c=x=y} from parseParams becomes "a=1;c=x=y".
     */
    public static String flattenParams(Map<String, String> params) {
        final StringBuilder sb = new StringBuilder(128);

        for(String key : params.keySet()) {
            sb.append(key).append("=").append(params.get(key)).append(";");
        }

        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Builds a fixed parameter set, then narrows the preview, video and picture sizes to 1280x720,
     * with 1920x1080 and 1280x720 as the only listed choices.
     */
    public static String getDefaultParams(Context context) {

        final Map<String, String> params = parseParams(
                "preview-size=1920x1080;" +
                        "video-size=1920x1080;" +
                        "preferred-preview-size-for-video=1920x1080;" +
                        "preview-size-values=1920x1080,1600x720,1536x864,1440x1080,1280x960,1280x720,960x720,960x540,720x720,720x540,640x480,640x360,736x412,544x408,480x360,400x400,352x288,320x240,208x144,176x144;" +
                        "video-size-values=1920x1080,1600x720,1536x864,1440x1080,1280x960,1280x720,960x720,960x540,720x720,720x540,640x480,640x360,736x412,544x408,480x360,400x400,352x288,320x240,208x144,176x144;" +
                        "preview-format=yuv420sp;" +
                        "preview-format-values=yuv420p,yuv420sp;" +
                        "preview-frame-rate=30;" +
                        "preview-fps-range=14000,30000;" +
                        "preview-fps-range-values=(12000,12000),(14000,14000),(12000,15000),(15000,15000),(14000,20000),(20000,20000),(24000,24000),(14000,25000),(25000,25000),(14000,30000),(30000,30000);" +
                        "preview-frame-rate-values=12,14,15,20,24,25,30;" +
                        "picture-size=3264x2448;" +
                        "picture-size-values=3264x2448,3264x1840,3264x1472,2448x2448,2048x1536,1920x1080,1280x720,640x480,320x240;" +
                        "picture-format=jpeg;" +
                        "picture-format-values=jpeg;" +
                        "jpeg-thumbnail-width=512;" +
                        "jpeg-thumbnail-height=384;" +
                        "jpeg-thumbnail-size-values=0x0,208x208,512x256,528x256,512x288,480x320,528x352,512x384,512x512;" +
                        "jpeg-thumbnail-quality=90;" +
                        "jpeg-quality=90;" +
                        "rotation=0;" +
                        "whitebalance=auto;" +
                        "whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;" +
                        "effect=none;" +
                        "effect-values=none;" +
                        "antibanding=auto;" +
                        "antibanding-values=auto,50hz,60hz;" +
                        "scene-mode=auto;" +
                        "scene-mode-values=auto,action,portrait,landscape,night,night-portrait,theatre,beach,snow,fireworks,candlelight,;" +
                        "flash-mode=off;" +
                        "flash-mode-values=off,auto,on,torch;" +
                        "focus-mode=auto;" +
                        "focus-mode-values=infinity,auto,macro,continuous-video,continuous-picture;" +
                        "max-num-focus-areas=1;" +
                        "focus-areas=(0,0,0,0,0);" +
                        "focal-length=2.48;" +
                        "horizontal-view-angle=72.7828;" +
                        "vertical-view-angle=57.8654;" +
                        "exposure-compensation=0;" +
                        "max-exposure-compensation=4;" +
                        "min-exposure-compensation=-4;" +
                        "exposure-compensation-step=0.5;" +
                        "auto-exposure-lock=false;" +
                        "auto-exposure-lock-supported=true;" +
                        "auto-whitebalance-lock=false;" +
                        "auto-whitebalance-lock-supported=true;" +
                        "max-num-metering-areas=1;" +
                        "metering-areas=(0,0,0,0,0);" +
                        "zoom=0;" +
                        "max-zoom=99;" +
                        "zoom-ratios=100,109,118,127,136,145,154,163,172,181,190,200,209,218,227,236,245,254,263,272,281,290,299,309,318,327,336,345,354,363,372,381,390,399,409,418,427,436,445,454,463,472,481,490,499,509,518,527,536,545,554,563,572,581,590,599,609,618,627,636,645,654,663,672,681,690,699,709,718,727,736,745,754,763,772,781,790,799,809,818,827,836,845,854,863,872,881,890,899,909,918,927,936,945,954,963,972,981,990,999;" +
                        "zoom-supported=true;" +
                        "smooth-zoom-supported=false;" +
                        "focus-distances=Infinity,Infinity,Infinity;" +
                        "max-num-detected-faces-hw=10;" +
                        "max-num-detected-faces-sw=0;" +
                        "video-frame-format=android-opaque;" +
                        "recording-hint=false;" +
                        "video-stabilization=false;" +
                        "video-stabilization-supported=false;" +
                        "video-snapshot-supported=false"
        );

        // Calling put on an existing key replaces its value but keeps the key's place in the
        // LinkedHashMap, so the flattened string keeps the literal's order.
        params.put("preview-size", "1280x720");
        params.put("preferred-preview-size-for-video", "1280x720");
        params.put("preview-size-values", "1920x1080,1280x720");
        params.put("video-size", "1280x720");
        params.put("video-size-values", "1920x1080,1280x720");
        params.put("picture-size", "1280x720");
        params.put("picture-size-values", "1920x1080,1280x720");

        return flattenParams(params);
    }

    /**
     * Maps the opcode read at header offset 2 to a fresh message object; a null return makes
     * vmiDeviceCallback log the opcode and drop the message.
     */
    @Override
    public VmiProto createProto(int optType) {
        switch (optType) {
            case 4:
                return new OpenPreview();
            case 5:
                return new ClosePreview();
            case 1:
                return new GetCameraParam();
            case 2:
                return new SetCameraParam();
            case 3:
                return new GetCameraInfo();
            case 7:
                return new GetCameraSize();
            default:
                return null;
        }
    }

    @Override
    public VmiProto createFrameData(ByteBuffer payload) {
        return new FrameData(payload);
    }

    /**
     * Called from OpenPreview.encode with the requested id, size and angle, before the reply is
     * sent.
     */
    public abstract void cameraOnOpened(int cameraId, int previewWidth, int previewHeight, int rotation);
    public abstract void cameraOnClosed();
    /**
     * Returning null or an empty string selects the default parameters.
     */
    public abstract String getCameraCapabilities(int cameraId);

    /**
     * Reports camera index 0 and -1 for both maximum dimensions, as three 2-byte values after the
     * 16-byte header.
     */
    public class GetCameraSize extends VmiProto {
        public short cameraIndex;
        public short maxWidth;
        public short maxHeight;

        @Override
        public void writeTo(ByteBuffer buffer) {
            length = 6 + 16;
            optType |= 0x1000;
            super.writeTo(buffer);
            buffer.putShort(cameraIndex);
            buffer.putShort(maxWidth);
            buffer.putShort(maxHeight);
        }

        @Override
        public int encode(ByteBuffer buffer) {
            cameraIndex = 0;
            maxWidth = -1;
            maxHeight = -1;
            writeTo(buffer);
            return buffer.position();
        }

        @Override
        public String describeResponse() {
            return this + "," + cameraIndex + "," + maxWidth + "," + maxHeight;
        }
    }

    /**
     * These static accessors let other code read and change the camera's private id and preview
     * size; each setter returns the value it stored.
     */
    public static short getCameraId(VmiCamera vmiCamera) { return vmiCamera.cameraId; }

    public static short setCameraId(VmiCamera vmiCamera, short cameraId) { return vmiCamera.cameraId = cameraId; }

    public static short getPreviewHeight(VmiCamera vmiCamera) { return vmiCamera.previewHeight; }

    public static short setPreviewHeight(VmiCamera vmiCamera, short height) { return vmiCamera.previewHeight = height; }

    public static short getPreviewWidth(VmiCamera vmiCamera) { return vmiCamera.previewWidth; }

    public static short setPreviewWidth(VmiCamera vmiCamera, short width) { return vmiCamera.previewWidth = width; }

    /**
     * Exposes the tracker that sendFrame feeds and OpenPreview restarts.
     */
    public static StreamTracker getStreamSdk(VmiCamera vmiCamera) { return vmiCamera.streamTracker; }
}
