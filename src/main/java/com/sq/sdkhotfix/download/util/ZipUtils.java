/*
 * Extracts a zip archive entry by entry into a directory. Any entry whose resolved path escapes
 * that directory is refused, and the method fails with IOException at the first entry it cannot
 * write.
 */
package com.sq.sdkhotfix.download.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压补丁包
 */
public final class ZipUtils {

    /**
     * 把 zipPath 解压到 destDir，已有的同名文件被覆盖；条目不得指向 destDir 之外
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        File dir = new File(destDir);
        if (!FileUtils.makeDirs(dir)) {
            throw new IOException("unzip mkdirs fail " + destDir);
        }
        // The trailing separator stops a sibling such as dest2 from passing the prefix check for
        // dest.
        String dirPath = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Canonical paths resolve ".." and symbolic links, so an entry named ../x is
                // rejected.
                if (!out.getCanonicalPath().startsWith(dirPath)) {
                    throw new IOException("unzip entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!FileUtils.makeDirs(out)) throw new IOException("unzip mkdirs fail " + out);
                } else {
                    // An existing file is deleted before writing, which is how same-named files
                    // get replaced.
                    if (out.exists() && !out.delete()) throw new IOException("unzip delete fail " + out);
                    // The wrapper keeps writeFileFromStream from closing the shared zip stream.
                    if (!FileIOUtils.writeFileFromStream(out, new NoCloseInputStream(zis), false, null)) {
                        throw new IOException("unzip write fail " + out);
                    }
                }
                // Moves the stream to the end of this entry before the next one is read.
                zis.closeEntry();
            }
        }
    }

    /**
     * writeFileFromStream closes its stream; the zip stream must stay open for the next entry.
     */
    private static final class NoCloseInputStream extends java.io.FilterInputStream {
        NoCloseInputStream(java.io.InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }
}
