/*
 * Static helpers shared by the SDK, split into log, file and sdk sections. Each log call formats
 * its arguments with join and hands one string to the HotFixLog holder at a fixed priority. The
 * file helpers build on createOrExistsFile and stream through fixed-size buffers. Class-loader
 * helpers mark dex files read-only and rewire a loader's parent by reflection. The sdk section
 * reads the build-time state config from Constants and wraps the system DownloadManager.
 */
package com.sq.base.pub;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.sq.sdk.cloudgame.Constants;
import com.sq.sdkhotfix.download.DownloadExecutor;
import com.sq.sdkhotfix.log.HotFixLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 公共工具：后台执行、热修复日志（受 HotFixLog 开关控制）、文件、类加载器与系统下载。
 * BaseUtils、SdkUtils、SdkUtil 是它的别名。
 */
public class PubUtils {

    /**
     * 在后台线程池执行
     */
    public static void post(Runnable runnable) {
        // Runs the task through DownloadExecutor rather than a new thread; the caller gets no
        // handle to wait on or cancel it.
        DownloadExecutor.execute(runnable);
    }

    // ---------------------------------------------------------------- log

    /**
     * 各参数以空格连接输出，数组按元素输出
     */
    public static String join(Object... msgs) {
        // A null varargs array yields "" and null elements print as "null". For example, join("a",
        // new Object[]{1, 2}, null) gives "a [1, 2] null".
        StringBuilder sb = new StringBuilder();
        if (msgs != null) {
            for (Object msg : msgs) {
                // The check uses the built length, not the index, so an empty first element adds
                // no separator before the next one.
                if (sb.length() > 0) sb.append(' ');
                // Only Object[] is expanded; primitive arrays such as int[] fall to String.valueOf
                // and print as a type-and-hash string.
                sb.append(msg instanceof Object[] ? Arrays.toString((Object[]) msg) : String.valueOf(msg));
            }
        }
        return sb.toString();
    }

    /**
     * Plain alias for the debug level.
     */
    public static void log(Object... msgs) {
        logDebug(msgs);
    }

    public static void logVerbose(Object... msgs) {
        HotFixLog.Holder.instance.println(Log.VERBOSE, join(msgs));
    }

    public static void logDebug(Object... msgs) {
        HotFixLog.Holder.instance.println(Log.DEBUG, join(msgs));
    }

    public static void logInfo(Object... msgs) {
        HotFixLog.Holder.instance.println(Log.INFO, join(msgs));
    }

    public static void logWarn(Object... msgs) {
        HotFixLog.Holder.instance.println(Log.WARN, join(msgs));
    }

    public static void warn(Object... msgs) {
        logWarn(msgs);
    }

    public static void logError(Object... msgs) {
        HotFixLog.Holder.instance.println(Log.ERROR, join(msgs));
    }

    public static void error(String tag, String msg, Throwable throwable) {
        // Tag, message and stack trace go out as one error entry; getStackTraceString gives "" for
        // a null throwable.
        HotFixLog.Holder.instance.println(Log.ERROR, tag + " " + msg + '\n' + Log.getStackTraceString(throwable));
    }

    // ---------------------------------------------------------------- file

    public static File getFileByPath(String filePath) {
        // Null or empty paths give null, so callers must check the result before use.
        return TextUtils.isEmpty(filePath) ? null : new File(filePath);
    }

    /**
     * 文件已存在或创建成功（含父目录）时返回 true
     */
    public static boolean createOrExistsFile(File file) {
        // An existing directory at the path counts as failure, not success.
        if (file == null) return false;
        if (file.exists()) return file.isFile();
        File parent = file.getParentFile();
        // Parent directories are created first because createNewFile does not create them; a
        // failed mkdirs stops here with false.
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Bytes are collected before decoding so a multi-byte UTF-8 character split across two 8 KB
     * reads still decodes correctly. Errors, including a missing file, go to the caller.
     */
    public static String readFileToString(String filePath) throws IOException {
        try (InputStream in = new FileInputStream(filePath)) {
            byte[] buffer = new byte[8192];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * 复制文件（覆盖目标），成功返回 true
     */
    public static boolean copyFile(String srcPath, String destPath) {
        File dest = new File(destPath);
        // Creating the destination first also creates its parent folders. FileOutputStream then
        // truncates it, so an existing target is overwritten.
        if (!createOrExistsFile(dest)) return false;
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            logError("copyFile error " + srcPath + " -> " + destPath + " " + e.getMessage());
            return false;
        }
    }

    public static boolean deleteDir(File dir) {
        // A missing path counts as already deleted. A plain file also works: listFiles gives null
        // for it, so only the final delete runs.
        if (dir == null || !dir.exists()) return true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Stops at the first entry that cannot be removed, leaves the rest in place and
                // returns false.
                if (!(file.isDirectory() ? deleteDir(file) : file.delete())) return false;
            }
        }
        return dir.delete();
    }

    /**
     * Android 14 起只加载只读的 dex 文件，加载前设为只读
     */
    public static void prepareDexFile(String dexPath) {
        File dexFile = new File(dexPath);
        // Only an existing, still-writable file is changed; the setReadOnly result is logged, not
        // acted on.
        if (dexFile.exists() && dexFile.canWrite()) {
            logDebug("prepareDexFile setReadOnly " + dexFile.setReadOnly());
        }
    }

    /**
     * 通过反射替换 child 的父类加载器
     */
    public static void setParentClassLoader(ClassLoader child, ClassLoader parent) throws Exception {
        // Sets the private parent field of java.lang.ClassLoader on child, so its delegation goes
        // to the new parent. A NoSuchFieldException reaches the caller if the runtime has no such
        // field.
        Field parentField = ClassLoader.class.getDeclaredField("parent");
        parentField.setAccessible(true);
        parentField.set(child, parent);
    }

    /**
     * 当前进程使用的 ABI（64 位进程取首个 64 位 ABI）
     */
    public static String getAbi(Context context) {
        // On API 23 and above, a 64-bit process takes the 64-bit list; otherwise the 32-bit list
        // is used.
        String[] abis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.os.Process.is64Bit()
                ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        if (abis != null && abis.length > 0) return abis[0];
        // An empty chosen list falls back to the first overall ABI, and to armeabi-v7a only when
        // the device reports none.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "armeabi-v7a";
    }

    // ---------------------------------------------------------------- sdk

    /**
     * 状态配置 allInOneBusinessInfo 中 type（game、phone）的业务信息，按环境下标（0 local、1 pro、2 pro_cluster）
     * 给出 {projectId, memberId}，未配置的环境为 null
     */
    public static String[][] getAllInOneBusinessInfo(String type) {
        // There are always three slots, one per environment index, so callers can read indexes 0
        // to 2 without a bounds check.
        String[][] result = new String[3][];
        // getStateConfig never returns null. A missing allInOneBusinessInfo or type leaves every
        // slot null.
        JSONObject info = Constants.getStateConfig().optJSONObject("allInOneBusinessInfo");
        JSONArray envs = info == null ? null : info.optJSONArray(type);
        // The loop stops at the shorter of 3 and the array length. For example, [["p1","m1"], []]
        // gives {{"p1","m1"}, null, null}.
        for (int i = 0; envs != null && i < result.length && i < envs.length(); i++) {
            JSONArray pair = envs.optJSONArray(i);
            if (pair != null && pair.length() > 0) {
                result[i] = new String[pair.length()];
                for (int j = 0; j < pair.length(); j++) {
                    // Non-array entries leave their slot null. Inside a pair, optString turns
                    // numbers into text.
                    result[i][j] = pair.optString(j);
                }
            }
        }
        return result;
    }

    /**
     * 交给系统下载管理器下载到公共下载目录，返回下载 id，失败返回 -1
     */
    public static long startSystemDownload(Context context, String url, String fileName, String title, String description) {
        try {
            // Any exception, including a null manager or a malformed URL, is caught below and
            // becomes -1.
            android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
            request.setTitle(title);
            request.setDescription(description);
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Without a file name, the URL's last path segment is used, so a URL ending in
            // /x/app.apk saves as app.apk.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    TextUtils.isEmpty(fileName) ? Uri.parse(url).getLastPathSegment() : fileName);
            // The returned value is the DownloadManager id needed to query or remove the download
            // later.
            return downloadManager.enqueue(request);
        } catch (Exception e) {
            logError("startSystemDownload error " + url + " " + e.getMessage());
            return -1;
        }
    }
}
