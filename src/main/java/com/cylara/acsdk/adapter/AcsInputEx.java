/*
 * Checks and forwards local key, touch and text input to the process-wide player. Both volatile
 * flags must be true: enabled starts false and is set from launch on, and inputEnabled starts true
 * and is switched off when the room takes control away. Events that arrive while either flag is
 * off are dropped.
 */
package com.cylara.acsdk.adapter;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.core.AcsInput;

/**
 * Local input to the cloud side. Input goes out only while enabled (from launch on) and while the
 * room lets this client control the device.
 */
public final class AcsInputEx {
    private static volatile boolean enabled;
    private static volatile boolean inputEnabled = true;

    private AcsInputEx() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setInputEnabled(boolean enable) {
        inputEnabled = enable;
    }

    private static boolean accepts() {
        return enabled && inputEnabled;
    }

    public static void sendKeyEvent(KeyEvent event) {
        if (accepts()) {
            PlayerBase.getInstance().handleKeyEvent(new AcsInput.KeySample(event.getAction(), event.getKeyCode(), event.getMetaState()));
        }
    }

    /**
     * A full press: key down, then key up.
     */
    public static void sendKeyCode(int keyCode) {
        if (accepts()) {
            // The meta state is sent as 0, so the far side sees the bare key without modifiers.
            PlayerBase.getInstance().handleKeyEvent(new AcsInput.KeySample(KeyEvent.ACTION_DOWN, keyCode, 0));
            PlayerBase.getInstance().handleKeyEvent(new AcsInput.KeySample(KeyEvent.ACTION_UP, keyCode, 0));
        }
    }

    /**
     * Each pointer of the event goes out in the coordinates of the view it touched.
     */
    public static void sendTouchEvent(View view, MotionEvent event) {
        if (!accepts()) {
            return;
        }
        // One sample goes out per pointer, each carrying the view's size as the frame size so the
        // far side can scale it.
        for (int i = 0; i < event.getPointerCount(); i++) {
            AcsInput.TouchSample sample = new AcsInput.TouchSample();
            int action = event.getActionMasked();
            boolean pointerChange = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP;
            // During a pointer down or up, only the pointer at the action index carries that
            // action, and the others go out as moves. For example, when a second finger lands,
            // index 1 sends ACTION_POINTER_DOWN and index 0 sends ACTION_MOVE.
            sample.action = (pointerChange && i != event.getActionIndex()) ? MotionEvent.ACTION_MOVE : action;
            sample.pointerId = event.getPointerId(i);
            sample.x = event.getX(i);
            sample.y = event.getY(i);
            sample.pressure = event.getPressure(i);
            sample.width = view.getWidth();
            sample.height = view.getHeight();
            PlayerBase.getInstance().handleTouchEvent(sample);
        }
    }

    public static void sendText(String text) {
        if (accepts()) {
            PlayerBase.getInstance().handleTextInput(text);
        }
    }

    public static native void nativeHandleInputEvent(AcsInput.GeneralSample sample);

    public static native void nativeHandleKeyEvent(AcsInput.KeySample sample);

    public static native void nativeHandleTextInput(String text);

    public static native void nativeHandleTouchEvent(AcsInput.TouchSample sample);

    public static native void nativeHandleSensorEvent(AcsInput.SensorSample sample);
}
