/*
 * Routes call audio between the wired headset, a Bluetooth SCO headset and the speakerphone in
 * response to system broadcasts. onReceive dispatches on the intent action: a wired plug switches
 * to communication mode with the speaker off, and an unplug falls back to the speaker only when no
 * Bluetooth headset is connected. Bluetooth headset connection changes start or stop SCO and show
 * a toast, and SCO audio updates re-apply routing. The only state carried between broadcasts is
 * scoRetryCount, the budget of SCO restarts allowed while a headset stays connected.
 */
package com.zallevan.client.player;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

import com.cylara.acsdk.helper.AudioHelper;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.galravex.telribex.R;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadsetPlugReceiver";
    /**
     * Resolved once per instance and may be null, which isHeadsetConnected treats as no headset
     * being connected.
     */
    private final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
    /**
     * Starts at 0, so SCO drops seen before any headset-connected broadcast are not retried.
     */
    private int scoRetryCount;

    /**
     * Uses the static default adapter below API 18 and BluetoothManager from the application
     * context from API 18 on; any exception leaves the result null.
     */
    private static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            } else {
                BluetoothManager bluetoothManager = (BluetoothManager) AppContext.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = bluetoothManager.getAdapter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adapter;
    }

    /**
     * Both branches set communication mode first. Connecting starts SCO only when it is not
     * already on, but always turns the speaker off. Disconnecting stops SCO only if it is on, and
     * enables the speaker only when no wired headset is in, so wired output keeps its route.
     */
    private void setBluetoothSco(boolean connected) {
        AudioManager audioManager = AudioHelper.getAudioManager();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (connected) {
            if (!audioManager.isBluetoothScoOn()) {
                Log.info(TAG, "[startBluetoothSco] headset=" + (isHeadsetConnected() ? "on" : "off"));
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            }
            audioManager.setSpeakerphoneOn(false);

        } else {
            if (audioManager.isBluetoothScoOn()) {
                Log.info(TAG, "[stopBluetoothSco] headset=" + (isHeadsetConnected() ? "on" : "off"));
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
            if (!audioManager.isWiredHeadsetOn()) {
                audioManager.setSpeakerphoneOn(true);
            }
        }
    }


    /**
     * Asks the adapter for the headset profile as a whole, not for the device named in a
     * broadcast.
     */
    private boolean isHeadsetConnected() {
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }


    /**
     * Does nothing while a Bluetooth headset is connected, so unplugging a wired headset leaves an
     * active SCO route in place.
     */
    private void resetAudioRoute() {
        if (!isHeadsetConnected()) {
            AudioManager audioManager = AudioHelper.getAudioManager();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.info(TAG, "======onReceive========" + action);
        try {
            // The state extra is 0 for unplugged and 1 for plugged; other values are ignored, and
            // a missing extra counts as unplugged.
            if (action.equals("android.intent.action.HEADSET_PLUG")) {
                int state = intent.getIntExtra("state", 0);
                Log.info(TAG, "======ACTION_HEADSET_PLUG========" + state);
                if (state == 0) {
                    resetAudioRoute();
                } else if (state == 1) {
                    setAudioModeForCall();
                }
            } else if (action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                // Bond changes are only logged; a missing device extra throws here and is
                // swallowed by the catch at the end.
                int state = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.BOND_NONE);
                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                Log.info(TAG, action + "=" + state + "," + device.getName());
            } else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    Log.info(TAG, "BluetoothAdapter:on");
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    Log.info(TAG, "BluetoothAdapter:off");
                }
            } else if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    Log.info(TAG, "BluetoothHeadset:connected " + device.getName());
                    // Each new connection restores the full budget of five SCO restarts.
                    scoRetryCount = 5;
                    setBluetoothSco(true);
                    showToast(device.getName() + context.getString(R.string.streamsdk_ui_connected));
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.info(TAG, "BluetoothHeadset:disconnected " + device.getName());
                    setBluetoothSco(false);
                    showToast(device.getName() + context.getString(R.string.streamsdk_ui_disconnected));
                }
            } else if (action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
                int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    Log.info(TAG, "SCO_AUDIO_STATE_CONNECTED");
                    // With SCO already on, this only re-applies communication mode and turns the
                    // speaker off.
                    setBluetoothSco(true);
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    Log.info(TAG, "SCO_AUDIO_STATE_DISCONNECTED");
                    // 耳机仍连接时重试开启 SCO，最多 scoRetryCount 次
                    if (isHeadsetConnected() && scoRetryCount-- > 0) {
                        // The decrement is postfix: from 5 this branch runs for 5, 4, 3, 2 and 1,
                        // i.e. five restarts, and the sixth drop sees 0 and stops SCO, leaving -1.
                        // Because && short-circuits, no budget is used while the headset is
                        // disconnected.
                        setBluetoothSco(true);
                    } else {
                        setBluetoothSco(false);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, including a null action or a missing device extra, is printed and
            // the broadcast is dropped.
            e.printStackTrace();
        }
    }

    private void showToast(String message) {
        Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    // 插入有线耳机时关闭扬声器并切换到通话模式
    private void setAudioModeForCall() {
        AudioManager audioManager = AudioHelper.getAudioManager();
        audioManager.setSpeakerphoneOn(false);
        // MODE_IN_COMMUNICATION exists from API 11; older platforms get MODE_IN_CALL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }
}
