/*
 * Streams bytes from an InputStream into a file that it creates first, and closes any set of
 * Closeables quietly. Once the file exists, writeFileFromStream closes the input stream whether or
 * not the copy succeeds, so the caller hands over ownership of it.
 */
package com.sq.sdkhotfix.download.util;

import android.util.Log;

import com.sq.base.pub.BaseUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileIOUtils {

    /**
     * 将输入流写入文件
     *
     * @param filePath The path of file.
     * @param is       The input stream.
     * @param append   True to append, false otherwise.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean writeFileFromStream(final File filePath, InputStream is, boolean append, WriteListener writeListener) {
        // A null stream, or a file that cannot be created, returns false before any output is
        // opened.
        if (is == null || !BaseUtils.createOrExistsFile(filePath)) {
            Log.e("FileIOUtils", "create file <" + filePath + "> failed.");
            return false;
        }
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(filePath, append), 1024 * 512);
            byte data[] = new byte[1024 * 512];
            int len;
            // Writing only len bytes, not the whole 512 KiB array, keeps a short final read from
            // adding stale bytes.
            while ((len = is.read(data)) != -1) {
                os.write(data, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Input and output are closed in separate try blocks, so a failed input close still
            // closes the output.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Close the IO.
     *
     * @param closeables closeables
     */
    public static void closeIO(Closeable... closeables) {
        // Nulls are skipped, and each close failure is swallowed so the remaining closeables are
        // still closed.
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    public interface WriteListener {
    }

}
