/*
 * Packs a file or a directory tree, or several of them, into a new zip archive. Each entry is
 * named by its path relative to the parent of the root it came from. zip and zipFiles delete any
 * existing archive, walk each root recursively through addEntry, and addFile streams file contents
 * through one shared 256 KiB buffer. Both return true only when at least one file was written.
 * basePath, fileCount and the buffer belong to the instance, so an instance must run only one zip
 * call at a time.
 */
package com.cylara.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


public final class ZipUtil {

    private final byte[] buffer;
    private final boolean verbose;
    private static final String SEPARATOR = System.getProperty("file.separator");

    public ZipUtil() {
        this(false);
    }

    public ZipUtil(boolean verbose) {
        this.verbose = verbose;
        buffer = new byte[1024 * 256];
    }

    /**
     * Returns the entry name unchanged, or throws when it contains ../; it is reached only for
     * verbose logging.
     */
    private static String checkEntryName(final ZipEntry ze) throws Exception {
        final String name = ze.getName();
        if (name.contains("../")) {
            throw new Exception("Unsafe path:" + name);
        }
        return name;
    }

    /**
     * Absolute parent path of the current root, stripped from each file path to form entry names;
     * set before each root is walked.
     */
    private String basePath = null;
    /**
     * Files written during the current call; a count of 0 makes zip and zipFiles return false.
     */
    private int fileCount = 0;

    private void addFile(final ZipOutputStream zos, final File file) throws Exception {
        String filePath = file.getAbsolutePath();
        // For root /data/a, basePath is /data, so /data/a/b/c.txt becomes a/b/c.txt once the
        // leading separator is removed.
        filePath = filePath.substring(basePath.length());
        if (filePath.startsWith(SEPARATOR)) {
            filePath = filePath.substring(1);
        }
        ZipEntry entry = new ZipEntry(filePath);
        InputStream is = null;
        try {
            zos.putNextEntry(entry);
            is = new FileInputStream(file);
            int len;
            while ((len = is.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
            ++fileCount;
            if (verbose) {
                Log.info("Zipper", "[zip] " + checkEntryName(entry));
            }
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * Skips hidden files and hidden directories with all their contents. An empty directory adds
     * no entry, because only files are written.
     */
    private void addEntry(final ZipOutputStream zos, final File file) throws Exception {
        if (!file.isHidden()) {
            if (file.isFile()) {
                addFile(zos, file);
            } else {
                // listFiles returns null for a directory it cannot read, and the resulting
                // exception ends the whole zip call with false.
                for (final File subFile : file.listFiles()) {
                    addEntry(zos, subFile);
                }
            }
        }
    }

    public boolean zip(final File file, final File zipFile) {
        if (file.exists()) {
            // A leftover archive that cannot be deleted stops the call before anything is written.
            if (zipFile.exists()) {
                if (!zipFile.delete()) {
                    return false;
                }
                if (verbose) {
                    Log.info("Zipper", new StringBuilder("[delete] ").
                            append(zipFile.getAbsolutePath()).toString());
                }
            }
        } else {
            return false;
        }
        fileCount = 0;
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            basePath = file.getAbsoluteFile().getParent();
            addEntry(zos, file);
            // A tree that exists but holds no visible files still leaves an empty archive on disk
            // while the call returns false.
            return fileCount > 0;
        } catch (Exception e) {
            Log.error("Zipper", e.toString());
        } finally {
            IoUtils.closeQuietly(zos);
        }
        return false;
    }

    public boolean zipFiles(final File[] files, final File zipFile) {
        if (files.length <= 0) {
            Log.info("Zipper", "[zipFiles] files is empty!");
            return false;
        }
        if (zipFile.exists()) {
            if (!zipFile.delete()) {
                return false;
            }
            if (verbose) {
                Log.info("Zipper", new StringBuilder("[delete] ").
                        append(zipFile.getAbsolutePath()).toString());
            }
        }
        fileCount = 0;
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            // Roots that do not exist are skipped. Two roots with the same name can produce the
            // same entry name, and ZipOutputStream then throws for the duplicate, so the call
            // returns false.
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.exists()) {
                    basePath = file.getAbsoluteFile().getParent();
                    addEntry(zos, file);
                }
            }
            return fileCount > 0;
        } catch (Exception e) {
            Log.error("Zipper", e.toString());
        } finally {
            IoUtils.closeQuietly(zos);
        }
        return false;
    }

}
