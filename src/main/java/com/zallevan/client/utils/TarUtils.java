/*
 * Packs files and directory trees into a tar file, and unpacks one into a directory, with Commons
 * Compress streams. compress opens one archive stream and walks each given file through
 * addToArchive, which names each entry after its parent directories under a leading ".". extract
 * writes each file entry under the output directory once its resolved path is shown to stay
 * inside, and creates parent folders as needed. rethrow passes checked exceptions on unchanged, so
 * callers can get an IOException that no throws clause declares.
 */
package com.zallevan.client.utils;

import com.cylara.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public class TarUtils {

    public static void compress(String outPath, File... files) {
        try (TarArchiveOutputStream outputStream = createOutputStream(outPath)) {
            for (File file : files) {
                // Each top-level input starts at ".", so a directory "logs" holding "a.txt"
                // becomes the entry "./logs/a.txt".
                addToArchive(outputStream, file, ".");
            }
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    public static void extract(String path, File out) {
        try (TarArchiveInputStream inputStream = new TarArchiveInputStream(new FileInputStream(path))) {
            String outPath = out.getCanonicalPath();
            // The trailing separator makes the prefix check exact: without it, an output dir
            // "/data/out" would also accept "/data/outside/x".
            String outPrefix = outPath.endsWith(File.separator) ? outPath : outPath + File.separator;
            TarArchiveEntry tarEntry;
            while ((tarEntry = inputStream.getNextTarEntry()) != null) {
                // Directory entries are skipped; folders are created from the file paths instead,
                // so empty directories are not recreated.
                if (tarEntry.isDirectory()) {
                    continue;
                }
                File curfile = new File(out, tarEntry.getName());
                // The canonical path resolves ".." and symbolic links, so an entry such as "../x"
                // is rejected before any file is written.
                if (!curfile.getCanonicalPath().startsWith(outPrefix)) {
                    throw new IOException("Entry is outside of the target dir: " + tarEntry.getName());
                }
                File parent = curfile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                try (FileOutputStream outputStream = new FileOutputStream(curfile)) {
                    // Reading from the tar stream stops at the end of the current entry, so only
                    // this entry's bytes are copied.
                    IOUtils.copy(inputStream, outputStream);
                }
            }

        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static void addToArchive(TarArchiveOutputStream output, File file, String dir) {
        try {
            String entryName = dir + File.separator + file.getName();
            if (file.isFile()) {
                TarArchiveEntry entry = new TarArchiveEntry(file, entryName);
                output.putArchiveEntry(entry);
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    IOUtils.copy(fileInputStream, output);
                }
                output.closeArchiveEntry();

            } else if (file.isDirectory()) {
                // Directories get no entry of their own, so empty ones vanish from the archive; a
                // null listing, as for an unreadable directory, is skipped without error.
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        addToArchive(output, child, entryName);
                    }
                }
            } else {
                // Reached for anything that is neither a file nor a directory, including a path
                // that does not exist; it is logged and skipped.
                Log.info("Tar", file.getName() + " is not supported");
            }
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static TarArchiveOutputStream createOutputStream(String outPath) {
        try {
            TarArchiveOutputStream outputStream = new TarArchiveOutputStream(new FileOutputStream(outPath));
            // STAR number mode, GNU long names and PAX headers let entries go past the size limit
            // and the 100-character name limit of classic tar headers.
            outputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
            outputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
            outputStream.setAddPaxHeadersForNonAsciiNames(true);
            return outputStream;
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write "throw rethrow(e)" to satisfy the
        // compiler.
        throw (T) thrown;
    }
}
