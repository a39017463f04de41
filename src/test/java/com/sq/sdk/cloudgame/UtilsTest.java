/*
 * Builds a temporary tree holding a file and a folder, where the folder has an empty subfolder and
 * a file. It zips both top-level paths with Utils.zipFiles and reads every entry back as a
 * "name=content" string.
 */
package com.sq.sdk.cloudgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Crash reports go up as one zip built by Utils.zipFiles.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void reportsAreZippedAtTheRootWithFoldersKept() throws Exception {
        File root = Files.createTempDirectory("crash").toFile();
        File a = new File(root, "a.txt");
        Files.write(a.toPath(), "A".getBytes());
        File reports = new File(root, "reports");
        new File(reports, "empty").mkdirs();
        Files.write(new File(reports, "r1.txt").toPath(), "R".getBytes());
        String zip = new File(root, "out.zip").getPath();

        // Each given path goes in at the zip root under its own name, so entries for the folder
        // keep the "reports/" prefix while the temporary root's name never appears.
        assertTrue(Utils.zipFiles(Arrays.asList(a.getPath(), reports.getPath()), zip));
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                names.add(e.getName() + "=" + new String(z.getInputStream(e).readAllBytes()));
            }
        }
        // Sorting removes any dependence on the order in which entries were written.
        Collections.sort(names);
        // "reports/empty/=" shows that an empty folder is kept as a directory entry with no
        // content.
        assertEquals(Arrays.asList("a.txt=A", "reports/empty/=", "reports/r1.txt=R"), names);
        // With a null output path, zipFiles returns false instead of writing anything.
        assertFalse(Utils.zipFiles(Arrays.asList(a.getPath()), null));
    }
}
