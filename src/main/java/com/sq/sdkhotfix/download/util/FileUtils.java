/*
 * File-system helpers on java.io.File: recursive delete and clear, directory creation, and copy or
 * move of single files and whole trees. copyDir walks the tree and calls copyFile for each file;
 * copyFile settles conflicts, creates parent directories and streams the bytes through
 * FileIOUtils. With isMove set, each source is deleted only after its copy succeeds. Every method
 * stops at the first failure and returns false, which can leave a partly written destination.
 */
package com.sq.sdkhotfix.download.util;

import com.sq.base.pub.BaseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class FileUtils {
    public static final int NONE = 0;

    private static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * 删除目录
     */
    public static boolean deleteDir(File dir) {
        // A missing directory counts as already deleted; an existing plain file at the path is
        // refused rather than removed.
        if (!dir.exists()) return true;
        if (!dir.isDirectory()) return false;
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile()) {
                    if (!file.delete()) return false;
                } else if (file.isDirectory()) {
                    if (!deleteDir(file)) return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * 创建文件夹
     */
    public static boolean makeDirs(File file) {
        // True when the path already is a directory or mkdirs creates it; an existing file at the
        // path, or a null path such as the parent of a bare relative name, gives false.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(File file) {
        // A missing file counts as deleted; a directory at the path returns false without being
        // touched.
        return !file.exists() || file.isFile() && file.delete();
    }


    /**
     * 拷贝文件
     */
    public static boolean copyFile(File srcFile, File destFile, ConflictCallback conflictCallback, boolean isMove) {
        if (srcFile == null || destFile == null) return false;
        // 源文件跟目标文件居然是同个文件
        if (srcFile.equals(destFile)) return false;
        // 源文件不存在或者不是文件
        if (!srcFile.exists() || !srcFile.isFile()) return false;
        // 目标文件存在
        if (destFile.exists()) {
            if (conflictCallback != null) {
                // When the callback returns false, the existing target is kept and the method
                // still reports success.
                if (!conflictCallback.onConflict(srcFile, destFile)) {
                    return true;
                }
            }
            if (!destFile.delete()) return false;
        }
        // 目标目录不存在，创建目录
        if (!makeDirs(destFile.getParentFile())) return false;
        try {
            // The FileInputStream opened here is closed inside writeFileFromStream; if opening it
            // throws, the method falls through to false.
            if (FileIOUtils.writeFileFromStream(BaseUtils.getFileByPath(destFile.getAbsolutePath()),
                    new FileInputStream(srcFile), false, null)) {
                return !isMove || deleteFile(srcFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 拷贝文件和文件夹
     */
    public static boolean copy(File srcFile, File destFile, ConflictCallback conflictCallback) {
        if (srcFile == null) return false;
        // 如果源文件是个目录
        if (srcFile.isDirectory()) {
            return copyDir(srcFile, destFile, conflictCallback, false);
        }
        return copyFile(srcFile, destFile, conflictCallback, false);
    }

    /**
     * 拷贝目录
     */
    public static boolean copyDir(File srcDir, File destDir, ConflictCallback conflictCallback, boolean isMove) {
        if (srcDir == null || destDir == null) return false;

        // Both paths end in a separator, so copying /a/b into /a/b/c is refused while /a/bc is
        // allowed, because only /a/b/c/ contains /a/b/.
        String srcPath = srcDir.getPath() + File.separator;
        String destPath = destDir.getPath() + File.separator;

        // 目标目录是源目录的子目录
        if (destPath.contains(srcPath)) return false;
        if (!srcDir.exists() || !srcDir.isDirectory()) return false;

        // 目标目录不存在，创建目录
        if (!makeDirs(destDir)) return false;
        File[] files = srcDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                File oneDestFile = new File(destPath + file.getName());
                if (file.isFile()) {
                    // 如果拷贝文件失败
                    if (!copyFile(file, oneDestFile, conflictCallback,isMove)) return false;
                } else if (file.isDirectory()) {
                    if (!copyDir(file, oneDestFile, conflictCallback,isMove)) return false;
                }
            }
        }
        // When moving, the emptied source directory is removed last, after every child has been
        // copied and deleted.
        return !isMove || deleteDir(srcDir);
    }

    /**
     * 清空文件夹
     */
    public static boolean clearDir(File dir) {
        // Works like deleteDir but keeps the directory itself; a missing directory counts as
        // cleared.
        if (!dir.exists()) return true;
        if (!dir.isDirectory()) return false;
        File[] files = dir.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file.isFile()) {
                    if (!file.delete()) return false;
                } else if (file.isDirectory()) {
                    if (!deleteDir(file)) return false;
                }
            }
        }
        return true;
    }

    public interface ConflictCallback {
        /**
         * If you want to interrupt conflict operation, please return false
         * 如果你想终止覆盖操作并返回false
         */
        boolean onConflict(File srcFile, File targetFile);
    }
}
