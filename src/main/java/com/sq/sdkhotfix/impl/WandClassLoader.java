/*
 * A DexClassLoader that looks up a class in its own dex first, then in the parent it was built on,
 * and only then in the original application class loader. The constructor splits the loader it is
 * given: that loader's parent becomes this loader's real parent, and the loader itself is kept as
 * the final fallback. mFailedClassNames holds thread-scoped keys for lookups that are currently in
 * that fallback, so a repeated request for the same class on the same thread fails at once.
 */
package com.sq.sdkhotfix.impl;

import com.sq.base.pub.SdkUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

public class WandClassLoader extends DexClassLoader {
    public final ClassLoader mOriginAppClassLoader;
    /**
     * Keys have the form threadId:className, e.g. 7:com.example.Foo; the set is synchronized
     * because several threads can load classes at the same time.
     */
    public final Set<String> mFailedClassNames;

    public WandClassLoader(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        // parent must not be null, since its getParent() becomes the DexClassLoader parent.
        super(dexPath, optimizedDirectory.getAbsolutePath(), librarySearchPath, parent.getParent());
        this.mOriginAppClassLoader = parent;
        SdkUtils.logVerbose("WandClassLoader: " + dexPath);
        SdkUtils.logVerbose("WandClassLoader mOriginAppClassLoader : " + parent);
        this.mFailedClassNames = Collections.synchronizedSet(new HashSet<>());
    }

    @SneakyThrows
    @Override
    public Class<?> loadClass(String className) {
        SdkUtils.logVerbose("WandClassLoader loadClass: " + className);
        String failedKey = Thread.currentThread().getId() + ":" + className;
        // A hit means this call re-entered while the same thread's fallback lookup for className
        // is in progress; the key is removed and this nested lookup fails, so the outer fallback
        // can finish.
        if (this.mFailedClassNames.contains(failedKey)) {
            this.mFailedClassNames.remove(failedKey);
            throw new ClassNotFoundException(className);
        }
        Class<?> clazz = this.findLoadedClass(className);
        if (clazz != null) {
            return clazz;
        }

        try {
            // Classes in the patch dex take priority: this loader's own dex is searched before any
            // delegation.
            clazz = this.findClass(className);
            if (clazz != null) {
                return clazz;
            }
        } catch (ClassNotFoundException ignored) {
            //ignore
        }

        try {
            if (this.getParent() != null) {
                clazz = this.getParent().loadClass(className);
            }
            if (clazz != null) {
                return clazz;
            }
        } catch (ClassNotFoundException ignored) {
        }
        // 记录回退查找的类名, 原加载器再委托回来时直接失败, 避免无限递归
        this.mFailedClassNames.add(failedKey);
        try {
            if (mOriginAppClassLoader != null) {
                clazz = mOriginAppClassLoader.loadClass(className);
                if (clazz != null) {
                    return clazz;
                }
            }
        } catch (ClassNotFoundException ignored) {
        } finally {
            // Removes the key on both success and failure, so a later lookup on this thread is not
            // blocked.
            this.mFailedClassNames.remove(failedKey);
        }

        SdkUtils.logWarn("WandClassLoader loadClass: " + className + " not found");
        throw new ClassNotFoundException(className);
    }
}
