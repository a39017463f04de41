/*
 * Loads the SDK's native libraries and exposes native-backed helpers. init loads the vfs library,
 * then the bundled yuv and openssl libraries through a VFS archive, then the four SDK libraries by
 * name; if any step throws, extractAndLoad copies the app's native libs into a private directory,
 * extracts the two archived libs there and loads all six by path. initNatives must run after
 * loading, since it calls native class initializers in those libraries. Key stores and the cipher
 * come from native code and are cached in static fields.
 */
package com.cylara.acsdk.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.cylara.acsdk.codec.JniCodec;
import com.cylara.acsdk.gles.EglRender;
import com.cylara.acsdk.vfs.VFS;
import com.cylara.utils.AbiUtils;
import com.cylara.utils.FileUtils;
import com.cylara.utils.LibUtils;
import com.cylara.utils.Log;
import com.cylara.utils.StringUtils;

import java.io.File;
import java.security.KeyStore;

import javax.crypto.Cipher;


public final class JniNative {

    private static KeyStore keyStore;
    private static KeyStore keyStoreAlt;

    private static Cipher cipher;

    private static String[] getLibraryNames() {
        return new String[]{
                "acsdk-framework",
                "acsdk-consumer",
                "acsdk-shared",
                "acsplayer"
        };
    }

    private static String[] getLibPaths(String abi) {

        return new String[]{
                abi + "/libyuv.so",
                abi + "/libopenssl.so"
        };
    }

    private static String[] getLibFileNames() {
        return new String[]{
                "libyuv.so",
                "libopenssl.so",
                "libacsdk-framework.so",
                "libacsdk-consumer.so",
                "libacsdk-shared.so",
                "libacsplayer.so"
        };
    }

    private static VFS openVfs(Context context, File datFile) {
        // A null or missing dat file falls back to the VFS_DAT archive for the library ABI.
        if (datFile == null || !datFile.exists()) {
            return new VFS(context, AbiUtils.getLibCpuAbi(), VFS.VFS_DAT);
        } else {
            return new VFS(context, datFile);
        }
    }

    private static void extractAndLoad(Context context, File datFile) {
        File dir = context.getDir("lib", Context.MODE_PRIVATE);
        LibUtils.prepareDir(context, dir);
        ApplicationInfo info = context.getApplicationInfo();
        // list() returns null if the directory cannot be read; the copy is then skipped.
        String[] files = new File(info.nativeLibraryDir).list();
        if (files != null) {
            for (String f : files) {
                FileUtils.copy(new File(info.nativeLibraryDir, f), dir);
            }
        }
        VFS vfs = openVfs(context, datFile);
        // Only the two archived libs are extracted here; the four SDK libs must be among the files
        // copied from nativeLibraryDir, or System.load throws UnsatisfiedLinkError.
        vfs.pick(getLibPaths(AbiUtils.getLibCpuAbi()), dir);
        vfs.clear();
        // getLibFileNames puts yuv and openssl first, so they load before the SDK libraries, the
        // same order init uses.
        for (String name : getLibFileNames()) {
            System.load(new File(dir, name).getPath());
        }
    }

    private static native void nativeClassInit();

    public static void init(Context context, File datFile) {

        ApplicationInfo info = context.getApplicationInfo();
        Log.info("JniNative", new StringBuilder("nativeLibraryDir=")
                .append(info.nativeLibraryDir).toString());
        Log.info("JniNative", "CPU_ABI=" + Build.CPU_ABI + "," + Build.VERSION.SDK_INT
                + "; getLibCpuAbi=" + AbiUtils.getLibCpuAbi());
        System.loadLibrary("vfs");
        try {
            VFS vfs = openVfs(context, datFile);
            vfs.load(getLibPaths(AbiUtils.getLibCpuAbi()));
            vfs.clear();
            for (String name : getLibraryNames()) {
                System.loadLibrary(name);
            }
        } catch (Throwable e) {
            Log.error("JniNative", e.toString());
            e.printStackTrace();
            extractAndLoad(context, datFile);
        }
    }

    public static void initNatives() {
        nativeClassInit();
        AcsPlayer.classInit();
        JniCodec.nativeClassInit();
        EglRender.nativeClassInit();
        AliwyGateway.nativeClassInit();
    }

    public static native void nativeDeinit();

    public static KeyStore getKeyStore() {
        return getKeyStore(false);
    }

    public static KeyStore getKeyStore(boolean alt) {
        // Both stores are fetched together whenever either is missing, so the pair always comes
        // from the same refresh.
        if (keyStore == null || keyStoreAlt == null) {
            keyStore = wssKeyStore(false);
            keyStoreAlt = wssKeyStore(true);
        }
        return alt ? keyStoreAlt : keyStore;
    }

    private static native KeyStore wssKeyStore(boolean alt);

    public static Cipher getCipher() {
        // The first call creates the cipher natively; later calls reuse that same object.
        if (cipher == null) {
            cipher = nativeCipher();
        }
        return cipher;
    }

    private static native Cipher nativeCipher();


    public static native void nativeRelease();

    public static native void nativeInit(String apiHost, String prop);

    public static String genFp(String h, String p) {
        return StringUtils.fromBytes(nativeGenfp(h, p));
    }

    private static native byte[] nativeGenfp(String h, String p);
}
