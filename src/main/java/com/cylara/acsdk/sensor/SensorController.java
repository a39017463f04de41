/*
 * Attaches one shared listener to the device sensors the cloud asked for, and forwards each
 * reading, plus location fixes, to PlayerBase as SensorSamples. register and unregister keep the
 * wanted types in a map. start attaches the listener to every wanted type and stop detaches it
 * from all, so a register before start only records the type. setPaused leaves the listener
 * attached and only gates send.
 */
package com.cylara.acsdk.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.cylara.acsdk.adapter.PlayerBase;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Local sensors the cloud device asked for ("sensorType" in the register message), and the
 * location it asks for. Readings go out only between start() and stop() and not while paused.
 */
public final class SensorController {
    private static final String TAG = "SensorController";
    /**
     * Keys are sensor types and every value is the same listener, so the map works as a set of
     * wanted types.
     */
    private static final Map<Integer, SensorEventListener> registered = new HashMap<>();
    private static SensorManager sensorManager;
    /**
     * send reads these two flags outside the class lock.
     */
    private static volatile boolean started;
    private static volatile boolean paused;

    private SensorController() {
    }

    public static synchronized void init() {
        if (sensorManager == null) {
            // AppContext.init must have run first, or get() returns null here.
            sensorManager = (SensorManager) AppContext.get().getSystemService(Context.SENSOR_SERVICE);
        }
    }

    private static final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            AcsInput.SensorSample sample = new AcsInput.SensorSample();
            sample.sensorType = event.sensor.getType();
            sample.timestamp = event.timestamp;
            // The platform may reuse the event's values array, so a copy goes out.
            sample.values = event.values.clone();
            send(sample);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private static void send(AcsInput.SensorSample sample) {
        if (started && !paused) {
            PlayerBase.getInstance().handleSensorEvent(sample);
        }
    }

    public static synchronized void register(JSONObject msg) {
        // A message without sensorType yields -1.
        int type = msg.optInt("sensorType", -1);
        // A type that is already wanted is ignored, so repeated register messages never attach the
        // listener twice.
        if (registered.containsKey(type)) {
            return;
        }
        registered.put(type, listener);
        // Before start the type is only recorded; start attaches it later.
        if (started) {
            listen(type);
        }
    }

    public static synchronized void unregister(JSONObject msg) {
        int type = msg.optInt("sensorType", -1);
        // The entry leaves the map even with no manager. Only this type's default sensor is
        // detached, and the other types keep running.
        if (registered.remove(type) != null && sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                sensorManager.unregisterListener(listener, sensor);
            }
        }
    }

    private static void listen(int type) {
        // Until init sets sensorManager, every type is logged as missing.
        Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(type) : null;
        if (sensor == null) {
            Log.warn(TAG, "no sensor of type " + type);
            return;
        }
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * The report runs on the handler's thread (message 1006).
     */
    public static void onLocationEvent(Handler handler, JSONObject msg) {
        // The JSON request rides along as Message.obj.
        handler.sendMessage(Message.obtain(handler, 1006, msg));
    }

    public static synchronized void start() {
        // A second start returns here, so listeners are not registered twice.
        if (started) {
            return;
        }
        started = true;
        for (int type : registered.keySet()) {
            listen(type);
        }
    }

    public static synchronized void stop() {
        // The flag is cleared before detaching, so send drops any reading delivered in between.
        // The map is kept, so the next start re-attaches the same types.
        started = false;
        if (sensorManager != null) {
            sensorManager.unregisterListener(listener);
        }
    }

    public static void setPaused(boolean pause) {
        // Not synchronized: this is a plain volatile write, read by send.
        paused = pause;
    }

    /**
     * Sends a location (sensor type 100: values 1 and 2 are longitude and latitude). Without a
     * given location the last known one is used; without any nothing is sent.
     */
    public static void report(Location location, JSONObject request) {
        if (location == null) {
            try {
                LocationManager lm = (LocationManager) AppContext.get().getSystemService(Context.LOCATION_SERVICE);
                // Only the GPS provider's last fix is tried. Without location permission it throws
                // SecurityException, which is caught below.
                location = lm != null ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            } catch (SecurityException e) {
                Log.warn(TAG, "no location permission");
            }
        }
        if (location == null) {
            Log.info(TAG, "no location for " + request);
            return;
        }
        AcsInput.SensorSample sample = new AcsInput.SensorSample();
        sample.sensorType = 100;
        // Index 0 stays 0. For example, longitude 13.4 and latitude 52.5 become [0, 13.4, 52.5].
        // The doubles narrow to float.
        sample.values = new float[]{0, (float) location.getLongitude(), (float) location.getLatitude()};
        // send applies the same started and paused gate, so a report made while stopped is dropped
        // without a log line.
        send(sample);
    }
}
