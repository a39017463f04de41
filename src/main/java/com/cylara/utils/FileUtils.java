/*
 * Copies one file's bytes into another through a 64 KiB buffer and returns false, after logging,
 * on any failure. Both streams are closed through IoUtils.closeQuietly, which also takes the null
 * left when opening a stream fails.
 */
package com.cylara.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils
{
    private FileUtils()
    {
    }

    // Copies a file; a directory as target receives it under its own name.
    public static boolean copy(File src, File dst)
    {
        if (dst.isDirectory())
            dst = new File(dst, src.getName());
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[64 * 1024];
            int len;
            // With a non-empty buffer, read never returns 0, so > 0 stops exactly at the end of
            // the stream (-1).
            while ((len = in.read(buffer)) > 0)
                out.write(buffer, 0, len);
            return true;
        } catch (Exception e)
        {
            Log.error("FileUtils", "copy " + src + " -> " + dst + " failed: " + e);
            return false;
        } finally
        {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }
}
