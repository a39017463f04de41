/*
 * Loads a patch jar from the app's files directory into a WandClassLoader and keeps it only if a
 * class inside the patch reports the expected sign. The jar is read from
 * filesDirPath/moduleName/jarName. loadClassFromJar copies it into the private directory from
 * getDir(moduleName), prepares it, builds the loader and passes it with the app loader to
 * SdkUtils.setParentClassLoader. checkHotFixSign then instantiates className through the
 * application loader and compares its getHotFixSign() value with fixInfoSign. hotFixClassLoader is
 * set only after a passing check, and clearJarInClassLoader depends on it; clearJarInFiles removes
 * the source jar.
 */
package com.sq.sdkhotfix.handler;

import android.app.Application;
import android.text.TextUtils;

import com.zallevan.client.api.ExceptionMessageHelper;
import com.sq.base.pub.SdkUtils;
import com.sq.sdkhotfix.bean.LoadJarType;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.impl.WandClassLoader;
import com.sq.sdkhotfix.listener.IHotFixListener;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * 热修复简单加载类
 */
public class HotFixLoader {
    /**
     * Expected sign: checkHotFixSign fails when this is empty, and otherwise it requires an exact
     * equals match with the patch class's value.
     */
    public final String fixInfoSign;
    public final String jarName;
    /**
     * Fully qualified name of the patch class, which must have a public no-arg constructor and a
     * getHotFixSign() method returning String.
     */
    public final String className;
    public final LoadJarType loadJarType;

    public final Application application;
    public final String moduleName;
    public final String filesDirPath;
    /**
     * Stays null until a load passes the sign check; clearJarInClassLoader returns false while it
     * is null.
     */
    public ClassLoader hotFixClassLoader;

    public HotFixLoader(Application application, String moduleName, String jarName, String className,
                        String fixInfoSign, LoadJarType loadJarType) {
        this.application = application;
        this.moduleName = moduleName;
        // Captured once here, so every path below is built from the files directory as it was at
        // construction.
        this.filesDirPath = application.getFilesDir().getAbsolutePath();
        this.jarName = jarName;
        this.className = className;
        this.fixInfoSign = fixInfoSign;
        this.loadJarType = loadJarType;
    }

    /**
     * Judges success by checking existence again rather than by delete()'s result, so a jar that
     * was already absent also gives true.
     */
    public boolean clearJarInFiles() {
        SdkUtils.logDebug("clearJarInFiles");
        try {
            File jarFile = new File(filesDirPath + "/" + moduleName + "/" + jarName);
            jarFile.delete();
            if (checkJarInFileExist()) {
                SdkUtils.logDebug("Jar delete fail");
                return false;
            }
            SdkUtils.logDebug("Jar delete success");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports its outcome both as the returned code and, when listener is non-null, through
     * onFixed with the same code.
     */
    public SdkHotFixEventCode loadClassFromJar(IHotFixListener listener) {
        if (!checkJarInFileExist()) {
            SdkUtils.logDebug("jar File not found");
            if (listener != null) {
                listener.onFixed(SdkHotFixEventCode.HOT_FIX_JAR_NOT_FOUND, "jar File not found");
            }
            return SdkHotFixEventCode.HOT_FIX_JAR_NOT_FOUND;
        }
        SdkUtils.logDebug("loadClassFromJar");
        ClassLoader newDexClassLoader = null;
        // Every failure path appends here, and the result depends only on whether it is empty; a
        // null exception message still counts, because append(null) adds the text null.
        StringBuilder errResult = new StringBuilder();
        try {
            File jarFile = new File(filesDirPath + "/" + moduleName + "/" + jarName);
            final File optimizedDir = application.getDir(moduleName, 0);
            if (!optimizedDir.exists()) {
                boolean mkdirs = optimizedDir.mkdirs();
                SdkUtils.logDebug("optimizedDir mkdirs " + mkdirs);
            }
            // The copy goes into a further moduleName subfolder of the private directory, e.g.
            // module patch and jar fix.jar give optimizedDir/patch/fix.jar.
            File dexPatchFile = new File(optimizedDir.getAbsolutePath() + "/" + moduleName + "/" + jarName);
            SdkUtils.logDebug("optimizedDir dex exists " + dexPatchFile.exists());
            // Any stale copy is deleted first, so the loader reads the freshly copied jar.
            if (dexPatchFile.exists()) {
                boolean deleted = dexPatchFile.delete();
                SdkUtils.logDebug("prepareToInternalStorage delete " + deleted);
            }
            SdkUtils.copyFile(jarFile.getAbsolutePath(), dexPatchFile.getAbsolutePath());
            boolean exists = dexPatchFile.exists();
            SdkUtils.logDebug("optimizedDir dex exists " + exists);
            SdkUtils.prepareDexFile(dexPatchFile.getAbsolutePath());
            // The same private directory serves as both the optimized directory and the native
            // library search path.
            String nativeLibDir = optimizedDir.getAbsolutePath();
            List<File> libsDirs = new ArrayList<>();
            libsDirs.add(dexPatchFile);
            ClassLoader originClassLoader = application.getClassLoader();
            try {
                // WandClassLoader takes originClassLoader's parent as its own parent and keeps
                // originClassLoader as a last fallback.
                newDexClassLoader = new WandClassLoader(dexPatchFile.getAbsolutePath(), optimizedDir,
                        nativeLibDir, originClassLoader);
                SdkUtils.setParentClassLoader(originClassLoader, newDexClassLoader);
                application.getClassLoader().clearAssertionStatus();
                // The check runs through the application's loader rather than newDexClassLoader,
                // so className must resolve from the app loader once setParentClassLoader has run.
                boolean mCheck = checkHotFixSign(application.getClassLoader());
                SdkUtils.logDebug("HotFix newClassLoader checkHotFixSign " + mCheck);
                if (mCheck) {
                    hotFixClassLoader = newDexClassLoader;
                } else {
                    // newDexClassLoader.getParent() is the app loader's parent captured in the
                    // WandClassLoader constructor; hotFixClassLoader keeps its previous value.
                    SdkUtils.setParentClassLoader(originClassLoader, newDexClassLoader.getParent());
                    errResult.append("check hot fix sign fail;");
                }
            } catch (Throwable e) {
                // If construction threw, the loader is still null and setParentClassLoader was
                // never called, so there is nothing to pass back.
                if (newDexClassLoader != null) {
                    SdkUtils.setParentClassLoader(originClassLoader, newDexClassLoader.getParent());
                }
                // A StackOverflowError, e.g. from loaders delegating to each other, is recorded
                // with a fixed text instead of its message.
                if (e instanceof StackOverflowError) {
                    errResult.append("classLoader StackOverflowError;");
                } else {
                    errResult.append(e.getMessage());
                }
            }
        } catch (Throwable e) {
            // The outer catch covers directory creation, copying and dex preparation, so these
            // failures also end in HOT_FIX_JAR_FAIL.
            e.printStackTrace();
            SdkUtils.logDebug("HotFix try patch, throw RuntimeException " + e.getMessage());
            errResult.append(e.getMessage());
        }
        String error = errResult.toString();
        if (!error.isEmpty()) {
            SdkUtils.logDebug("loadClassFromJar error:" + error);
            if (listener != null) {
                listener.onFixed(SdkHotFixEventCode.HOT_FIX_JAR_FAIL, error);
            }
            return SdkHotFixEventCode.HOT_FIX_JAR_FAIL;
        } else {
            SdkUtils.logDebug("loadClassFromJar success");
            if (listener != null) {
                listener.onFixed(SdkHotFixEventCode.HOT_FIX_JAR_SUCCESS, "loadClassFromJar success");
            }
            return SdkHotFixEventCode.HOT_FIX_JAR_SUCCESS;
        }
    }

    /**
     * Only looks at the source jar in filesDirPath/moduleName, not the copy in the private
     * directory.
     */
    public final boolean checkJarInFileExist() {
        SdkUtils.logDebug("checkJarInFileExist" + filesDirPath + "/" + moduleName);
        File jarFile = new File(filesDirPath + "/" + moduleName + "/" + jarName);
        if (jarFile.exists()) {
            SdkUtils.logDebug("jar File exists:" + jarFile.getAbsolutePath());
            return true;
        }
        SdkUtils.logDebug("jar File not found");
        return false;
    }

    /**
     * Works only after a successful load. It passes hotFixClassLoader's parent back to
     * setParentClassLoader but leaves hotFixClassLoader set, so a second call repeats the same
     * call.
     */
    public boolean clearJarInClassLoader() {
        if (hotFixClassLoader == null || application == null) {
            return false;
        }
        try {
            SdkUtils.setParentClassLoader(application.getClassLoader(), hotFixClassLoader.getParent());
            return true;
        } catch (Exception e) {
            SdkUtils.logWarn(ExceptionMessageHelper.appendExceptionMessage(e,
                    new StringBuilder("clearJarInClassLoader error ")));
            return false;
        }
    }

    @SneakyThrows
    public final boolean checkHotFixSign(ClassLoader dexClassLoader) {
        if (dexClassLoader == null) {
            SdkUtils.logWarn("HotFix checkHotFixSign dexClassLoader is null");
            return false;
        }
        String classPath = className;
        if (TextUtils.isEmpty(classPath)) {
            SdkUtils.logWarn("HotFix checkHotFixSign classPath is null");
            return false;
        }
        String jsonSign = fixInfoSign;
        if (TextUtils.isEmpty(jsonSign)) {
            SdkUtils.logWarn("HotFix checkHotFixSign json sign is null");
            return false;
        }
        // Creates a fresh instance and calls getHotFixSign() on it; a non-String return value
        // throws ClassCastException.
        Class<?> fConfigClass = dexClassLoader.loadClass(classPath);
        Object fConfigCls = fConfigClass.getConstructor().newInstance();
        Method fOnCreate = fConfigClass.getMethod("getHotFixSign");
        String configSign = (String) fOnCreate.invoke(fConfigCls);
        SdkUtils.logDebug("HotFix checkHotFixSign fixInfoSign:" + jsonSign + " sign:" + configSign);
        if (TextUtils.isEmpty(configSign)) {
            SdkUtils.logWarn("HotFix checkHotFixSign class sign is null");
            return false;
        }
        // Exact, case-sensitive comparison: an expected sign abc against a class value ABC fails.
        return jsonSign.equals(configSign);
    }
}
