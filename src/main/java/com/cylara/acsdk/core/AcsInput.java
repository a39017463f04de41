package com.cylara.acsdk.core;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Input samples exchanged with the cloud side, and the mapping between the remote frame and the
 * local surface that touch coordinates go through.
 */
public final class AcsInput {
    private static int surfaceWidth;
    private static int surfaceHeight;

    private AcsInput() {
    }

    public static synchronized void reset() {
        surfaceWidth = 0;
        surfaceHeight = 0;
    }

    public static synchronized void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * Scales a remote touch from its frame size to the current surface size. Without a known size
     * on either side the sample is returned unchanged.
     */
    public static synchronized TouchSample mapToSurface(TouchSample sample) {
        if (sample.width <= 0 || sample.height <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return sample;
        }
        TouchSample mapped = new TouchSample();
        mapped.action = sample.action;
        mapped.pointerId = sample.pointerId;
        mapped.pressure = sample.pressure;
        mapped.x = sample.x * surfaceWidth / sample.width;
        mapped.y = sample.y * surfaceHeight / sample.height;
        mapped.width = surfaceWidth;
        mapped.height = surfaceHeight;
        return mapped;
    }

    /**
     * Generic input event: a device type with its values.
     */
    public static class GeneralSample {
        public int type;
        public int action;
        public float[] values;
    }

    public static class KeySample {
        public int action;
        public int keyCode;
        public int metaState;
        public int modifiers;
        public int repeat;

        public KeySample() {
        }

        public KeySample(int action, int keyCode, int metaState) {
            this.action = action;
            this.keyCode = keyCode;
            this.metaState = metaState;
        }

        /**
         * Turns the Android meta state into HID modifier bits: ctrl 0x01, shift 0x02, alt 0x04 and
         * meta 0x08 for the left keys, each shifted by 4 for the right ones.
         */
        public void nativeVk2HkModifies() {
            int hidModifiers = 0;
            if ((metaState & KeyEvent.META_CTRL_LEFT_ON) != 0) hidModifiers |= 0x01;
            if ((metaState & KeyEvent.META_SHIFT_LEFT_ON) != 0) hidModifiers |= 0x02;
            if ((metaState & KeyEvent.META_ALT_LEFT_ON) != 0) hidModifiers |= 0x04;
            if ((metaState & KeyEvent.META_META_LEFT_ON) != 0) hidModifiers |= 0x08;
            if ((metaState & KeyEvent.META_CTRL_RIGHT_ON) != 0) hidModifiers |= 0x10;
            if ((metaState & KeyEvent.META_SHIFT_RIGHT_ON) != 0) hidModifiers |= 0x20;
            if ((metaState & KeyEvent.META_ALT_RIGHT_ON) != 0) hidModifiers |= 0x40;
            if ((metaState & KeyEvent.META_META_RIGHT_ON) != 0) hidModifiers |= 0x80;
            modifiers = hidModifiers;
        }

        public KeyEvent toKeyEvent() {
            long now = SystemClock.uptimeMillis();
            return new KeyEvent(now, now, action, keyCode, repeat, metaState);
        }
    }

    /**
     * One pointer of a touch, in the coordinates of a width x height frame.
     */
    public static class TouchSample {
        public int action;
        public int pointerId;
        public float x;
        public float y;
        public float pressure;
        public int width;
        public int height;

        public MotionEvent toMotionEvent() {
            long now = SystemClock.uptimeMillis();
            return MotionEvent.obtain(now, now, action, x, y, pressure, 1f, 0, 1f, 1f, 0, 0);
        }
    }

    /**
     * A sensor reading. Types 100 (GPS) and 101 (cell) carry location values from index 1.
     */
    public static class SensorSample {
        public int sensorType;
        public long timestamp;
        public float[] values;
    }

    public static class JoypadSample {
        public int deviceId;
        public int keys;
        public float[] axes;
    }

    /**
     * A JSON text chunk: type 0x11, a 4-byte length counting itself and the text, then UTF-8 text.
     */
    public static class TextSample {
        public static final int TYPE = 0x11;
        public String text;

        public TextSample() {
        }

        public TextSample(String text) {
            this.text = text;
        }

        public void decode(ByteBuffer buffer) {
            int start = buffer.position();
            int length = buffer.order(ByteOrder.BIG_ENDIAN).getInt(start + 2);
            byte[] data = new byte[length - 4];
            buffer.position(start + 6);
            buffer.get(data);
            text = new String(data, StandardCharsets.UTF_8);
        }

        public ByteBuffer encode() {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            ByteBuffer buffer = ByteBuffer.allocate(6 + data.length).order(ByteOrder.BIG_ENDIAN);
            buffer.putShort((short) TYPE).putInt(data.length + 4).put(data);
            buffer.flip();
            return buffer;
        }
    }
}
