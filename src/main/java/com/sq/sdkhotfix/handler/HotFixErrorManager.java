/*
 * Process-wide singleton that installs itself as the default uncaught exception handler and stores
 * per-patch error flags. init must run first: before it, the getters return false, "" or 0,
 * setHotFixError returns false, clearHotFixError does nothing, and listCrashReportFiles is empty.
 * On a crash it writes a report, checks the patches in HotFixHandler's fixInfoManager against the
 * stack trace, notifies listeners, and then passes the exception on to the handler that was
 * installed before.
 */
package com.sq.sdkhotfix.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sq.base.pub.PubUtils;
import com.sq.sdkhotfix.bean.FixInfo;
import com.sq.sdkhotfix.listener.CrashHandlerListener;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 热修复错误标志与崩溃监听。
 * <p>
 * 出错的补丁版本记在 SharedPreferences（key_isHotFixError、key_hotFixErrorVersion[Code]、
 * key_hotFixFailBaseApkPath），同一版本不再加载、不再下载。未捕获的崩溃写成崩溃报告，
 * 崩溃栈落在生效补丁的包名内时标记该补丁出错（配置要求时清除补丁），再通知崩溃监听。
 */
public class HotFixErrorManager implements Thread.UncaughtExceptionHandler {
    public static final String SP_NAME = "sq_hotfix_error";
    public static final String CRASH_DIR = "sq_hotfix_crash";
    // Numbers the reports of this process, so that listCrashReportFiles' name order is the order
    // they were written in, even within one millisecond.
    private static final java.util.concurrent.atomic.AtomicInteger REPORT_SEQ = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Double-checked locking; volatile keeps other threads from seeing a partly built instance.
     */
    public static volatile HotFixErrorManager instance;

    /**
     * Null until init, so it doubles as the initialized flag.
     */
    public SharedPreferences preferences;
    public final List<CrashHandlerListener> crashHandlerListeners = new CopyOnWriteArrayList<>();
    public Context context;
    /**
     * The handler that was in place before init. It is called last, so the platform's usual crash
     * handling still happens.
     */
    public Thread.UncaughtExceptionHandler defaultHandler;

    public static HotFixErrorManager getInstance() {
        if (instance == null) {
            synchronized (HotFixErrorManager.class) {
                if (instance == null) {
                    instance = new HotFixErrorManager();
                }
            }
        }
        return instance;
    }

    /**
     * 打开错误标志存储并接管未捕获异常（原处理器在处理后照常调用）
     */
    public synchronized void init(Context context) {
        // Later calls return early, so the handler is installed once and defaultHandler never ends
        // up pointing at this object.
        if (preferences != null) {
            return;
        }
        // The application context outlives any activity that is passed in.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        preferences = this.context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 以当前登记的配置取补丁版本名
     */
    public boolean setHotFixError(String key, boolean errorSign, String hotFixBaseApkPath, int hotFixVersionCode) {
        FixInfo fixInfo = HotFixHandler.getInstance().getFixInfo(key);
        // With no registered config for the key, the version name is stored as "".
        return setHotFixError(key, errorSign, hotFixBaseApkPath, hotFixVersionCode, fixInfo == null ? "" : fixInfo.getSdkFixVersion());
    }

    public boolean setHotFixError(String key, boolean errorSign, String hotFixBaseApkPath, int hotFixVersionCode, String hotFixVersion) {
        if (preferences == null) {
            PubUtils.logWarn("setHotFixError, HotFixErrorManager is not init");
            return false;
        }
        // commit writes synchronously and returns the result, so a flag set during a crash is on
        // disk before the previous handler runs.
        return preferences.edit()
                .putBoolean(key + "_isHotFixError", errorSign)
                .putString(key + "_hotFixErrorVersion", hotFixVersion)
                .putInt(key + "_hotFixErrorVersionCode", hotFixVersionCode)
                .putString(key + "_hotFixFailBaseApkPath", hotFixBaseApkPath)
                .commit();
    }

    public void clearHotFixError(String key) {
        if (preferences != null) {
            // apply writes in the background; the in-memory values are cleared at once.
            preferences.edit().remove(key + "_isHotFixError").remove(key + "_hotFixErrorVersion")
                    .remove(key + "_hotFixErrorVersionCode").remove(key + "_hotFixFailBaseApkPath").apply();
        }
    }

    public boolean isHotFixError(String key) {
        return preferences != null && preferences.getBoolean(key + "_isHotFixError", false);
    }

    public String getHotFixErrorVersion(String key) {
        return preferences == null ? "" : preferences.getString(key + "_hotFixErrorVersion", "");
    }

    public int getHotFixErrorVersionCode(String key) {
        return preferences == null ? 0 : preferences.getInt(key + "_hotFixErrorVersionCode", 0);
    }

    /**
     * 崩溃报告文件的绝对路径，按时间先后
     */
    public String[] listCrashReportFiles() {
        // Before init there is no files directory to read, so an empty array is returned.
        if (context == null) {
            return new String[0];
        }
        File[] files = new File(context.getFilesDir(), CRASH_DIR).listFiles();
        // listFiles gives null when the directory does not exist or cannot be listed.
        if (files == null) {
            return new String[0];
        }
        // Files sort by path name. The names are crash_<millis>_<5-digit sequence>, so names of
        // equal length sort by time and then by sequence.
        java.util.Arrays.sort(files);
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        return paths;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Report writing, patch marking and each listener catch their own failures, so the
        // previous handler is still reached.
        String stackTrace = Log.getStackTraceString(throwable);
        String reportPath = writeCrashReport(thread, stackTrace);
        try {
            markPatchError(stackTrace);
        } catch (Throwable t) {
            PubUtils.logError("markPatchError error " + t);
        }
        for (CrashHandlerListener listener : crashHandlerListeners) {
            try {
                // reportPath is null when the report could not be written.
                listener.onCrash(thread, throwable, reportPath);
            } catch (Throwable t) {
                PubUtils.logError("crashHandlerListener error " + t);
            }
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    private String writeCrashReport(Thread thread, String stackTrace) {
        try {
            File dir = new File(context.getFilesDir(), CRASH_DIR);
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            // For example, the third report written at millisecond M is named crash_M_00003.log.
            File report = new File(dir, String.format(java.util.Locale.US, "crash_%d_%05d.log",
                    System.currentTimeMillis(), REPORT_SEQ.incrementAndGet()));
            try (FileWriter writer = new FileWriter(report)) {
                writer.write("thread: " + thread.getName() + "\n" + stackTrace);
            }
            return report.getAbsolutePath();
        } catch (Exception e) {
            PubUtils.logError("writeCrashReport error " + e.getMessage());
            return null;
        }
    }

    /**
     * 生效的补丁（热修复版本号大于 0）里，包名列表为空或崩溃栈含其包名的，记为出错
     */
    private void markPatchError(String stackTrace) {
        HotFixHandler handler = HotFixHandler.getInstance();
        if (handler.fixInfoManager == null) {
            return;
        }
        List<Map.Entry<String, FixInfo>> entries;
        // The snapshot is taken under the manager's lock, so the loop below and cleanUpdate run
        // without holding it.
        synchronized (handler.fixInfoManager.lock) {
            entries = new ArrayList<>(handler.fixInfoManager.fixInfoMap.entrySet());
        }
        for (Map.Entry<String, FixInfo> entry : entries) {
            FixInfo fixInfo = entry.getValue();
            // Only patches with a version code above 0 are treated as applied.
            if (fixInfo == null || fixInfo.getSdkFixVersionCode() <= 0 || !inPackages(stackTrace, fixInfo.getSdkPackageList())) {
                continue;
            }
            // Records the installed APK's path together with the patch's version code and name.
            setHotFixError(entry.getKey(), true, context.getApplicationInfo().sourceDir,
                    fixInfo.getSdkFixVersionCode(), fixInfo.getSdkFixVersion());
            // Cleanup happens per patch and only when that patch's config asks for it.
            if (fixInfo.isHotFixErrorClean()) {
                handler.cleanUpdate(entry.getKey());
            }
        }
    }

    private static boolean inPackages(String stackTrace, String[] packages) {
        if (packages == null || packages.length == 0) {
            // A missing or empty package list matches every stack trace, so such a patch is
            // flagged on any crash.
            return true;
        }
        for (String pkg : packages) {
            // This is a plain substring test: package com.a.b matches a frame in com.a.b.Foo, and
            // also one in com.a.bc.
            if (pkg != null && !pkg.isEmpty() && stackTrace.contains(pkg)) {
                return true;
            }
        }
        return false;
    }
}
