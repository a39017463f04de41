/*
 * Stand-in for the native player libraries (libvfs, libacsdk-framework, libacsdk-consumer,
 * libacsdk-shared, libacsplayer): the protocol core, renderer, codecs and VMI device can't be had.
 * It serves the natives the Java side declares: the VFS has nothing to unpack, the key store is a
 * real java.security.KeyStore trusting the certificate file named by the system property
 * "acsdk.stub.cert" (the stand-in platform server's), the cipher is a real AES Cipher, the
 * fingerprint is an FNV-1a hash of its inputs; everything else succeeds and returns empty values.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FN(cls, name) JNICALL Java_com_cylara_acsdk_##cls##_##name

/* ---- com.cylara.acsdk.adapter.JniNative ---- */

JNIEXPORT void FN(adapter_JniNative, nativeClassInit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(adapter_JniNative, nativeDeinit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(adapter_JniNative, nativeRelease)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(adapter_JniNative, nativeInit)(JNIEnv *env, jclass cls, jstring host, jstring prop) {}

JNIEXPORT jobject FN(adapter_JniNative, wssKeyStore)(JNIEnv *env, jclass cls, jboolean alt) {
    jclass ksCls = (*env)->FindClass(env, "java/security/KeyStore");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, ksCls, "getInstance", "(Ljava/lang/String;)Ljava/security/KeyStore;");
    jobject ks = (*env)->CallStaticObjectMethod(env, ksCls, getInstance, (*env)->NewStringUTF(env, "PKCS12"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jmethodID load = (*env)->GetMethodID(env, ksCls, "load", "(Ljava/io/InputStream;[C)V");
    (*env)->CallVoidMethod(env, ks, load, NULL, NULL);
    if ((*env)->ExceptionCheck(env)) return NULL;

    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, sys, getProperty, (*env)->NewStringUTF(env, "acsdk.stub.cert"));
    if (path == NULL) return ks;

    jclass fisCls = (*env)->FindClass(env, "java/io/FileInputStream");
    jobject in = (*env)->NewObject(env, fisCls, (*env)->GetMethodID(env, fisCls, "<init>", "(Ljava/lang/String;)V"), path);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass cfCls = (*env)->FindClass(env, "java/security/cert/CertificateFactory");
    jobject cf = (*env)->CallStaticObjectMethod(env, cfCls,
            (*env)->GetStaticMethodID(env, cfCls, "getInstance", "(Ljava/lang/String;)Ljava/security/cert/CertificateFactory;"),
            (*env)->NewStringUTF(env, "X.509"));
    jobject cert = (*env)->CallObjectMethod(env, cf,
            (*env)->GetMethodID(env, cfCls, "generateCertificate", "(Ljava/io/InputStream;)Ljava/security/cert/Certificate;"), in);
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, fisCls, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, ks,
            (*env)->GetMethodID(env, ksCls, "setCertificateEntry", "(Ljava/lang/String;Ljava/security/cert/Certificate;)V"),
            (*env)->NewStringUTF(env, "platform"), cert);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return ks;
}

JNIEXPORT jobject FN(adapter_JniNative, nativeCipher)(JNIEnv *env, jclass cls) {
    jclass cipherCls = (*env)->FindClass(env, "javax/crypto/Cipher");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, cipherCls, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;");
    return (*env)->CallStaticObjectMethod(env, cipherCls, getInstance, (*env)->NewStringUTF(env, "AES/CBC/PKCS5Padding"));
}

static unsigned long long fnv(unsigned long long h, const char *s) {
    for (; s && *s; s++) {
        h ^= (unsigned char) *s;
        h *= 1099511628211ULL;
    }
    return h;
}

JNIEXPORT jbyteArray FN(adapter_JniNative, nativeGenfp)(JNIEnv *env, jclass cls, jstring h, jstring p) {
    unsigned long long v = 14695981039346656037ULL;
    const char *hs = h ? (*env)->GetStringUTFChars(env, h, NULL) : NULL;
    const char *ps = p ? (*env)->GetStringUTFChars(env, p, NULL) : NULL;
    v = fnv(fnv(fnv(v, hs), "|"), ps);
    if (hs) (*env)->ReleaseStringUTFChars(env, h, hs);
    if (ps) (*env)->ReleaseStringUTFChars(env, p, ps);
    char hex[17];
    snprintf(hex, sizeof hex, "%016llx", v);
    jbyteArray out = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, out, 0, 16, (const jbyte *) hex);
    return out;
}

/* ---- com.cylara.acsdk.vfs.VFS ---- */

JNIEXPORT jboolean FN(vfs_VFS, nativeLoadLibs)(JNIEnv *env, jclass cls, jstring path, jobjectArray filter, jboolean log) { return JNI_TRUE; }
JNIEXPORT jboolean FN(vfs_VFS, nativeUnpack)(JNIEnv *env, jclass cls, jstring path, jboolean log) { return JNI_TRUE; }
JNIEXPORT jstring FN(vfs_VFS, nativePick)(JNIEnv *env, jclass cls, jstring path, jstring name, jboolean log) { return NULL; }
JNIEXPORT jboolean FN(vfs_VFS, nativeClear)(JNIEnv *env, jclass cls, jstring path, jboolean log) { return JNI_TRUE; }

/* ---- com.cylara.acsdk.adapter.AliwyGateway ---- */

JNIEXPORT void FN(adapter_AliwyGateway, nativeClassInit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(adapter_AliwyGateway, nativeSetup)(JNIEnv *env, jobject self, jshortArray noTlsPorts, jshortArray ports) {}

/* ---- com.cylara.acsdk.adapter.AcsInputEx, AcsConfigEx ---- */

JNIEXPORT void FN(adapter_AcsInputEx, nativeHandleInputEvent)(JNIEnv *env, jclass cls, jobject s) {}
JNIEXPORT void FN(adapter_AcsInputEx, nativeHandleKeyEvent)(JNIEnv *env, jclass cls, jobject s) {}
JNIEXPORT void FN(adapter_AcsInputEx, nativeHandleTextInput)(JNIEnv *env, jclass cls, jstring s) {}
JNIEXPORT void FN(adapter_AcsInputEx, nativeHandleTouchEvent)(JNIEnv *env, jclass cls, jobject s) {}
JNIEXPORT void FN(adapter_AcsInputEx, nativeHandleSensorEvent)(JNIEnv *env, jclass cls, jobject s) {}

JNIEXPORT void FN(adapter_AcsConfigEx, nativeVerifySockType)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(adapter_AcsConfigEx, nativeReloadProfileJson)(JNIEnv *env, jclass cls, jstring json) {}
JNIEXPORT jstring FN(adapter_AcsConfigEx, nativeTranslate)(JNIEnv *env, jclass cls, jint code) {
    char msg[32];
    snprintf(msg, sizeof msg, "error %d", (int) code);
    return (*env)->NewStringUTF(env, msg);
}
JNIEXPORT jstring FN(adapter_AcsConfigEx, nativeGetPushProducer)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring FN(adapter_AcsConfigEx, nativeMakeConsumer)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }

/* ---- com.cylara.acsdk.core.AcsConfig, AcsStatistic ---- */

JNIEXPORT jstring FN(core_AcsConfig, getCoreVersion)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "0.0.0-stub"); }
JNIEXPORT jobject FN(core_AcsConfig, nativeReadProfile)(JNIEnv *env, jclass cls, jint id) {
    jclass info = (*env)->FindClass(env, "com/cylara/acsdk/core/MediaInfo");
    return (*env)->NewObject(env, info, (*env)->GetMethodID(env, info, "<init>", "()V"));
}
JNIEXPORT void FN(core_AcsConfig, nativeSetRenderType)(JNIEnv *env, jclass cls, jstring player, jstring type) {}
JNIEXPORT void FN(core_AcsConfig, nativeSetRecordType)(JNIEnv *env, jclass cls, jint track, jstring recorder) {}

JNIEXPORT void FN(core_AcsStatistic, reportPerf__Lcom_cylara_acsdk_core_AcsStatistic_00024AcsPerf_2I)(JNIEnv *env, jclass cls, jobject perf, jint v) {}
JNIEXPORT void FN(core_AcsStatistic, reportPerf__ILcom_cylara_acsdk_core_AcsStatistic_00024AcsPerf_2I)(JNIEnv *env, jclass cls, jint s, jobject perf, jint v) {}
JNIEXPORT void FN(core_AcsStatistic, addPerf)(JNIEnv *env, jclass cls, jint s, jobject perf, jint v) {}

/* ---- codec, gles, media ---- */

JNIEXPORT void FN(codec_JniCodec, nativeClassInit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(gles_EglRender, nativeClassInit)(JNIEnv *env, jclass cls) {}

/* ActivityInfo orientations: portrait 1 / reverse 9, landscape 0 / reverse 8. */
JNIEXPORT jint FN(media_MediaHelper, nativeGetActivityOrientation)(JNIEnv *env, jclass cls, jint portrait, jint type) {
    if (portrait == 1) return type == 180 ? 9 : 1;
    return type == 180 ? 8 : 0;
}

/* ---- com.cylara.utils.BSLog ---- */

JNIEXPORT void JNICALL Java_com_cylara_utils_BSLog_nativeSetLevel(JNIEnv *env, jclass cls, jint level) {}

/* ---- com.huawei.cph.VmiDevice ---- */

#define VMI(name) JNICALL Java_com_huawei_cph_VmiDevice_##name
JNIEXPORT jboolean VMI(nativeInit)(JNIEnv *env, jobject self, jint devType, jint windowId) { return JNI_TRUE; }
JNIEXPORT void VMI(nativeDeinit)(JNIEnv *env, jobject self, jint devType) {}
JNIEXPORT jboolean VMI(nativeSend)(JNIEnv *env, jclass cls, jint devType, jobject payload) { return JNI_TRUE; }
JNIEXPORT void VMI(nativeClassInit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void VMI(nativeOpenInputDevice)(JNIEnv *env, jclass cls) {}
JNIEXPORT void VMI(nativeCloseInputDevice)(JNIEnv *env, jclass cls) {}
JNIEXPORT void VMI(nativeResetInputDevice)(JNIEnv *env, jclass cls) {}
JNIEXPORT jboolean VMI(nativeInjectKeyData)(JNIEnv *env, jclass cls, jobject s) { return JNI_TRUE; }
JNIEXPORT jboolean VMI(nativeInjectTouchData)(JNIEnv *env, jclass cls, jobject s, jint dev, jint ptr, jint count) { return JNI_TRUE; }
JNIEXPORT jboolean VMI(nativeInjectAxisData)(JNIEnv *env, jclass cls, jobject s) { return JNI_TRUE; }
JNIEXPORT jboolean VMI(nativeInjectAxisData2)(JNIEnv *env, jclass cls, jobject s) { return JNI_TRUE; }

JNIEXPORT void FN(core_AcsConfig, nativePutInfo)(JNIEnv *env, jclass cls, jstring key, jstring value) {}
