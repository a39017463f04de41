/*
 * Base for a device that exchanges big-endian binary messages with native code, keyed by a device
 * type number. Incoming messages reach vmiDeviceCallback, which builds a VmiProto from the opcode,
 * reads it, lets it encode a reply into a reused buffer, and sends that reply. Outgoing data goes
 * through injectData, which wraps it in the subclass's frame message inside a growable send
 * buffer. init and deinit forward to native setup and teardown, and each sendFrame overload
 * returns false unless a subclass overrides it.
 */
package com.huawei.cph;

import com.zallevan.client.player.ExceptionLogUtils;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class VmiDevice {
    public final String TAG;
    public final int deviceType;
    /**
     * Reused for every reply built in vmiDeviceCallback, so each reply has to fit in its 65536
     * bytes.
     */
    private final ByteBuffer recvBuffer;
    private ByteBuffer sendBuffer;

    public VmiDevice(String TAG, int deviceType) {
        this.TAG = TAG;
        this.deviceType = deviceType;
        recvBuffer = ByteBuffer.allocateDirect(65536);
        recvBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    public abstract VmiProto createProto(int optType);

    public boolean sendFrame(FrameSample sample) {
        return false;
    }

    public boolean sendFrame(StreamSample sample) {
        return false;
    }

    public boolean sendFrame(AcsInput.SensorSample sample) {
        return false;
    }

    public final boolean init() {
        return init(-1);
    }

    /**
     * The send buffer is reused unless it is too small. For requests of 1016, 516 and 2016 bytes,
     * it allocates 1016, reuses that buffer, then allocates 2016. clear resets position and limit
     * but not the contents.
     */
    private ByteBuffer prepareSendBuffer(int length) {
        if (sendBuffer != null && sendBuffer.capacity() < length) {
            sendBuffer = null;
        }

        if (sendBuffer == null) {
            sendBuffer = ByteBuffer.allocateDirect(length);
            sendBuffer.order(ByteOrder.BIG_ENDIAN);
        }

        return (ByteBuffer) ((Buffer) sendBuffer).clear();
    }

    public abstract VmiProto createFrameData(ByteBuffer payload);

    public void deinit() {
        nativeDeinit(deviceType);
    }

    public boolean init(int windowId) {
        return nativeInit(deviceType, windowId);
    }

    public final boolean injectData(ByteBuffer data) {
        // The extra 16 bytes leave room for the header in front of the payload.
        final ByteBuffer buffer = prepareSendBuffer(16 + data.remaining());

        createFrameData(data).writeTo(buffer);

        return nativeSend(deviceType, buffer);
    }

    public void vmiDeviceCallback(ByteBuffer data) {
        try {
            data.order(ByteOrder.BIG_ENDIAN);

            // Absolute reads at offsets 2 and 4 take the opcode and device type without moving the
            // position, so readFrom still starts at the header.
            final int optType = data.getShort(2);
            final VmiProto request = createProto(optType);

            if (request == null) {
                Log.warn(TAG, "[Undefined]optType:" + data.getShort(2) + ", devType:" + data.getShort(4));
                return;
            }

            request.readFrom(data);

            // 0x1000 marks the message as a response
            if ((request.optType & 0x1000) == 0) {
                Log.info(TAG, "req:" + request.describeRequest());
            } else {
                Log.info(TAG, "rsp:" + request.describeResponse());
            }

            final ByteBuffer response = (ByteBuffer) ((Buffer) recvBuffer).clear();

            // A return of 0 or less means no reply is sent, which is what the location messages
            // use.
            final int written = request.encode(response);

            if (written > 0) {
                Log.info(TAG, "rsp:" + request.describeResponse());
                ((Buffer) response).position(0).limit(written);
                // Position and limit now frame exactly the encoded bytes.
                nativeSend(deviceType, response);
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so a bad message never propagates back into
            // the native caller.
            ExceptionLogUtils.logException(e, TAG);
        }
    }

    private native boolean nativeInit(int deviceType, int windowId);

    private native void nativeDeinit(int deviceType);

    public static native boolean nativeSend(int deviceType, ByteBuffer payload);

    public static native void nativeClassInit();

    public static native void nativeOpenInputDevice();
    public static native void nativeCloseInputDevice();
    public static native void nativeResetInputDevice();
    public static native boolean nativeInjectKeyData(AcsInput.KeySample sample);
    public static native boolean nativeInjectTouchData(AcsInput.TouchSample sample, int deviceId, int pointerId,
                                                            int pointerCount);
    public static native boolean nativeInjectAxisData(AcsInput.JoypadSample sample);
    public static native boolean nativeInjectAxisData2(AcsInput.GeneralSample sample);
}
