/*
 * Writes an incoming file, described by a JSON control object and delivered as a series of frames,
 * into a directory, and reports its progress to an optional callback. The constructor takes the
 * id, name and length from the control object, refuses names that resolve outside the storage
 * directory, opens the output file and calls onOpen. Each data frame given to write is appended
 * and counted toward throttled progress reports, and a frame without data closes the file and
 * calls onComplete. A failure calls onError and closes the stream, after which further frames are
 * ignored.
 */
package com.cylara.acsdk.transport;

import android.os.SystemClock;
import android.text.TextUtils;

import com.zallevan.client.player.ExceptionLogUtils;
import com.cylara.utils.IoUtils;
import com.cylara.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class FileReceiver {
    private final long fileLength;
    public final File file;
    private final FileTransfer.Callback listener;
    public final String fileUid;
    public final String fileName;
    private long receivedBytes;
    /**
     * Null once the file is closed or a write has failed; write does nothing while it is null.
     */
    private OutputStream output;
    /**
     * Uptime in ms after which the next progress report is due.
     */
    private long nextReport;

    /**
     * Errors reading the control object are raised before the try, so they propagate without
     * reaching onError; SneakyThrows lets these checked exceptions pass undeclared.
     */
    @SneakyThrows
    public FileReceiver(String storageDir, JSONObject control, FileTransfer.Callback listener) {
        fileUid = uid(control);
        fileName = name(control);
        file = new File(storageDir, fileName);
        fileLength = fileLength(control);
        this.listener = listener;
        try {
            // Rejects names such as ../x that would land outside storageDir.
            if (!isInside(new File(storageDir, ""), file)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            this.output = new FileOutputStream(file);
            Log.info("FileReceiver", "[" + fileUid + "]open:" + file.getPath());
            if (listener != null) {
                listener.onOpen(fileUid, file.getPath());
            }
            nextReport = nextReportTime();
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(fileUid, e);
            }
            // The listener has already been told; the exception still propagates so no receiver is
            // created.
            throw e;
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. Appending the separator keeps
     * a sibling such as /data/inbox2 from matching the base /data/inbox.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return target.getCanonicalPath().startsWith(prefix);
    }

    @SneakyThrows
    public static String uid(JSONObject control) {
        return control.getString("fileUid");
    }

    @SneakyThrows
    public static String name(JSONObject control) {
        return control.getString("fileName");
    }

    @SneakyThrows
    private static long fileLength(JSONObject control) {
        return control.getLong("fileLength");
    }

    private static long nextReportTime() {
        return SystemClock.uptimeMillis() + 1200;
    }

    private void reportProgress() {
        // The last chunk always reports, even inside the 1.2 s interval. The percentage is
        // computed in long before the int cast, e.g. 512 of 2048 bytes gives 25.
        if (receivedBytes >= fileLength || SystemClock.uptimeMillis() > nextReport) {
            if (listener != null) {
                listener.onProgress(fileUid, (int) (receivedBytes * 100 / fileLength));
            } else {
                Log.debug("FileReceiver", "[" + fileUid + "]下载文件:" + fileName + ", " + (receivedBytes * 100 / fileLength) + "%");
            }
            nextReport = nextReportTime();
        }
    }

    public void write(com.cylara.acsdk.core.Frame frame) {
        if (output != null) {
            try {
                // A frame without data marks the end of the file.
                if (frame.data == null || frame.length == 0) {
                    Log.info("FileReceiver", "[" + fileUid + "]close:" + file.getPath());
                    output.close();
                    output = null;
                    if (!TextUtils.isEmpty(frame.extra)) {
                        JSONObject json = new JSONObject(frame.extra);
                    }
                    if (listener != null) {
                        listener.onComplete(fileUid, file.getPath());
                    }
                } else {
                    output.write(frame.data, frame.offset, frame.length);
                    receivedBytes += frame.length;
                    reportProgress();
                }
            } catch (Exception e) {
                ExceptionLogUtils.logException(e, "FileReceiver");
                if (listener != null) {
                    listener.onError(fileUid, e);
                }
                IoUtils.closeQuietly(output);
                output = null;
            }
        }
    }
}
