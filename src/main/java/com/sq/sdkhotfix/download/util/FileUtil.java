package com.sq.sdkhotfix.download.util;

import java.io.File;

/**
 * Another name of FileUtils, kept for the callers that use it.
 */
public final class FileUtil {
    public static boolean deleteDirectory(File dir) {
        return FileUtils.deleteDir(dir);
    }

    public static boolean deleteFile(File file) {
        return FileUtils.deleteFile(file);
    }
}
