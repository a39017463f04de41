// Stand-in for the closed "playerextra" gamepad library (com.sqtech.client.playerextra.gamepad),
// which no registry serves: it turns local gamepad input into packets for the cloud device. This
// replacement takes key and motion events from gamepads and joysticks only and packs each into a
// small byte packet for the callback.
package com.sqtech.client.playerextra.gamepad;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

public class GamepadHandler {

    public interface Callback {
        void onInputEvent(byte[] bytes, int let);
    }

    private static final byte TYPE_KEY = 1;
    private static final byte TYPE_AXIS = 2;

    private final Callback callback;

    public GamepadHandler(Context context, String pkgName, Callback callback) {
        this.callback = callback;
    }

    private static boolean isGamepad(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Packet: type, action, key code (int). Other sources are left to the caller.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!isGamepad(event.getSource())) {
            return false;
        }
        ByteBuffer packet = ByteBuffer.allocate(6);
        packet.put(TYPE_KEY).put((byte) event.getAction()).putInt(event.getKeyCode());
        callback.onInputEvent(packet.array(), packet.position());
        return true;
    }

    /**
     * Packet: type, then the two sticks and the hat as floats (x, y, z, rz, hat x, hat y).
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (!isGamepad(event.getSource())) {
            return false;
        }
        ByteBuffer packet = ByteBuffer.allocate(1 + 6 * 4);
        packet.put(TYPE_AXIS);
        int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
        for (int axis : axes) {
            packet.putFloat(event.getAxisValue(axis));
        }
        callback.onInputEvent(packet.array(), packet.position());
        return true;
    }
}
