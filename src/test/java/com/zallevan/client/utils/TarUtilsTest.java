/*
 * Round-trips a folder and a single file through TarUtils.compress and extract in a temp
 * directory. It then writes an archive whose only entry is named ../escaped and checks that
 * extract refuses it with a plain IOException and writes nothing next to the target folder.
 */
package com.zallevan.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A restored backup (Utils.restoreFiles) is unpacked and packed again by TarUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class TarUtilsTest {

    /**
     * Reads the whole file as text in the platform's default charset.
     */
    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void backupComesBackWholeAndCannotWriteOutsideItsFolder() throws Exception {
        File root = Files.createTempDirectory("tar").toFile();
        File data = new File(root, "data");
        new File(data, "saves").mkdirs();
        Files.write(new File(data, "saves/slot1").toPath(), "S1".getBytes());
        Files.write(new File(root, "prefs.xml").toPath(), "P".getBytes());
        String tar = new File(root, "backup.tar").getPath();

        // The folder is stored under its own name, so slot1 comes back as data/saves/slot1, while
        // prefs.xml lands at the top of the output folder.
        TarUtils.compress(tar, data, new File(root, "prefs.xml"));
        File out = new File(root, "restored");
        TarUtils.extract(tar, out);
        assertEquals("S1", read(new File(out, "data/saves/slot1")));
        assertEquals("P", read(new File(out, "prefs.xml")));

        // Overwrites backup.tar with one single-byte entry whose path climbs above the output
        // folder.
        try (TarArchiveOutputStream evil = new TarArchiveOutputStream(new FileOutputStream(tar))) {
            TarArchiveEntry e = new TarArchiveEntry("../escaped");
            e.setSize(1);
            evil.putArchiveEntry(e);
            evil.write('x');
            evil.closeArchiveEntry();
        }
        try {
            TarUtils.extract(tar, out);
            fail("an entry outside the folder must be refused");
        } catch (Exception expected) {
            assertEquals(IOException.class, expected.getClass());
        }
        assertFalse(new File(root, "escaped").exists());
    }
}
