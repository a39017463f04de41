package com.zallevan.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zallevan.client.api.BooleanConcatLogHelper;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.ExceptionErrorLogHelper;
import com.zallevan.client.api.IntConcatLogHelper;
import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.ConfirmDialog;
import com.zallevan.client.player.LogBuilderUtils;
import com.zallevan.client.player.PlayerController;
import com.zallevan.client.queue.QueueManager;
import com.zallevan.client.request.IRequest;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.widget.BlurHelper;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.adapter.AudioAdapter;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.https.HttpHelper;
import com.cylara.utils.BSLog;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;
import com.galravex.telribex.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class Utils {
    /**
     * Cached MAC string; once it is non-empty, getMacAddress returns it without another interface
     * scan.
     */
    private static String macAddress = "";
    /**
     * Counts getMacAddress scans; it is incremented before each scan, and once it passes 5 no scan
     * runs, so at most six are made.
     */
    private static int macLookupAttempts = 0;
    /**
     * Cached device id; a non-empty value short-cuts getDeviceId.
     */
    private static String deviceId = "";
    /**
     * Counts getDeviceId lookups with the same six-lookup limit as the MAC counter.
     */
    private static int deviceIdAttempts = 0;

    /**
     * Runs the restore on an AsyncTask. The background step fetches and rewrites the archive.
     * Failures reach the client callback through publishProgress and onProgressUpdate on the main
     * thread, and a returned path reaches onRestoreFilesDownloadComplete. The bundle must carry
     * roomSession and appBackupFileRestorePath, and it is placed on the shared request before any
     * request call.
     */
    public static void restoreFiles(Bundle bundle) {
        new AsyncTask<Object, Object, String>() {

            @Override
            public String doInBackground(Object ... params) {
                IRequest request = RequestManager.getRequest();
                request.putBundle(bundle);
                String restorePath = null;
                try {
                    // When a backup is needed, storage is triggered first and the loop polls
                    // getBackupSate until it reports true, so the download URL is fetched only
                    // after that state is confirmed; an exception from either call goes to the
                    // catch below.
                    boolean isBackup = PlayerController.getInstance().needBackup();
                    Context context = AppContext.getContext();
                    String roomSession = bundle.getString("roomSession");
                    if (isBackup) {
                        request.batchStorage(context, roomSession, bundle);
                        while (true) {
                            if (request.getBackupSate(context, roomSession, bundle)) {
                                break;
                            }
                        }
                    }
                    // The reply is JSON whose "code" must be the string "1". Any other code,
                    // including a missing one (optString gives ""), is reported with the reply's
                    // "message", and the task then returns null.
                    String reply = request.getDownloadUrl(AppContext.getContext(), bundle);
                    JSONObject dataJson = new JSONObject(reply);
                    String code = dataJson.optString("code");
                    if (!"1".equals(code)) {
                        publishProgress(code, dataJson.optString("message"));
                    } else {
                        String downloadUrl = dataJson.optString("data");
                        restorePath = bundle.getString("appBackupFileRestorePath");
                        // The archive is downloaded to the restore path itself. Only HTTP 200
                        // continues to the rewrite; any other status is reported as the error code
                        // with a fixed message.
                        HttpHelper.HttpResponse result = downloadFile(downloadUrl, restorePath, new HashMap<>());
                        Log.info("Utils", result.statusCode + "");
                        if (HttpURLConnection.HTTP_OK == result.statusCode) {
                            //下载文件库的文件夹，并解压
                            File restoreFileDir = new File(restorePath);
                            if (!restoreFileDir.exists()) {
                                if (restoreFileDir.mkdirs()) {
                                    restoreFileDir.createNewFile();
                                }
                            }
                            if (restoreFileDir.exists()) {
                                //解压
                                String unCompressDir = restoreFileDir.getParent() + "/unCompress_tmp";
                                File unCompressFile = new File(unCompressDir);
                                if (!unCompressFile.exists()) {
                                    unCompressFile.mkdirs();
                                }
                                // Extract, drop data/local, repack, then delete the scratch copy:
                                // the archive handed to the callback no longer contains the
                                // data/local subtree, and deleteRecursively does nothing when that
                                // subtree is absent.
                                TarUtils.extract(restoreFileDir.getAbsolutePath(), unCompressFile);
                                //删除 /data/local 文件夹
                                File localFullDir = new File(unCompressDir + "/data/local");
                                deleteRecursively(localFullDir);
                                TarUtils.compress(restoreFileDir.getAbsolutePath(), new File(unCompressDir).listFiles());
                                //删除 unCompressFile
                                deleteRecursively(new File(unCompressDir));
                            }
                            Log.info("Utils", "return path " + restorePath);
                            // Reached only on HTTP 200; if the path still does not exist the
                            // rewrite is skipped, but the path is returned all the same.
                            return restorePath;
                        } else {
                            publishProgress(result.statusCode, "http download request failure");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An AcsPlayerException keeps its own code; any other exception is reported
                    // under 5021000 with its message, which may be null.
                    int errorCode = e instanceof AcsPlayerException ? ((AcsPlayerException) e).getCode() : 5021000;
                    publishProgress(errorCode, e.getMessage());
                }
                return null;
            }

            // Runs on the main thread for each publishProgress call. values[0] is either the
            // server's code string or an int status or error code, hence String.valueOf; values[1]
            // is the message.
            @Override
            public void onProgressUpdate(Object ... values) {
                super.onProgressUpdate(values);
                CloudAppClient.Callback callback = CloudAppClientInternal.getCallback();
                if (callback != null) {
                    // The callback gets a copy with roomSession removed, so the caller's bundle is
                    // left as it was and the session value is not handed out.
                    Bundle newBundle = new Bundle();
                    newBundle.putAll(bundle);
                    newBundle.remove("roomSession");
                    callback.onRestoreFilesDownloadFailure(newBundle, String.valueOf(values[0]), (String) values[1]);
                }
            }

            @Override
            public void onPostExecute(String path) {
                // A null or empty path means any failure was already reported through
                // onProgressUpdate, so nothing more is sent.
                if (TextUtils.isEmpty(path)) {
                    Log.info("Utils", "path is null");
                    return;
                }
                CloudAppClient.Callback callback = CloudAppClientInternal.getCallback();
                if (callback != null) {
                    callback.onRestoreFilesDownloadComplete(path);
                } else {
                    Log.info("Utils", "callback is null");
                }
            }
        }.execute();
    }

    /**
     * Turns the flag into a mode through getMuteVoiceMode and hands it to the shared AudioAdapter.
     */
    public static void setMuteVoice(boolean muteVoice) {
        Log.info("Utils", "muteVoice " + muteVoice);
        int voiceMode = getMuteVoiceMode(muteVoice);
        AudioAdapter.getInstance().setVoiceMode(voiceMode);
    }

    /**
     * true maps to 2, false to 3.
     */
    public static int getMuteVoiceMode(boolean muteVoice) {
        return muteVoice ? 2 : 3;
    }

    /**
     * A value above 0 overrides the screen-derived aspect in getCurrentAspect; 0 or a negative
     * value returns to the computed one.
     */
    public static void setSpecifyFrameAspect(int aspect) {
        IntConcatLogHelper.logConcatInt("frameAspect:: setSpecifyFrameAspect ", aspect, "Utils");
        specifiedAspect = aspect;
    }

    /**
     * Returns specifiedAspect when it is positive; otherwise it recomputes from the current screen
     * through calRealSupportAspect on every call, with no caching.
     */
    public static int getCurrentAspect() {
        int calRealSupportAspect = 0;
        if (specifiedAspect > 0) {
            LogBuilderUtils.appendAndLog(new StringBuilder("frameAspect:: getSupportAspect use mAspectSpecify "), specifiedAspect, "Utils");
            return specifiedAspect;
        }
        calRealSupportAspect = calRealSupportAspect();
        IntConcatLogHelper.logConcatInt("frameAspect:: getSupportAspect use calRealSupportAspect ", calRealSupportAspect, "Utils");
        return calRealSupportAspect;
    }

    /**
     * Only the bare language code counts, so en-US and en-GB both match; any other language makes
     * getLocalizedString read the Chinese tables.
     */
    public static boolean isEnglish() {
        return "en".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Calls Display.getRealMetrics reflectively so the size includes the system bars. If the call
     * fails, the new DisplayMetrics keeps its default zero sizes, and the screen getters then
     * report 0.
     */
    private static final DisplayMetrics getRealDisplayMetrics(Context context) {
        if (context == null) {
            return null;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        Class displayClass;
        try {
            displayClass = Class.forName("android.view.Display");
            Method method = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dm;
    }

    /**
     * 获取高度 含底部智能栏的高度
     */
    public static int getScreenHeight(Context context) {
        // A null context gives -1, while failed reflection gives 0.
        if (context == null) {
            return -1;
        }
        return getRealDisplayMetrics(context).heightPixels;
    }

    /**
     * 获取宽度
     */
    public static int getScreenWidth(Context context) {
        if (context == null) {
            return -1;
        }
        return getRealDisplayMetrics(context).widthPixels;
    }

    // 判断是否为鸿蒙系统
    public static boolean isHarmonyOs() {
        // Loads a vendor build class reflectively and compares its reported OS brand with
        // "harmony"; where that class is absent the lookup throws and the method returns false.
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equals(osBrand);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @SneakyThrows
    public static boolean writeStringToFile(String content, String filePath) {
        File file = new File(filePath);
        // An empty directory at the target path is removed first so a file can be created there; a
        // regular file already there is kept and then overwritten.
        deleteDirectory(file);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        // FileOutputStream truncates any existing content, and the writer uses the platform
        // default charset.
        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(filePath));
        try {
            osw.write(content);
        } finally {
            osw.close();
        }
        return true;
    }

    /**
     * Acts only on an existing directory. File.delete removes only empty directories and returns
     * false otherwise, and that result is ignored.
     */
    public static void deleteDirectory(File file) {
        if (file.exists() && file.isDirectory()) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Maps the aspect code to a label: 3 is "20:9", 2 is "18:9", 4 is "1:1", and 1 or any other
     * code falls back to "16:9".
     */
    public static String getAspectRatioString() {
        int currentAspect = getCurrentAspect();
        if (3 == currentAspect) {
            return "20:9";
        } else if (2 == currentAspect) {
            return "18:9";
        } else if (4 == currentAspect) {
            return "1:1";
        } else {
            return "16:9";
        }
    }

    /**
     * The Bundle copy constructor is shallow: top-level keys can change without touching the
     * request bundle, but nested objects are shared.
     */
    public static Bundle copyRequestBundle() {
        return new Bundle(RequestManager.getRequest().getBundle());
    }

    // 当前会话的状态, 即播放服务的状态 (0 空闲, 1 启动中, 5 已结束)
    public static int getDeviceStatus() {
        return AcsPlayerService.getInstance().getState();
    }

    /**
     * Any state other than idle (0), starting (1) or ended (5) counts as ready, including codes
     * not listed here.
     */
    public static boolean isStatusReady(int status) {
        return status != 0 && status != 1 && status != 5;
    }

    // The stream "token" goes with the roomSession under the key "roomPlayerSession".
    public static void applyRoomSession(Bundle bundle) {
        // A missing token stores "" rather than null.
        bundle.putString("roomPlayerSession", RequestManager.getRequest().getBundle().getString("token", ""));
    }

    /**
     * Saves the download to the file at appDirPath; restoreFiles passes its archive path here and
     * checks the returned statusCode for 200.
     */
    public static HttpHelper.HttpResponse downloadFile(String downloadLink, String appDirPath, Map<String, String> params) {
        return HttpHelper.download(downloadLink, 10000, new File(appDirPath), params);
    }

    /**
     * Depth-first: children are deleted before their directory because File.delete fails on a
     * non-empty directory; a missing path returns at once.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

// 获取字符资源，默认type为String

    public static int getStringResId(Context context, String resName) {
        return getResourceId(context, resName, "string");
    }

    /**
     * Resolves the name in the app's own package. An empty name returns 0 without a lookup, and
     * getIdentifier also returns 0 for an unknown name, so callers test for 0.
     */
    public static int getResourceId(Context context, String resName, String type) {
        if (TextUtils.isEmpty(resName)) {
            return 0;
        }
        return context.getResources().getIdentifier(resName, type, context.getPackageName());
    }

    /**
     * Tries drawable first and mipmap only when drawable gave 0, so a name present in both
     * resolves to the drawable.
     */
    public static int getDrawableOrMipmapId(Context context, String resName) {
        int drawableId = Utils.getResourceId(context, resName, "drawable");
        if (drawableId == 0) {
            drawableId = Utils.getResourceId(context, resName, "mipmap");
        }
        return drawableId;
    }

    /**
     * Aspect override written by setSpecifyFrameAspect; 0 means none.
     */
    private static int specifiedAspect = 0;
    /**
     * Holds the one dialog shown by showConfirmDialog, so a new dialog replaces one still showing
     * and dismissConfirmDialog can close it later.
     */
    private static ConfirmDialog confirmDialog;

    /**
     * The int key becomes its decimal string (1001 gives "1001") and goes through
     * getLocalizedString, so the locale decides whether the English or the Chinese table is read.
     */
    public static String getCnStringByKey(int key, String defaultMsg) {
        return getLocalizedString(String.valueOf(key), defaultMsg);
    }

    /**
     * Returns code 1 (the "16:9" label) when no context is available; otherwise it classifies the
     * full real screen size.
     */
    public static int calRealSupportAspect() {
        Context context = AppContext.getContext();
        int aspect = 1;
        if (context != null) {
            int screenWidth = getScreenWidth(context);
            int screenHeight = getScreenHeight(context);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            aspect = getSupportAspect(screenWidth, screenHeight);
        } else {
            Log.info("Utils", " appContext is null , return default aspect");
        }
        return aspect;
    }

    /**
     * Takes the navigation bar off one side before classifying. With streamConfig 1 and a portrait
     * screen, or any other streamConfig and a landscape screen, the height shrinks; otherwise the
     * width does. Example: streamConfig 1, 1080x2400, bar 120 gives a height of 2280, a ratio of
     * 2.11 and code 2.
     */
    public static int calRealSupportAspect(int streamConfig, int virtualNavigationBarHeight) {
        Context context = AppContext.getContext();
        int aspect = 1;
        if (context != null) {
            int screenWidth = getScreenWidth(context);
            int screenHeight = getScreenHeight(context);
            if (streamConfig == 1 ? screenHeight > screenWidth : screenHeight < screenWidth) {
                screenHeight -= virtualNavigationBarHeight;
            } else {
                screenWidth -= virtualNavigationBarHeight;
            }
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            aspect = getSupportAspect(screenWidth, screenHeight);
        } else {
            Log.info("Utils", " appContext is null , return default aspect");
        }
        return aspect;
    }

    /**
     * 获取支持的分辨率值，默认1
     */
    public static int getSupportAspect(int screenWidth, int screenHeight) {
        // Classifies long side over short side, whatever the orientation: a ratio of 20/9 or more
        // gives 3, strictly between 16/9 and 20/9 gives 2, 1.0 to 1.3 gives 4, and anything else
        // stays 1. Examples: 1080x2400 gives 3; 1080x2160 (2.0) gives 2; 1080x1920 equals 16/9, is
        // not above it, and gives 1; 1000x1200 (1.2) gives 4. Two zero sides, as after failed
        // metrics, give NaN, every test fails, and the result is 1.
        int result = 1;
        float maxLen = Math.min(screenWidth, screenHeight);
        float realScale = (float) Math.max(screenWidth, screenHeight) / maxLen;
        android.util.Log.i("Utils", "screenWidth=" + screenWidth + "   screenHeight==" + screenHeight + "   scale==" + realScale);
        if (realScale >= 2.2222223F) {
            result = 3;
        } else if ((realScale > 1.7777778F) && (realScale < 2.2222223F)) {
            result = 2;
        } else if (realScale <= 1.3f && realScale >= 1.0f) {
            result = 4;
        }
        android.util.Log.i("Utils", "aspect is  " + result);
        return result;
    }

    /**
     * Compares the aspect stored in PlayerConfig with the current one; true means they differ.
     * Stored values above 15 are divided by 1,000,000 first, so 2000000 becomes 2.0 and matches
     * current code 2; smaller values are compared directly.
     */
    public static boolean checkLastCloudAspectChanged() {
        int lastCloudAspect = PlayerConfig.getFrameAspect();
        int aspect = Utils.getCurrentAspect();
        Log.info("Utils", "checkLastCloudAspectChanged lastCloudAspect=" + lastCloudAspect + "   currentAspect=" + aspect);
        if (lastCloudAspect > 15) {
            if (lastCloudAspect / 1000000.0F != aspect) {
                Log.info("Utils", "checkLastCloudAspectChanged line420 aspect is not equal , need restart game");
                return true;
            }
            return false;
        } else if (lastCloudAspect != aspect) {
            Log.info("Utils", "checkLastCloudAspectChanged line426 aspect is not equal , need restart game");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dismisses any dialog still showing, then builds a non-cancelable one with the bell icon and
     * the localized confirm label and keeps it in confirmDialog.
     */
    public static void showConfirmDialog(Activity activity, String title, String content, boolean haveTimer, ConfirmDialog.OnDialogListener listener) {
        if ((confirmDialog != null) && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        ((confirmDialog = new ConfirmDialog.Builder(activity).setIcon(R.drawable.streamsdk_ic_bell_white).setTitle(title).setContent(content, haveTimer).setConfirmText(activity.getResources().getString(R.string.streamsdk_dialog_confirm)).setListener(listener).setCancelable(false).build())).show();
    }

    /**
     * The field is cleared even when nothing was showing, so a repeated call does nothing.
     */
    public static void dismissConfirmDialog() {
        if ((confirmDialog != null) && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = null;
    }

    /**
     * The i18 table wins whenever it is set: its answer is returned even when the key is missing
     * there (optString then gives defaultMessage), so defaultEnConfig is read only while
     * i18EnConfig is null. If the "server" or "client" section is missing, optJSONObject returns
     * null, and the exception that follows falls back to defaultMessage.
     */
    public static String getEnString(String key, String defaultMessage, boolean isServer) {
        if (i18EnConfig != null) {
            try {
                return i18EnConfig.optJSONObject(isServer ? "server" : "client").optString(key, defaultMessage);
            } catch (Exception e) {
                DispatchConcatLogHelper.logConcatStrings("======= escapeENString return defaultMessage ======", defaultMessage, "Utils");
                return defaultMessage;
            }
        }
        if (defaultEnConfig != null) {
            try {
                return defaultEnConfig.optJSONObject(isServer ? "server" : "client").optString(key, defaultMessage);
            } catch (Exception e) {
                DispatchConcatLogHelper.logConcatStrings("======= escapeENString return defaultMessage ======", defaultMessage, "Utils");
                return defaultMessage;
            }
        }
        return defaultMessage;
    }

    /**
     * Same lookup order over the Chinese tables: i18CnConfig, then defaultCnConfig only when the
     * first is null, then defaultMessage.
     */
    public static String getCnString(String key, String defaultMessage, boolean isServer) {
        if (i18CnConfig != null) {
            try {
                return i18CnConfig.optJSONObject(isServer ? "server" : "client").optString(key, defaultMessage);
            } catch (Exception e) {
                DispatchConcatLogHelper.logConcatStrings("======= escapeCNString mI18MemberCNConfig return defaultMessage ======", defaultMessage, "Utils");
                return defaultMessage;
            }
        }
        if (defaultCnConfig != null) {
            try {
                return defaultCnConfig.optJSONObject(isServer ? "server" : "client").optString(key, defaultMessage);
            } catch (Exception e) {
                DispatchConcatLogHelper.logConcatStrings("======= escapeCNString  mDefaultI18CNConfig return defaultMessage ======", defaultMessage, "Utils");
                return defaultMessage;
            }
        }
        return defaultMessage;
    }

    /**
     * isServer selects the "server" section of the chosen table; otherwise "client" is read.
     */
    public static String getLocalizedString(String key, String defaultMessage, boolean isServer) {
        if (isEnglish()) {
            return getEnString(key, defaultMessage, isServer);
        } else {
            return getCnString(key, defaultMessage, isServer);
        }
    }

    /**
     * English tables parsed from JSON text; each stays null until set, and a non-null i18 table
     * always shadows the default one.
     */
    private static JSONObject i18EnConfig;
    private static JSONObject defaultEnConfig;

    //EN语言配置初始化，调用此方法后支持按规则搜索关联国际化文本编码
    public static void setI18EnConfig(String config) {
        // Empty text resets the table to null so lookups fall through to the default table; text
        // that fails to parse leaves the previous table in place.
        try {
            i18EnConfig = TextUtils.isEmpty(config) ? null : new JSONObject(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //DefaultEN语言配置初始化
    public static void setDefaultEnConfig(String config) {
        try {
            // Unlike the i18 setter, empty text stores an empty object; lookups then find no
            // section and return the caller's default.
            defaultEnConfig = TextUtils.isEmpty(config) ? new JSONObject() : new JSONObject(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONObject i18CnConfig;
    private static JSONObject defaultCnConfig;

    //CN语言配置初始化，调用此方法后支持按规则搜索关联国际化文本编码
    public static void setI18CnConfig(String config) {
        try {
            // Same rules as setI18EnConfig, applied to the Chinese i18 table.
            i18CnConfig = TextUtils.isEmpty(config) ? null : new JSONObject(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //DefaultCNConfig初始化
    public static void setDefaultCnConfig(String config) {
        try {
            // Same rules as setDefaultEnConfig, applied to the Chinese default table.
            defaultCnConfig = TextUtils.isEmpty(config) ? new JSONObject() : new JSONObject(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "client" section of the table chosen by locale.
     */
    public static String getLocalizedString(String key, String defaultMessage) {
        return getLocalizedString(key, defaultMessage, false);
    }

    /**
     * Returns its argument so it can be used inline; the background query in getPublicIpAddress
     * stores its result here.
     */
    public static String setPublicIp(String ip) {
        publicIp = ip;
        return ip;
    }

    /**
     * Exposes the in-flight flag; the query task clears it through this getter when it ends.
     */
    public static AtomicBoolean getPublicIpQuerying() {
        return publicIpQuerying;
    }

    /**
     * Rounds to the nearest pixel: density 2.75 and 10 dp give 27.5 + 0.5, which becomes 28 px.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }


    /**
     * volatile, so an address written by the worker thread is seen by callers on other threads.
     */
    private static volatile String publicIp;
    /**
     * true while one query runs; compareAndSet keeps a second one from starting.
     */
    private static final AtomicBoolean publicIpQuerying = new AtomicBoolean(false);


    /**
     * 非UI线程中执行阻塞调用
     */
    public static String getPublicIpAddress() {
        // Returns at once: the cached address, or "" while a lookup is being started or is already
        // running. Callers must ask again later to see the result.
        if (!TextUtils.isEmpty(publicIp)) {
            return publicIp;

        }
        // Only the caller that flips the flag from false to true starts a query; any other caller
        // gets "".
        if (!publicIpQuerying.compareAndSet(false, true)) {
            return "";
        }
        try {
            TaskExecutor.getInstance().execute(new Runnable() {
                /**
                 * 通过网络请求获取公网ip，异步操作
                 */
                @Override
                public void run() {
                    BufferedReader reader = null;
                    HttpURLConnection connection = null;

                    try {
                        // Reads the first line from a plain-text public IP echo service over HTTPS
                        // with 5-second connect and read timeouts. An empty line or a failure
                        // leaves publicIp unset, so a later call retries.
                        URL url = new URL("https://api.ipify.org");
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line = reader.readLine();
                        if (!TextUtils.isEmpty(line)) {
                            setPublicIp(line);
                        }
                    } catch (Exception e) {
                        Log.error("Utils", "getPublicIpAddress failed: " + android.util.Log.getStackTraceString(e));
                    } finally {

                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.error("Utils", "close public ip reader failed: " + android.util.Log.getStackTraceString(e));

                            }

                        }

                        if (connection != null) {
                            connection.disconnect();
                        }

                        // Cleared in finally on every outcome, so the next call can start a fresh
                        // query.
                        getPublicIpQuerying().set(false);

                    }
                }
            });
        } catch (Exception e) {
            // If the executor rejects the task, run never executes, so the flag is released here
            // instead.
            publicIpQuerying.set(false);
            Log.error("Utils", "execute public ip query failed: " + android.util.Log.getStackTraceString(e));
        }
        return "";
    }


    public static void setSecretKey(String secretKey) {
        // HttpHelper.setSignKey is not called for an empty key.
        if (!TextUtils.isEmpty(secretKey)) {
            Log.info("Utils", "===========setSecretKey=========");
            HttpHelper.setSignKey(secretKey);
        }
    }

    /**
     * 全屏Activity 屏蔽导航栏
     *
     * @param window
     */
    public static void setFullScreenFlags(Window window) {
        // A null window is ignored.
        if (window == null) {
            return;
        }
        try {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = window.getDecorView();
            if (decorView != null) {
                // Immersive sticky hides the status and navigation bars and lets a swipe show them
                // only briefly; the layout flags lay content out as if the bars were absent.
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                // Clearing FLAG_NOT_FOCUSABLE lets the window take input focus.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); //兼容全面屏
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void initBSLog() {
        BSLog.setup();
    }


    public static void getBlurScreenshot(Activity activity, View ignoredView, float scaleFactor, float blurRadius, BlurHelper.BlurScreenshotListener listener) {
        BlurHelper.getBlurScreenshot(activity, ignoredView, scaleFactor, blurRadius, listener);
    }

    public static Bitmap blurBitmap(Context context, Bitmap src, float blurRadius) {
        return BlurHelper.blurBitmap(context, src, blurRadius, 1.0f);
    }

    /**
     * Desc:
     * 检查UseAuthToken
     */
    public static final boolean isUseAuthToken(Bundle bundle) {
        // Token mode holds only when accessToken is set and secretKey is empty: "a" and "" give
        // true; both set gives false; neither set gives false.
        String accessToken = bundle.getString("accessToken", "");
        String secretKey = bundle.getString("secretKey", "");
        boolean useAuthToken = (!TextUtils.isEmpty(accessToken)) && TextUtils.isEmpty(secretKey);
        BooleanConcatLogHelper.logConcatBoolean(" useAuthToken = ", useAuthToken, "Utils");
        return useAuthToken;

    }

    /**
     * Looks up user_default_avatar in drawable, then in mipmap; 0 when neither has it.
     */
    public static int getDefaultAvatarId(Context context) {
        return Utils.getDrawableOrMipmapId(context, "user_default_avatar");
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // An empty name returns false without a query; for a missing package, getPackageInfo
        // throws NameNotFoundException, which the catch turns into false.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 通过反射获取当前未处于暂停状态的 Activity
     */
    public static Activity getCurrentActivity() {
        // Reads ActivityThread's private activity map and returns the activity of the first record
        // whose paused field is false. With several unpaused records, the map's iteration order
        // decides. Returns null when none is unpaused or a listed reflective exception occurs.
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            for (Object activityRecord : ((Map) activitiesField.get(activityThread)).values()) {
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

    public static boolean isBundleValueEmpty(Bundle bundle, String key) {
        // True for a null bundle, an absent key, the literal text "null" or an empty value; a
        // non-String value also counts as empty because getString returns null for it.
        return bundle == null || !bundle.containsKey(key) || "null".equals(bundle.getString(key)) || TextUtils.isEmpty(bundle.getString(key));
    }

    /**
     * Converts recursively. Nested bundles become objects; Integer, String, Boolean, Double, Long
     * and Float are stored as they are; the six listed array types become JSONArrays; anything
     * else, including a null value, is stored as its String.valueOf text (null becomes "null"). A
     * JSONException stops the loop, and the keys converted so far are returned.
     */
    public static JSONObject bundleToJson(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        if (bundle == null) {
            return jsonObject;
        }
        Set<String> keys = bundle.keySet();
        try {
            for (String key : keys) {
                Object obj = bundle.get(key);
                if (obj instanceof Bundle) {
                    jsonObject.put(key, bundleToJson((Bundle) obj));
                } else if (obj instanceof Integer || obj instanceof String || obj instanceof Boolean ||
                        obj instanceof Double || obj instanceof Long || obj instanceof Float) {
                    jsonObject.put(key, obj);
                } else if (obj instanceof String[]) {
                    JSONArray jsonArray = new JSONArray();
                    for (String s : (String[]) obj) {
                        jsonArray.put(s);
                    }
                    jsonObject.put(key, jsonArray);
                } else if (obj instanceof int[]) {
                    JSONArray jsonArray = new JSONArray();
                    for (int s : (int[]) obj) {
                        jsonArray.put(s);
                    }
                    jsonObject.put(key, jsonArray);
                } else if (obj instanceof boolean[]) {
                    JSONArray jsonArray = new JSONArray();
                    for (boolean s : (boolean[]) obj) {
                        jsonArray.put(s);
                    }
                    jsonObject.put(key, jsonArray);
                } else if (obj instanceof double[]) {
                    JSONArray jsonArray = new JSONArray();
                    for (double s : (double[]) obj) {
                        jsonArray.put(s);
                    }
                    jsonObject.put(key, jsonArray);
                } else if (obj instanceof long[]) {
                    JSONArray jsonArray = new JSONArray();
                    for (long s : (long[]) obj) {
                        jsonArray.put(s);
                    }
                    jsonObject.put(key, jsonArray);
                } else if (obj instanceof float[]) {
                    JSONArray jsonArray = new JSONArray();
                    for (float s : (float[]) obj) {
                        jsonArray.put(s);
                    }
                    jsonObject.put(key, jsonArray);
                } else {
                    jsonObject.put(key, String.valueOf(obj));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * 获取 playConfig 的存储
     */
    public static SharedPreferences getPlayConfigPreferences() {
        Context context = AppContext.getContext();
        // Example: package com.example.app uses the preferences file com.example.app.playConfig.
        // AppContext must already hold a context.
        String name = context.getPackageName() + ".playConfig";
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds by integer division; days appear
     * only when non-zero. Example: 90061000 ms gives "01  <day label>  01 : 01 : 01", and 3723000
     * gives "01 : 02 : 03".
     */
    public static String formatDuration(long duration) {
        try {
            int day = (int) (duration / (1000 * 60 * 60 * 24));
            int hour = (int) (duration % (1000 * 60 * 60 * 24) / (1000 * 60 * 60));
            int min = (int) (duration % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) / (1000 * 60));
            int sec = (int) (duration % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) % (1000 * 60) / 1000);
            Log.info("Utils", "=======sec=========" + sec);
            StringBuffer buffer = new StringBuffer();
            if (0 != day) {
                String dayUnit = AppContext.getContext().getString(R.string.streamsdk_ui_label_day);
                buffer.append(String.format("%s  %s  ", String.format("%02d", day), dayUnit));
            }
            buffer.append(String.format("%s : %s : %s", String.format("%02d", hour), String.format("%02d", min), String.format("%02d", sec)));
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the cached MAC if present. Otherwise it compares the Wi-Fi IP with the first address
     * of each interface that has a hardware address, and formats the matching interface's bytes as
     * lowercase hex joined by colons. Returns "" when no interface matches, on an exception, or
     * once six scans have been made.
     */
    public static String getMacAddress() {
        try {
            if (!TextUtils.isEmpty(macAddress)) {
                Log.info("Utils", "return mac address");
                return macAddress;
            }

            // 限制获取次数
            if (macLookupAttempts > 5) {
                return "";
            }
            macLookupAttempts++;
            int ipAddress = AcsSdk.getWifiManager().getConnectionInfo().getIpAddress();
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] networkInterfaceMac = networkInterface.getHardwareAddress();
                if (networkInterfaceMac == null) {
                    continue;
                }
                if (networkInterface.getInetAddresses().hasMoreElements()) {
                    InetAddress ipAddr = networkInterface.getInetAddresses().nextElement();
                    if (ipAddr.getHostAddress().equals(android.text.format.Formatter.formatIpAddress(ipAddress))) {
                        StringBuilder sb = new StringBuilder();
                        // Bytes are not zero-padded, so the bytes 0x02 and 0x0A give "2:a".
                        for (byte mac : networkInterfaceMac) {
                            sb.append(Integer.toHexString(mac & 0xFF) + ":");
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        Log.info("Utils", "MAC Address: " + sb.toString());
                        macAddress = sb.toString();
                        return macAddress;
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Caches the first non-empty id from DeviceInfo. While it is empty, at most six lookups run;
     * after that the current value is returned without another call.
     */
    public static String getDeviceId() {
        try {
            if (!TextUtils.isEmpty(deviceId)) {
                Log.info("Utils", "return mac address");
                return deviceId;
            }

            if (deviceIdAttempts > 5) {
                return deviceId;
            }
            deviceIdAttempts++;
            String imei = com.cylara.utils.DeviceInfo.getDeviceId();
            Log.info("Utils", "deviceId = " + imei);
            deviceId = imei;
            return deviceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isFastLaunch(Bundle bundle) {
        // A missing flag reads as false; isCustomize treats "customize" the same way.
        return bundle.getBoolean("fastLaunch", false);
    }

    public static boolean isCustomize(Bundle bundle) {
        return bundle.getBoolean("customize", false);
    }

    /**
     * 通过反射获取 PlayerFragment 引用
     */
    public static PlayerFragment getPlayerFragment() {
        PlayerFragment playerFragment = null;
        try {
            Field fragmentField = QueueManager.class.getDeclaredField("StreamSdkW");
            fragmentField.setAccessible(true);
            Object holder = fragmentField.get(QueueManager.getInstance());
            playerFragment = (PlayerFragment) holder;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playerFragment;
    }

    public static String getBoxId() {
        try {
            // Callers get null, not an exception, when PlayerConfig.getBoxId fails.
            return PlayerConfig.getBoxId();
        } catch (Exception e) {
            ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("getBoxId error "), "Utils");
            return null;
        }
    }

    /**
     * Parses and re-serializes with Gson, giving the compact form of the same JSON: { "a" : 1 }
     * becomes {"a":1}. The naming policy applies only to reflective field names and leaves keys of
     * the parsed tree unchanged. Text that fails to parse is returned unchanged.
     */
    public static String normalizeJson(String json) {
        try {
            return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                    .toJson(JsonParser.parseString(json));
        } catch (Exception e) {
            e.printStackTrace();
            return json;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned, not a copy. Other drawables are drawn at
        // their intrinsic size into a new ARGB_8888 bitmap; a drawable without an intrinsic size
        // reports -1, createBitmap throws, and null is returned.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Probes once: creates an HEVC decoder and configures it for 1920x1080, releasing it in
     * finally. The outcome is cached in hevcSupported, and later calls return the cached answer.
     */
    public static boolean supportHevcDecode() {
        String coding = "video/hevc";//编码库类型
        //是否支持硬解
        if (hevcSupported != null) {
            Log.info("Utils", new StringBuilder("=====supportHevcDecode cache ====").append(hevcSupported.get()).toString());
            return hevcSupported.get();
        }
        hevcSupported = new AtomicBoolean(true);
        try {
            MediaCodec mediaCodec = MediaCodec.createDecoderByType(coding);
            try {
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(coding, 1920, 1080);
                mediaCodec.configure(mediaFormat, null, null, 0);
            } finally {
                mediaCodec.release();
            }
            hevcSupported.set(true);
        } catch (Exception e) {
            // A failed probe (no HEVC decoder) stores false; later calls return the cached false.
            hevcSupported.set(false);
            e.printStackTrace();
        }
        Log.info("Utils", new StringBuilder("=====supportHevcDecode ====").append(hevcSupported.get()).toString());
        return hevcSupported.get();
    }

    /**
     * Null until the first probe; afterwards it holds the cached answer.
     */
    private static AtomicBoolean hevcSupported;

    public static String getLocation() {
        return LocationUtils.queryLocation();
    }

    /**
     * Runs the task on the shared TaskExecutor instead of the caller's thread.
     */
    public static void threadWork(Runnable runnable) {
        TaskExecutor.getInstance().execute(runnable);
    }

    /**
     * 获取prop值
     * get platform version
     */
    public static String getPlatformVersion() {
        // Read through getSystemProperty; gives "" when the property is absent or unreadable.
        return getSystemProperty("hw_sc.build.platform.version", "");
    }

    /**
     * Calls the hidden SystemProperties.get(String) reflectively. An empty value, or any Throwable
     * such as a missing class or method, gives defaultValue.
     */
    private static String getSystemProperty(String propName, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getDeclaredMethod("get", String.class);
            String value = (String) method.invoke(clazz, propName);
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }
            return value;
        } catch (Throwable e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

}
