package com.cylara.acsdk.perflog;

import android.content.Context;
import android.os.Bundle;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Lists the perf files a session produced in perf.txt of the log dir, one "time path size" line
 * each, under the session's user.
 */
public final class PerfLogger {
    private final File index;
    private final String userId;

    public PerfLogger(Context context, Bundle args) {
        index = new File(AcsConfig.getLogDir(), "perf.txt");
        userId = args.getString("userId", "");
    }

    public synchronized void addFile(File file) {
        try (FileWriter w = new FileWriter(index, true)) {
            w.write(System.currentTimeMillis() + " " + userId + " " + file.getPath() + " " + file.length() + "\n");
        } catch (IOException e) {
            Log.warn("PerfLogger", "addFile: " + e);
        }
    }
}
