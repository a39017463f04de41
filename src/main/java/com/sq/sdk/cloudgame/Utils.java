/*
 * Static helpers for an Android SDK: screen metrics and dp conversion, immersive window flags,
 * finding the foreground activity by reflection, building JSON result strings, zipping files and
 * folders, a persisted random device code, and log formatting. zipFiles opens one ZipOutputStream
 * and hands each path to addFileToZip, which recurses through folders. Both rethrow IOException
 * unchecked through sneakyThrow instead of declaring it. getScreenHeight reads from
 * getRealDisplayMetrics. The class holds no fields of its own; the device code lives in
 * SharedPreferences.
 */
package com.sq.sdk.cloudgame;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zallevan.client.utils.SpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;


public class Utils {



    /**
     * Returns -1 for a null context. Otherwise it returns the real display height from
     * getRealDisplayMetrics, which is the full screen size rather than the area left after system
     * decorations.
     */
    public static int getScreenHeight(Context context) {
        if (context == null)
            return -1;
        return getRealDisplayMetrics(context).heightPixels;
    }


    /**
     * 压缩文件(夹)
     *
     * @param file        要压缩的文件或文件夹
     * @param basePath    压缩文件包中的路径
     * @param comment     条目注释
     * @param zipOut      压缩包输出流
     */
    public static boolean addFileToZip(File file, String basePath, ZipOutputStream zipOut,
                                       String comment) {
        String fileName = file.getName();
        InputStream is = null;
        // The entry path joins basePath and the file name with File.separator, so basePath "logs"
        // and file "a.txt" give "logs/a.txt". An empty basePath gives just "a.txt", which is how
        // zipFiles puts top-level items at the archive root.
        String entryPath = new StringBuilder().append(basePath).append(TextUtils.isEmpty(basePath) ? "" : File.separator).append(fileName).toString();
        if (file.isDirectory()) { // 如果是文件夹递归 压缩
            File[] files = file.listFiles();
            // listFiles returns null when the folder can't be listed. Both null and an empty array
            // fall to the else branch and become a single empty-directory entry.
            if (files != null && files.length > 0) {
                for (File childFile : files) { // 递归压缩:生成的路径需要在原来基础上添加 名称小路径
                    // A false result from any child propagates upward, so the whole walk stops.
                    if (!addFileToZip(childFile, entryPath, zipOut, comment)) {
                        return false;
                    }
                }
            } else {
                // 生成空目录,并写入注释
                ZipEntry entry = new ZipEntry(entryPath + "/"); // 注意 不加“/”是文件，加了是目录
                entry.setComment(comment);
                try {
                    zipOut.putNextEntry(entry);
                    zipOut.closeEntry();
                } catch (IOException e) {
                    // sneakyThrow rethrows the checked IOException unchanged. The throw keyword
                    // only satisfies the compiler, since the call never returns normally.
                    throw sneakyThrow(e);
                }
            }
        } else { // 如果是文件，则写入ZipEntry
            try {
                is = new BufferedInputStream(new FileInputStream(file));
                ZipEntry entry = new ZipEntry(entryPath);
                entry.setComment(comment);
                zipOut.putNextEntry(entry);
                // Copies in 8 KB chunks until read returns -1, writing only len bytes of each
                // chunk, so a 20000-byte file goes out as 8192, 8192 and 3616 bytes.
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf, 0, buf.length)) != -1) {
                    zipOut.write(buf, 0, len);
                }
                zipOut.closeEntry();
            } catch (IOException e) {
                throw sneakyThrow(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        throw sneakyThrow(e);
                    }
                }
            }
        }
        return true;
    }

    public static final DisplayMetrics getRealDisplayMetrics(Context ctx) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        try {
            // Display.getRealMetrics is invoked through reflection. On any failure the exception
            // is printed and the DisplayMetrics object is returned without being filled by that
            // call.
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dm;
    }

    public static int dip2px(Context context, int dpValue) {
        // Multiplying by density and adding 0.5 before the int cast rounds to nearest for positive
        // values: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static void setImmersiveWindow(Window window) {
        if (window == null) return;
        try {
            // Fullscreen is set on the window first, then the decor view gets flags that hide both
            // bars in sticky immersive mode, where a swipe shows the bars only for a moment.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = window.getDecorView();
            if (null == decorView)
                return;
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    // Hide navigation bar.
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Hide status bar.
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            // Clearing FLAG_NOT_FOCUSABLE lets the window take focus. Any exception along the way
            // is printed, and the remaining steps are skipped.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Finds the first non-paused activity through the hidden ActivityThread records.
    public static Activity getCurrentActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            // Records are checked in the map's iteration order, so with several unpaused
            // activities the first one found wins. Null comes back when all are paused or a listed
            // reflection exception occurs.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 包装结果
     */
    public static String buildResult(String action, int status,
                                     String message, Bundle data) {

        try {
            // A null action or message leaves that key out, since JSONObject.put with a null value
            // removes the key. For example, ("login", 0, "ok") gives an object with action
            // "login", status 0 and message "ok". A JSON error yields an empty string.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", action);
            jsonObject.put("status", status);
            jsonObject.put("message", message);
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * zipFiles
     */
    public static boolean zipFiles(Collection<String> resFileList, String zipFilePath) {

        // A null zipFilePath returns false before the list is read.
        if (zipFilePath != null) {
            ZipOutputStream zipOut = null;
            try {
                // FileOutputStream creates the target file or truncates an existing one.
                zipOut = new ZipOutputStream(new FileOutputStream(zipFilePath));
                for (String absFilePath : resFileList) {

                    // Null or empty paths are skipped. Each remaining path is added at the archive
                    // root with no entry comment.
                    File absFile = TextUtils.isEmpty(absFilePath) ? null : new File(absFilePath);
                    if (absFile == null) {
                        continue;
                    }

                    if (!addFileToZip(absFile, "", zipOut, null)) {
                        return false;
                    }
                }
                return true;
            } catch (IOException e) {
                throw sneakyThrow(e);
            } finally {
                // The finally block runs after return true, and finish writes the zip's closing
                // directory before close. The archive is therefore complete by the time the caller
                // sees the result.
                if (zipOut != null) {
                    try {
                        zipOut.finish();
                        zipOut.close();
                    } catch (IOException e) {
                        throw sneakyThrow(e);
                    }
                }
            }
        }
        return false;
    }


    /**
     * 获取设备唯一Id
     */
    public static String getUniqueCode(Context context) {
        String code = null;
        try {
            // The first call, or any call that finds the stored code absent or empty, saves a
            // random UUID with apply, so later calls return that same value. On an exception the
            // stack trace is printed and whatever code holds at that point is returned, possibly
            // null.
            SharedPreferences preferences = SpConst.getPreferences(context);
            code = preferences.getString("sq_app_client_unique_code", null);
            if (TextUtils.isEmpty(code)) {
                code = UUID.randomUUID().toString();
                preferences.edit().putString("sq_app_client_unique_code", code).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }


    // format= "[TAG] message args..."
    public static String formatLog(Object tag, String... args) {
        // A null tag prints as "null", and no args gives just "[tag]". For example,
        // formatLog("Net", "a", "b") returns "[Net] a b".
        final StringBuilder sb = new StringBuilder();
        sb.append("[").append(tag).append("]");
        for (String arg : args) {
            sb.append(" ").append(arg);
        }
        return sb.toString();
    }


    public static String getDeviceId(String packageName) {
        // Returns null for an empty package name or when SpUtils has no cached bundle for it.
        // Otherwise it returns the bundle's "deviceId" string, which may itself be null.
        if (TextUtils.isEmpty(packageName)) return null;
        Bundle bundle = SpUtils.getCacheBundle(packageName);
        return bundle != null ? bundle.getString("deviceId") : null;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // declared RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
