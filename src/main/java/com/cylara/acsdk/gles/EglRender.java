package com.cylara.acsdk.gles;

/**
 * The native GL renderer that draws into the surfaces the GL view players hand over.
 */
public final class EglRender {
    private EglRender() {
    }

    public static native void nativeClassInit();
}
