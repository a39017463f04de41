package com.cylara.acsdk.codec;

/**
 * The native decoder used by the GL render modes.
 */
public final class JniCodec {
    private JniCodec() {
    }

    public static native void nativeClassInit();
}
