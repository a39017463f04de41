/*
 * Manages the SDK's rotating client log files under a "log" subdirectory. init and startLogcat
 * both begin the same way. First they delete matching log files directly in the given directory,
 * then create the subdirectory and prune it to the nine newest files, then pick a new timestamped
 * file name. init points the BSLog file sink at that file, while startLogcat starts logcat writing
 * to it. zipLogs packs the current log files of the default directory into a timestamped archive.
 */
package com.cylara.acsdk.helper;

import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.BSLog;
import com.cylara.utils.Log;
import com.cylara.utils.LogSinks;
import com.cylara.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;


public final class LogcatHelper {
    /**
     * Stamps have one-second resolution, so two files created in the same second get the same
     * name.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM-dd_HH-mm-ss");

    private static File[] listLogFiles(File dir) {
        // Only names matching c_*_*.txt are listed, so zip archives in the same directory are
        // never counted or trimmed.
        File[] files = dir.listFiles((parent, name) -> isLogFile(parent, name));
        // Sorting and the index dump are skipped for zero or one file. listFiles returns null if
        // the directory cannot be read.
        if (files != null && files.length > 1) {
            Arrays.sort(files, LogcatHelper::compareNewestFirst);
            for (int i = 0; i < files.length; ++i) {
                File file = files[i];
                Log.info("LogcatHelper", "[" + i + "]" + file.getName() + ", " + file.lastModified() + ", " + file.length());
            }
        }
        return files;
    }

    private static int compareNewestFirst(File lhs, File rhs) {
        // The arguments are swapped so that newer modification times sort first.
        return Long.compare(rhs.lastModified(), lhs.lastModified());
    }

    private static String newLogFileName(File dir) {
        return String.format("%s/c_%s.txt", dir.getAbsolutePath(), TIME_FORMAT.format(new Date()));
    }

    private static File ensureLogDir(File dir) {
        File logDir;
        if (dir == null) {
            // A null dir falls back to the configured SDK log directory, and the subdirectory is
            // created if it is missing.
            logDir = new File(AcsConfig.getLogDir(), "log");
        } else {
            logDir = new File(dir, "log");
        }
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        return logDir;
    }

    private static boolean isLogFile(File dir, String name) {
        return name.matches("c_.*_.*.txt");
    }

    public static void init(File dir) {
        // Runs on dir itself before the log subdirectory is resolved, so files matching the
        // pattern in the parent are deleted outright.
        clearLogFiles(dir);
        dir = ensureLogDir(dir);
        trimOldLogs(dir);
        // The device id defaults to an empty string when it is not stored in preferences.
        BSLog.setup(new LogSinks.FileLogSink(AcsSdk.getPreferences().getString("deviceId", ""), newLogFileName(dir)));
    }

    private static void trimOldLogs(File dir) {
        File[] files = listLogFiles(dir);
        // Keeps indices 0 to 8, the nine newest files. With 12 files, indices 11, 10 and 9 are
        // deleted. Trimming happens before the new file is named, so ten files can exist
        // afterwards.
        if (files != null && files.length > 9) {
            for (int i = files.length - 1; i >= 9; --i) {
                File file = files[i];
                Log.info("LogcatHelper", new StringBuilder("delete: ").append(file.getName()).append(", ").append(file.length()).toString());
                file.delete();
            }
        }
    }

    private static void clearLogFiles(File dir) {
        File[] files = dir.listFiles((parent, name) -> isLogFileToClear(parent, name));
        if (files != null && files.length > 0) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static boolean isLogFileToClear(File dir, String name) {
        return name.matches("c_.*_.*.txt");
    }

    public static void startLogcat(File dir, boolean clear) {
        try {
            clearLogFiles(dir);
            dir = ensureLogDir(dir);
            trimOldLogs(dir);
            if (clear) {
                // The && chain needs a shell, so this branch runs through sh -c. The other branch
                // runs the command directly, splitting it on whitespace.
                String cmd = "logcat -c && logcat -f " + newLogFileName(dir);
                Log.info("LogcatHelper", cmd);
                // The process is not waited for, so logcat keeps writing to the file on its own.
                Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
            } else {
                String cmd = "logcat -f " + newLogFileName(dir);
                Log.info("LogcatHelper", cmd);
                Runtime.getRuntime().exec(cmd);
            }
        } catch (IOException ex) {
            Log.error("LogcatHelper", ex.toString());
            ex.printStackTrace();
        }
    }

    public static File zipLogs() {
        File dir = ensureLogDir(null);
        File[] files = listLogFiles(dir);
        // Returns null when there are no log files or when zipping reports failure.
        if (files != null && files.length > 0) {
            File zip = new File(dir, TIME_FORMAT.format(new Date()) + ".zip");
            if (new ZipUtil().zipFiles(files, zip)) {
                return zip;
            }
        }
        return null;
    }
}
