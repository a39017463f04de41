/*
 * Checks ZipUtil.zip on a folder and ZipUtil.zipFiles on a list of files, reading each archive
 * back with entries() as sorted "name=content" strings so that the order of entries in the zip
 * does not matter. Every step writes to the same out.zip, which starts as a plain file holding
 * "stale", so each call must replace whatever is there. The steps also cover false results for
 * empty or missing input, relative paths, and an unreadable file.
 */
package com.cylara.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The log uploads (CloudAppClient.uploadClientLogs, LogcatHelper.zipLogs) send what ZipUtil packs.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {

    /**
     * Contents are decoded with the platform charset, which works for the one-letter ASCII files
     * used here.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                names.add(e.getName() + "=" + new String(z.getInputStream(e).readAllBytes()));
            }
        }
        Collections.sort(names);
        return names;
    }

    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Creates "sub" when the name is "sub/b.log".
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void logFolderIsPackedUnderItsNameWithoutHiddenFilesAndNothingIsNoZip() throws Exception {
        File root = Files.createTempDirectory("zip").toFile();
        File logs = new File(root, "logs");
        write(logs, "a.log", "A");
        write(logs, "sub/b.log", "B");
        write(logs, ".lock", "L");
        File zip = write(root, "out.zip", "stale");

        // ".lock" is left out and every entry is prefixed with the folder name, "logs/".
        assertTrue(new ZipUtil().zip(logs, zip));
        assertEquals(List.of("logs/a.log=A", "logs/sub/b.log=B"), entries(zip));

        File c = write(root, "c.log", "C");
        // Entries take only the file's name, so "sub/b.log" becomes "b.log". The missing file is
        // skipped, yet the call still returns true.
        assertTrue(new ZipUtil().zipFiles(new File[]{c, new File(logs, "sub/b.log"), new File(root, "missing")}, zip));
        assertEquals(List.of("b.log=B", "c.log=C"), entries(zip));

        File empty = new File(root, "empty");
        empty.mkdir();
        // An empty folder, a missing folder and an empty file array all give false.
        assertFalse(new ZipUtil().zip(empty, zip));
        assertFalse(new ZipUtil().zip(new File(root, "missing"), zip));
        assertFalse(new ZipUtil().zipFiles(new File[0], zip));

        // A folder given by a relative path keeps the same entry names.
        File relative = new File(new File("").getAbsoluteFile().toPath().relativize(logs.toPath()).toString());
        assertTrue(new ZipUtil().zip(relative, zip));
        assertEquals(List.of("logs/a.log=A", "logs/sub/b.log=B"), entries(zip));

        // A log that can't be read fails the zip instead of leaving an empty entry.
        Files.createSymbolicLink(new File(logs, "mem.log").toPath(), new File("/proc/self/mem").toPath());
        assertFalse(new ZipUtil().zip(logs, zip));
    }
}
