package com.cylara.acsdk.adapter;

import java.util.Map;
import java.util.TreeMap;

/**
 * Player settings by name, and the native config calls. The int settings that PlayerConfig reads
 * back start with a value, so reading them before a launch gives the default.
 */
public final class AcsConfigEx {
    private static final Map<String, Object> values = new TreeMap<>();

    static {
        values.put("playTracks", 3);
        values.put("recordTracks", 0);
        values.put("frameAspect", 0);
        values.put("peerDisplayRotation", 0);
        values.put("networkType", 0);
        values.put("enableVideoPerf", 0);
    }

    private AcsConfigEx() {
    }

    public static class AcsCfgNetwork {
        public String address;
        public int audioPort;
        public String aSockType;
        public int videoPort;
        public String vSockType;
        public int mtu;
    }

    /**
     * A null value removes the setting.
     */
    public static synchronized void setValue(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static synchronized Object getValue(String key) {
        return values.get(key);
    }

    /**
     * 1 lets the video decoder use the device's low-latency optimisation, 0 turns it off.
     */
    public static void setVdecOptimize(int value) {
        setValue("vdecOptimize", value);
    }

    public static synchronized AcsCfgNetwork getNetwork() {
        AcsCfgNetwork network = new AcsCfgNetwork();
        network.address = String.valueOf(values.get("address"));
        network.audioPort = intValue("audioPort");
        network.aSockType = String.valueOf(values.get("aSockType"));
        network.videoPort = intValue("videoPort");
        network.vSockType = String.valueOf(values.get("vSockType"));
        network.mtu = intValue("mtu");
        return network;
    }

    private static int intValue(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static synchronized String getDetailInfo() {
        return values.toString();
    }

    public static native void nativeVerifySockType();

    public static native String nativeTranslate(int errorCode);

    public static native void nativeReloadProfileJson(String json);

    public static native String nativeGetPushProducer();

    public static native String nativeMakeConsumer();
}
