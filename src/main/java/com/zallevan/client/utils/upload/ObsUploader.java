/*
 * Runs file uploads per user over one UploadWsClient each and keeps unfinished tasks so they can
 * be resubmitted later. startUpload checks a task, stores it as a JSON string in the live upload
 * set, and saves that set to SharedPreferences. It then either asks the client to query cloud
 * storage or posts the task to a background HandlerThread, which submits it with retries. Results
 * and progress pass through a main-thread handler to the task's listener and to every listener
 * added with addListener. initClient builds the handlers and client; release tears them down.
 * Cancel, install failure and completion all end in removeRecord.
 */
package com.zallevan.client.utils.upload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.ExceptionMessageHelper;
import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.IntConcatLogHelper;
import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.config.InstallBlackConfig;
import com.zallevan.client.config.SdkInitConfig;
import com.zallevan.client.launch.PortsHelper;
import com.zallevan.client.player.LogBuilderUtils;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.request.cpc.CpcKeyHelper;
import com.zallevan.client.trace.TraceReporter;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.utils.UploadStateHolder;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.helper.OfflineMessageSender;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;
import com.galravex.telribex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * 文件上传
 * 使用方法：
 * ObsUploader.addListener 注册监听回调
 * ObsUploader.startUpload 调用上传
 * ObsUploader.cancelUploadAsync 取消上传
 * ObsUploader.removeListener 取消注册监听回调
 */
@SuppressWarnings({"unchecked", "rawtypes","unused"})
public class ObsUploader extends UploadBase {
    public static int bitrate = 256000;
    // Fallback rate passed to submitFile when neither the SDK init config nor setExternalBitrate
    // gives a positive value.
    private static final int DEFAULT_BITRATE = 256000;

    // 外部设置的码率
    private static volatile int externalBitrate = -1;

    // 是否已被释放（release() 调用后设为 true）
    private static final AtomicBoolean released = new AtomicBoolean(false);
    // Created lazily by setWakeLockHeld on the first hold and then reused; each acquire carries a
    // timeout, so the lock lapses even without a matching release.
    private static PowerManager.WakeLock wakeLock;
    // Per-user live set of JSON task records with the fields userPhoneId, pkgName, session,
    // filePath, saveTargetDir and fileMimeType. It is the in-memory form of the list saved under
    // reload_list_key, which doReUpload reads back. The sets are created by getUploadSet.
    private static volatile ArrayMap<String, Set<String>> uploadListMap = new ArrayMap<>();
    // Per-user map from the uuid that UploadWsClient.submitFile returns to the UploadModel of that
    // transfer. submitUpload fills it, getModelByPkg and cancelUploadInternal read it, and
    // removeModelsByPkg prunes it.
    private static volatile ArrayMap<String, Map<String, UploadModel>> uploadModelMap = new ArrayMap<>();
    // One WebSocket upload client per userPhoneId. initClient replaces an entry when the resolved
    // address changes, and a failed connect removes the entry.
    public static volatile ArrayMap<String, UploadWsClient> wsClientMap = new ArrayMap<>();
    // Cached SharedPreferences file name per user, as built by getSpName. Readers fall back to
    // getSpName when the entry is missing or empty.
    private static volatile ArrayMap<String, String> spNameMap = new ArrayMap<>();

    // Global listeners from addListener. The main-thread handler calls each non-null one for every
    // success, error and progress message, in addition to the listener carried by the message
    // itself.
    private static volatile List<IRequestListener> callbackListeners = new ArrayList<>();

    // key 为 userPhoneId_pkgName
    private static volatile ArrayMap<String, UploadModel> pendingModelMap = new ArrayMap<>();
    // Holds a listener from a duplicate startUpload that arrived before any UploadModel existed
    // for that package. submitUpload takes it out and uses it instead of the listener passed in.
    private static volatile ArrayMap<String, IRequestListener> pendingListenerMap = new ArrayMap<>();

    // Handler on workThread's looper that receives upload and cancel messages. It is volatile
    // because onLooperPrepared writes it on the work thread while ensureHandlers polls it on the
    // calling thread.
    private static volatile Handler workHandler;
    // Main-looper handler that delivers success, error and progress callbacks and runs the delayed
    // reload; it is also handed to each new UploadWsClient. It is null before ensureHandlers and
    // after release, and several posting paths then either call the listener directly or only log.
    private static Handler uiCallbackHandler;
    private static HandlerThread workThread;

    // Key for the lookups in bindListener and takePendingListener, built by CpcKeyHelper.join from
    // the user, an underscore separator and the package.
    private static String buildKey(String userPhoneId, String pkgName) {
        return CpcKeyHelper.join(userPhoneId, "_", pkgName);
    }

    // Scans the user's uuid-to-model map and returns the last match in iteration order. HashMap
    // order is unspecified, so when several uploads of one package exist, which model comes back
    // is arbitrary; that case is what the warning reports. Returns null when the user has no map
    // or nothing matches.
    public static UploadModel getModelByPkg(String userPhoneId, String pkgName) {
        Map<String, UploadModel> modelMap = uploadModelMap.get(userPhoneId);
        if (modelMap == null) {
            return null;
        }
        UploadModel matchedModel = null;
        int matchCount = 0;
        for (String uuid : modelMap.keySet()) {
            UploadModel uploadModel = modelMap.get(uuid);
            if (uploadModel != null && uploadModel.pkgName.equals(pkgName)) {
                matchCount++;
                matchedModel = uploadModel;
            }
        }
        if (matchCount > 1) {
            Log.warn("OBSUploader",
                    "getUploadModel multiple uuid for pkg=" + pkgName
                            + ", count=" + matchCount
                            + ", userPhoneId=" + userPhoneId);
        }
        return matchedModel;
    }

    // A thread that has died is discarded and rebuilt. workHandler is not set by start(); it is
    // assigned on the new thread in onLooperPrepared, which this waits for.
    private static void ensureHandlers() {
        if (workThread != null && !workThread.isAlive()) {
            workThread = null;
            workHandler = null;
        }
        if (workThread == null || !workThread.isAlive()) {
            Log.info("OBSUploader", " ---- new  HANDLER_THREAD ---- ");
            // The anonymous HandlerThread builds workHandler inside onLooperPrepared, which runs
            // on the new thread just before its loop starts, so the handler is bound to that
            // thread's looper.
            workThread = new HandlerThread("OBSUploader") {
                @Override
                public void onLooperPrepared() {
                    super.onLooperPrepared();
                    setWorkHandler(new Handler(getLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // One case handles the upload message built by dispatchUpload or
                            // dispatchModelUpload, the other the cancel from cancelUploadAsync.
                            // Returning false lets the plain Handler's default handleMessage run
                            // as well, and that method does nothing.
                            switch (msg.what) {
                                // 上传文件
                                case 65348: {
                                    try {
                                        Bundle data = msg.getData();
                                        Log.info("OBSUploader", " ===handleMessage== " + data.toString());
                                        // These bundle keys must match the ones written by
                                        // dispatchUpload and dispatchModelUpload. fileMimeType
                                        // travels as the enum's toString and comes back through
                                        // valueOf, which expects the constant's name.
                                        String userPhoneId = data.getString("userPhoneId");
                                        String pkgName = data.getString("pkgName");
                                        String filePath = data.getString("filePath");
                                        Object listener = msg.obj;
                                        // The first submission attempt runs here on the work
                                        // thread. Any retries are posted to uiCallbackHandler and
                                        // therefore run on the main thread.
                                        uploadFile(userPhoneId,
                                                pkgName,
                                                data.getLong("session"),
                                                filePath,
                                                data.getString("saveTargetDir"),
                                                FileMimeType.valueOf(data.getString("fileMimeType")),
                                                (IRequestListener) listener);
                                    } catch (Exception e) {
                                        // Any exception, such as a missing or unknown
                                        // fileMimeType, drops this upload after printing the
                                        // trace, and no listener is told.
                                        e.printStackTrace();
                                    }
                                    break;
                                }

                                // 取消上传
                                case 65365: {

                                    try {
                                        Bundle data = msg.getData();
                                        String userPhoneId = data.getString("userPhoneId");
                                        String pkgName = data.getString("pkgName");
                                        Object listener = msg.obj;
                                        // The listener is passed on only if it is an
                                        // IRequestListener. cancelUpload then reports the outcome
                                        // synchronously on this work thread, not through
                                        // uiCallbackHandler.
                                        cancelUpload(userPhoneId, pkgName,
                                                listener instanceof IRequestListener ? (IRequestListener) listener : null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }

                            }
                            return false;
                        }
                    }));
                }

                @Override
                public void run() {
                    // super.run() blocks in the looper until quitSafely, so this log line marks
                    // the thread ending, not starting.
                    super.run();
                    Log.info("OBSUploader", " ===running== ");
                }
            };
            // Spins with yield until onLooperPrepared has published workHandler, so callers can
            // post to it as soon as ensureHandlers returns. The isAlive check ends the wait if the
            // thread dies first.
            workThread.start();
            while (workThread.isAlive() && workHandler == null) {
                Thread.yield();
            }
        }

        // Created once and reused. release nulls it, so the next initClient builds a new one.
        if (uiCallbackHandler == null) {
            Log.info("OBSUploader", " ---- new  UI_CALLBACK_HANDLER ---- ");
            // Every result message reaches two audiences: first the global listeners through the
            // report methods, then the listener in msg.obj if it is an IRequestListener.
            uiCallbackHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Object callback = msg.obj;
                    switch (msg.what) {
                        // 成功回调
                        case 65280: {
                            String result = msg.getData().getString("data");
                            // Global listeners hear first, then the task's own listener. A
                            // listener that is also registered globally is therefore called twice
                            // for the same result.
                            reportSuccess(result);
                            if (callback != null && callback instanceof IRequestListener) {
                                Log.info("OBSUploader", String.format(" callback onSuccess  %s " +
                                        ", result is %s ", callback, result));
                                ((IRequestListener) callback).onSuccess(result);
                            } else {
                                Log.info("OBSUploader", String.format(" callback onSuccess  %s", callback));
                            }
                            break;
                        }

                        // 失败回调
                        case 65297: {
                            String result = msg.getData().getString("data");
                            ObsUploader.reportError(result);
                            if (callback != null && callback instanceof IRequestListener) {
                                Log.info("OBSUploader", String.format(" callback onError  %s " +
                                        ", result is %s ", callback, result));
                                ((IRequestListener) callback).onError(result);
                            } else {
                                Log.info("OBSUploader", String.format(" callback onError  %s " +
                                        ", result is %s ", callback, result));
                            }
                            break;
                        }

                        // 进度回调
                        case 65314: {
                            // The progress float sits under "data" and the model JSON under
                            // "uploadModel", as updateProgress writes them.
                            float data = msg.getData().getFloat("data");
                            String uploadModel = msg.getData().getString("uploadModel");
                            ObsUploader.reportProgress(uploadModel, data);
                            if (callback != null && callback instanceof IRequestListener) {
                                ((IRequestListener) callback).onProgress(uploadModel, data);
                            }
                            break;
                        }
                        // 重新上传
                        case 65331: {
                            // Here msg.obj is the userPhoneId string set by scheduleReload, not a
                            // listener.
                            doReUpload((String) callback);
                            break;
                        }
                    }
                }

            };

        }
    }

    // All three conditions must hold, because messages sent to a handler whose looper has quit are
    // not delivered.
    private static boolean isWorkThreadAlive() {
        return workHandler != null && workThread != null && workThread.isAlive();
    }

    // Returns at once when the thread is running. After release it refuses to rebuild, so only
    // initClient, which clears released, enables uploads again. Otherwise it rebuilds the handlers
    // and reports whether that worked.
    private static boolean ensureReady() {
        if (isWorkThreadAlive()) {
            return true;
        }
        if (released.get()) {
            Log.warn("OBSUploader", "OBSUploader released, call init() before upload");
            return false;
        }
        ensureHandlers();
        return isWorkThreadAlive();
    }

    /**
     * 释放后台线程和所有 WebSocket 连接。
     * 调用后 OBSUploader 进入 released 状态，再次使用前需先调用 {@link #initClient} 重新初始化。
     */
    public static void release() {
        // Set first, so an ensureReady that runs during or after teardown refuses to rebuild the
        // thread.
        released.set(true);
        if (workHandler != null) {
            // Queued upload, cancel, callback and delayed reload messages are all discarded, so
            // those tasks neither run nor report.
            workHandler.removeCallbacksAndMessages(null);
            workHandler = null;
        }
        if (uiCallbackHandler != null) {
            uiCallbackHandler.removeCallbacksAndMessages(null);
            uiCallbackHandler = null;
        }
        if (workThread != null) {
            workThread.quitSafely();
            workThread = null;
        }
        for (String userPhoneId : wsClientMap.keySet()) {
            UploadWsClient client = wsClientMap.get(userPhoneId);
            if (client != null) {
                // The old client must neither reconnect nor report, or its listener drops the new one.
                client.setConnectListener(null);
                client.shutdown(200);
            }
        }
        // Only the live task sets and the pending maps are cleared. uploadModelMap and spNameMap
        // stay, and the list saved in SharedPreferences survives for a later doReUpload.
        wsClientMap.clear();
        uploadListMap.clear();
        pendingModelMap.clear();
        pendingListenerMap.clear();
    }

    // For a new user it creates a concurrent set, stores it and returns that live set, even when a
    // copy was requested (it is empty then). For an existing user, needCopy gives a HashSet
    // snapshot; otherwise it returns the live set, which callers mutate to change the task list.
    private static Set<String> getUploadSet(String userPhoneId, boolean needCopy) {
        Set<String> uploadList = uploadListMap.get(userPhoneId);
        if (uploadList != null) {
            Log.info("OBSUploader", new StringBuilder("getCurrentSet size ").append(uploadList.size()).toString());
        } else {
            Log.info("OBSUploader", "getCurrentSet is null ");
        }
        if (uploadList == null) {
            // A ConcurrentHashMap-backed set has weakly consistent iterators, so walking it while
            // other code adds or removes entries does not throw ConcurrentModificationException.
            uploadList = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            uploadListMap.put(userPhoneId, uploadList);
            return uploadList;
        }
        if (needCopy) {
            // 为了安全，返回的Set是一个新的Set
            return new HashSet<>(uploadList);
        }
        return uploadList;
    }

    // Returns the live set. uploadInternal, syncLauncherUploadList and removeRecordInternal add
    // to, clear or remove from it directly.
    public static Set<String> getUploadList(String userPhoneId) {
        return getUploadSet(userPhoneId, false);
    }

    // Writes the live set to the user's SharedPreferences file under reload_list_key using the
    // synchronous commit. Only when the commit succeeds does it push the same list to the cloud
    // side through syncUploadList. Returns false when no file name can be derived or the commit
    // fails.
    private static boolean saveUploadList(String userPhoneId) {
        Context context = AppContext.getContext();
        String spNameForUser = spNameMap.get(userPhoneId);
        Log.info("OBSUploader", "saveUploadList " + spNameForUser + ", " + userPhoneId);

        // Uses the cached name first, then derives a new one; the derived name is not written back
        // to spNameMap here.
        if (TextUtils.isEmpty(spNameForUser)) {
            spNameForUser = getSpName(userPhoneId);
        }
        if (TextUtils.isEmpty(spNameForUser)) {
            Log.info("OBSUploader", " ===== spName is null ==== ");
            return false;
        }

        boolean commitSuccess = context.getSharedPreferences(spNameForUser, Context.MODE_PRIVATE).edit()
                .putStringSet("reload_list_key", getUploadList(userPhoneId)).commit();
        if (!commitSuccess) {
            Log.error("OBSUploader", "saveUploadList commit failed"
                    + ", userPhoneId=" + userPhoneId
                    + ", spName=" + spNameForUser);
            return false;
        }
        syncUploadList(userPhoneId);
        return true;
    }

    // Merges a JSON array of task strings into the live set and saves it. It then empties the
    // in-memory set and schedules a reload two seconds later, so doReUpload resubmits everything
    // from the saved list. Example: ["a","b"] adds two entries, saves, clears and posts the
    // reload. A parse error is printed and nothing is scheduled.
    public static void syncLauncherUploadList(String userPhoneId, String uploadListJson) {
        Log.info("OBSUploader", " syncLauncherUploadList is " + uploadListJson);
        try {
            JSONArray jsonArray = new JSONArray(uploadListJson);
            Set<String> uploadList = getUploadList(userPhoneId);
            for (int i = 0; i < jsonArray.length(); i++) {
                uploadList.add(jsonArray.optString(i));
            }
            // If saving fails, it returns before the clear, so the merged entries stay in memory
            // instead of being lost.
            if (!saveUploadList(userPhoneId)) {
                Log.error("OBSUploader", "syncLauncherUploadList saveUploadList failed, skip clear"
                        + ", userPhoneId=" + userPhoneId);
                return;
            }
            // Clearing is needed because doReUpload reads from SharedPreferences, and
            // uploadInternal re-adds each entry it resubmits. Left in memory, the entries would
            // make uploadInternal treat those packages as already queued.
            uploadList.clear();
            scheduleReload(userPhoneId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Sends the whole live list as {funcName, data}. data is the JSON array serialized to a
    // string, not a nested array, and an empty set yields "[]".
    private static void syncUploadList(String userPhoneId) {
        try {
            Set<String> uploadList = getUploadList(userPhoneId);
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            jsonObject.putOpt("funcName", "syncUploadList");
            if (uploadList != null && !uploadList.isEmpty()) {
                for (String json : uploadList) {
                    jsonArray.put(json);
                }
            }
            jsonObject.putOpt("data", jsonArray.toString());

            sendExtendMessage(userPhoneId, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Asks the cloud side for its list of pending uploads through sendExtendMessage; doReUpload
    // does this when no list was ever saved locally.
    private static void requestLocalUploadList(String userPhoneId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("funcName", "getLocalUploadList");
            sendExtendMessage(userPhoneId, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Entry point for restoring one user's uploads. It caches the preferences file name, creates
    // or reuses the upload client, and on each successful connect resubmits the saved tasks
    // through doReUpload. A missing userPhoneId stops it before any client work.
    public static void initSyncAllUpload(Bundle bundle) {
        Log.info("OBSUploader", new StringBuilder("------initSyncAllUpload------")
                .append(bundle.toString()).toString());
        String userPhoneId = bundle.getString("userPhoneId");
        if (TextUtils.isEmpty(userPhoneId)) {
            Log.info("OBSUploader", " userPhoneId is null return ");
            return;
        }

        refreshSpName(userPhoneId);

        initClient(bundle, new UploadWsClient.ConnectListener() {
            @Override
            public void onConnectFailed(final String msg) {
                DispatchConcatLogHelper.logConcatStrings(" --------- InitWsListener failed ----------"
                        , msg, "OBSUploader");
            }

            @Override
            public void onConnectSuccess() {
                Log.info("OBSUploader", " --------- initSyncAllUpload success ----------");
                if (ObsUploader.getSpNameMap() != null) {
                    Log.info("OBSUploader", new StringBuilder(" mDeviceArrayMap size ")
                            .append(ObsUploader.getSpNameMap().size()).toString());
                    doReUpload(userPhoneId);
                }
            }
        });

    }

    // Stores getSpName's result even when it is null. Readers then see an empty value and derive
    // the name again through their own isEmpty fallback.
    public static void refreshSpName(String userPhoneId) {
        String spName = getSpName(userPhoneId);
        spNameMap.put(userPhoneId, spName);
    }

    public static ArrayMap getSpNameMap() {
        return spNameMap;
    }

    // Prefers the global box id from Utils and falls back to the id stored for this user. Example:
    // an id "X1" gives the file name "reload_list_X1". Returns null when neither source has a
    // value.
    private static String getSpName(String userPhoneId) {
        String sharePreferencesName = Utils.getBoxId();
        Log.info("OBSUploader", "getSharePreferencesName  " + sharePreferencesName);
        if (TextUtils.isEmpty(sharePreferencesName) && !TextUtils.isEmpty(userPhoneId)) {
            sharePreferencesName = SpUtils.getBoxId(userPhoneId);
        }
        Log.info("OBSUploader", "getSharePreferencesName  " + sharePreferencesName);
        if (TextUtils.isEmpty(sharePreferencesName)) {
            return null;
        }
        return String.format("reload_list_%s", sharePreferencesName);
    }

    // Posts a doReUpload for this user to the main handler after 2000 ms. It does nothing when the
    // handlers were never built or were released.
    public static void scheduleReload(String userPhoneId) {
        if (uiCallbackHandler == null) {
            return;
        }

        Message reloadMessage = uiCallbackHandler.obtainMessage(65331, userPhoneId);
        uiCallbackHandler.sendMessageDelayed(reloadMessage, 2 * 1000L);
    }

    // Reads the saved list, not the in-memory set, and has three outcomes. With no saved key it
    // requests the list from the cloud side, with an empty saved set it does nothing, and
    // otherwise it resubmits every entry.
    public static void doReUpload(String userPhoneId) {
        Log.info("OBSUploader", " doReUpload " + userPhoneId);
        Context context = AppContext.getContext();
        String spName = spNameMap.get(userPhoneId);
        if (TextUtils.isEmpty(spName)) {
            spName = getSpName(userPhoneId);
        }
        if (TextUtils.isEmpty(spName)) {
            Log.info("OBSUploader", " ===== spName is null ==== ");
            return;
        }
        Set<String> reloadList = context.getSharedPreferences(spName, Context.MODE_PRIVATE)
                .getStringSet("reload_list_key", null);
        if (reloadList == null) {
            // 本地还没有上传记录, 可能是第一次连接, 需要从云机获取历史记录
            requestLocalUploadList(userPhoneId);
            return;
        }
        if (reloadList.isEmpty()) {
            Log.info("OBSUploader", " no reload list");
            return;
        }
        reloadUploadList(reloadList);
    }

    // Each entry is parsed and fed to uploadInternal with its saved session, no cloud-storage
    // query, no listener and retry count 0, so only global listeners hear the result. An entry
    // whose package is still in the live set is treated by uploadInternal as already queued. A
    // malformed entry or unknown fileMimeType is printed and skipped, and the loop goes on.
    private static void reloadUploadList(Set<String> reloadList) {
        Log.info("OBSUploader", new StringBuilder(" reload list == ").append(reloadList.toString()).toString());

        for (String json : reloadList) {
            try {
                Log.info("OBSUploader", " start reload " + json);
                JSONObject item = new JSONObject(json);
                ObsUploader.uploadInternal(item.optString("userPhoneId"),
                        item.optString("pkgName"),
                        item.optLong("session"),
                        item.optString("filePath"),
                        item.optString("saveTargetDir"),
                        FileMimeType.valueOf(item.optString("fileMimeType")),
                        false, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Tells the cloud side the install failed, then removes the package's task record and models,
    // which also re-saves and re-syncs the list.
    public static void failInstall(String deviceId, String pkgName, String msg) {
        ObsUploader.reportInstallFailed(deviceId, pkgName, msg);
        removeCachedItem(deviceId, pkgName);
    }

    // False both when no client exists and when one exists but is not connected; callers treat
    // either case as a reason to run initClient first.
    private static boolean isClientConnected(String deviceId) {
        UploadWsClient uploadWsClient = wsClientMap.get(deviceId);
        return uploadWsClient != null && uploadWsClient.isConnected();
    }

    // Iterates over a snapshot, so removeRecord changing the live set cannot disturb the loop. It
    // takes the first entry whose pkgName matches, pairs it with the live UploadModel or a
    // placeholder, and removes that exact string. With no match, or an empty pkgName, it still
    // calls removeRecord with an empty string, which falls back to matching by parsed package and
    // clears the package's models.
    private static void removeCachedItem(String deviceId, String pkgName) {
        Set<String> uploadList = getUploadSet(deviceId, true);
        String matchedItem = null;
        UploadModel targetModel = null;

        for (String itemJson : uploadList) {
            try {
                JSONObject jsonObject = new JSONObject(itemJson);
                if (TextUtils.isEmpty(pkgName) || !pkgName.equals(jsonObject.optString("pkgName"))) {
                    continue;
                }
                targetModel = getModelByPkg(deviceId, pkgName);
                if (targetModel == null) {
                    // The placeholder only needs the right userPhoneId, since removeRecord reads
                    // nothing else from the model.
                    targetModel = new UploadModel(deviceId, pkgName, 0L, "", "", FileMimeType.FILES, null);
                }
                matchedItem = itemJson;
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(matchedItem)) {
            Log.info("OBSUploader", " remove item is " + matchedItem);
            removeRecord(pkgName, targetModel, matchedItem);
            Log.info("OBSUploader", " reload list is " + getUploadList(deviceId));
            return;
        }

        removeRecord(pkgName, new UploadModel(
                deviceId, pkgName, 0L, "",
                "", FileMimeType.FILES, null
        ), "");

    }


    // Emits a cancel trace, then hands the cancel to the work thread, reusing the trace bundle (it
    // already holds userPhoneId and pkgName) as the message data. If the thread exists but has
    // died, it cancels synchronously on the calling thread. If no work handler exists, the request
    // is only logged and the listener gets no callback.
    public static void cancelUploadAsync(String userPhoneId, String pkgName, final IRequestListener listener) {
        try {
            Log.info("OBSUploader", "cancelUpload: " + userPhoneId + ", " + pkgName);

            // 上报
            Bundle report = new Bundle();
            report.putString("pkgName", pkgName);
            report.putString("userPhoneId", userPhoneId);
            TraceReporter.getInstance().report(report, pkgName, 10006, "cancel", "begin");

            // workThread is null before the first initClient; that case goes to the else branch,
            // not to the synchronous cancel.
            if (workThread != null && !workThread.isAlive()) {
                Log.info("OBSUploader", "handler-thread is not alive!!! cancel immediately");
                doCancelUpload(userPhoneId, pkgName, listener);
            } else {
                if (workHandler != null) {
                    Message message = workHandler.obtainMessage(65365);
                    message.obj = listener;
                    message.setData(report);
                    message.sendToTarget();
                } else {
                    Log.debug("OBSUploader", "cancelUpload: WORK_HANDLER is null");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.info("OBSUploader", "cancelUpload: " + e.getMessage());
            Bundle report = new Bundle();
            report.putString("pkgName", pkgName);
            report.putString("userPhoneId", userPhoneId);

            TraceReporter.getInstance().report(report, pkgName, 10006,
                    "cancel",
                    ExceptionMessageHelper.appendExceptionMessage(e,
                            new StringBuilder("exception: ")));
        }
    }

    // Turns cancelUploadInternal's JSON into a callback: isSuccess true goes to onSuccess,
    // anything else to onError. An exception is wrapped as {isSuccess:false, err}. The listener
    // runs on whichever thread calls this method.
    private static void doCancelUpload(String userPhoneId, String pkgName, IRequestListener listener) {
        JSONObject result;
        try {
            result = cancelUploadInternal(userPhoneId, pkgName);
        } catch (Exception e) {
            Log.info("OBSUploader", new StringBuilder("doCancelUpload exception! \n")
                    .append(android.util.Log.getStackTraceString(e)).toString());
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("isSuccess", false);
            errMap.put("err", e.getMessage());
            result = new JSONObject(errMap);
        }

        // With a null listener the result is computed and discarded; global listeners are not
        // notified on this path.
        if (listener != null) {
            if (result.optBoolean("isSuccess")) {
                listener.onSuccess(result.toString());
            } else {
                listener.onError(result.toString());
            }
        }
    }

    // Used when the cloud-storage query cannot be sent. It drops the pending model cached for that
    // query and posts a [10010] error; the task record in the upload list stays where it is.
    private static void failUploadWithAppError(final UploadModel uploadModel, IRequestListener listener) {
        if (uploadModel != null) {
            removePendingModel(uploadModel.userPhoneId, uploadModel.pkgName);
        }
        String msg = new StringBuilder("[10010] ")
                .append(AppContext.getContext().getString(R.string.streamsdk_ui_upload_app_failed))
                .toString();
        postErrorMessage(uploadModel, msg, listener);
    }

    // Posting through the main handler notifies the given listener and the global listeners on the
    // main thread. Without the handler, only the given listener is called, directly on the current
    // thread. A null listener means nothing is sent, so the global listeners are not told either.
    private static void postSuccessResult(IRequestListener listener, String data) {
        if (listener == null) {
            return;
        }
        if (uiCallbackHandler == null) {
            listener.onSuccess(data);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        Message message = uiCallbackHandler.obtainMessage(65280, listener);
        message.setData(bundle);
        message.sendToTarget();
    }

    // Error counterpart of postSuccessResult, with the same handling of a null listener and of a
    // missing main handler.
    private static void postErrorResult(IRequestListener listener, String data) {
        if (listener == null) {
            return;
        }
        if (uiCallbackHandler == null) {
            listener.onError(data);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        Message message = uiCallbackHandler.obtainMessage(65297, listener);
        message.setData(bundle);
        message.sendToTarget();
    }

    // Wraps the message and the model's JSON as {message, uploadModel} and posts it as an error
    // even with a null listener, so global listeners still hear about it. Without the main handler
    // nothing is delivered. With a null uploadModel, toJson throws after message is already set,
    // so the catch leaves the JSON with the message and no uploadModel field.
    public static void postErrorMessage(UploadModel uploadModel, String message, IRequestListener listener) {
        if (uiCallbackHandler == null) {
            Log.info("OBSUploader", " UI_CALLBACK_HANDLER is null");
            return;
        }
        Bundle bundle = new Bundle();
        JSONObject errorJson = new JSONObject();
        try {
            errorJson.putOpt("message", message);
            errorJson.putOpt("uploadModel", uploadModel.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        bundle.putString("data", errorJson.toString());
        Message msg = uiCallbackHandler.obtainMessage(65297, listener);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    @Deprecated
    public static void registerListener(IRequestListener listener) {
        addListener(listener);
    }

    // Gives a duplicate startUpload's listener to the task already under way: first to the
    // submitted model, else to the model waiting for a cloud-storage reply, else it is parked for
    // submitUpload. A later call for the same package replaces the earlier listener instead of
    // adding another.
    private static void bindListener(String userPhoneId, String pkgName, IRequestListener listener) {
        if (listener == null) {
            return;
        }
        UploadModel targetModel = getModelByPkg(userPhoneId, pkgName);
        if (targetModel != null) {
            targetModel.listener = listener;
        } else {
            UploadModel pendingModel = pendingModelMap.get(buildKey(userPhoneId, pkgName));
            if (pendingModel != null) {
                pendingModel.listener = listener;
            } else {
                pendingListenerMap.put(buildKey(userPhoneId, pkgName), listener);
            }
        }
    }

    // Removes the parked listener, so at most one submission uses it. When none is parked, the
    // caller's listener is used.
    private static IRequestListener takePendingListener(String userPhoneId, String pkgName, IRequestListener callback) {
        IRequestListener pendingListener = pendingListenerMap.remove(buildKey(userPhoneId, pkgName));
        if (pendingListener != null) {
            return pendingListener;
        }
        return callback;
    }

    /*向上传客户端提交文件，并记录对应的上传任务*/
    private static synchronized JSONObject submitUpload(final String userPhoneId,
                                           final String pkgName,
                                           final long session,
                                           final String targetFilePath,
                                           final String saveTargetDir,
                                           final FileMimeType fileMimeType,
                                           IRequestListener listener) {
        // The model is recorded under the uuid returned by submitFile. An empty uuid leaves
        // isSuccess false with no "msg". The transfer may call back before submitFile returns:
        // getModelMap takes the same lock, so the callbacks find the model recorded here.
        IRequestListener finalListener = takePendingListener(userPhoneId, pkgName, listener);
        // Starts as a failure; the branches below set isSuccess to true or add a msg. Example:
        // with no client for this user the result is {isSuccess:false, msg:"lfts is null"}.
        Map<String, Object> result = new HashMap<>();
        result.put("isSuccess", false);
        JSONObject metaData = new JSONObject();
        try {
            metaData.putOpt("action", fileMimeType.getAction());
            if (!TextUtils.isEmpty(saveTargetDir)) {
                metaData.putOpt("dir", saveTargetDir);
            }

            metaData.putOpt("pkgName", pkgName);
            metaData.putOpt("fileMd5", "0");
            Log.info("OBSUploader", " ======submitFile====== " + metaData.toString());
            if (!wsClientMap.isEmpty()) {
                UploadWsClient uploadWsClient = wsClientMap.get(userPhoneId);
                if (uploadWsClient != null) {
                    // The rate is read at submission time, so a later setExternalBitrate affects
                    // only new submissions.
                    String uuid = uploadWsClient.submitFile(targetFilePath, metaData, getEffectiveLftsBrKbps());
                    Log.info("OBSUploader", " submitFile uuid = " + uuid);
                    if (!TextUtils.isEmpty(uuid)) {
                        getModelMap(userPhoneId)
                                .put(uuid, new UploadModel(userPhoneId, pkgName, session, targetFilePath, saveTargetDir, fileMimeType, finalListener));
                        result.put("isSuccess", true);
                    }
                } else {
                    Log.info("OBSUploader", " lfts is null");
                    result.put("msg", "lfts is null");
                }
            } else {
                result.put("msg", "lfts is null");
                Log.info("OBSUploader", "lftsList size is empty, the uploader maybe not init.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("msg", e.getMessage());
        }
        return new JSONObject(result);
    }

    // Synchronized on the class like submitUpload, so a transfer callback that looks up its model
    // waits until submitUpload has stored it. Creates and stores an empty HashMap for a user seen
    // for the first time.
    public static synchronized Map<String, UploadModel> getModelMap(String userPhoneId) {
        Map<String, UploadModel> modelMap = uploadModelMap.get(userPhoneId);
        if (modelMap == null) {
            modelMap = new HashMap<>();
            uploadModelMap.put(userPhoneId, modelMap);
        }
        return modelMap;
    }

    public static Set<String> getCurrentSet() {
        return getCurrentSetCopy();
    }

    // The user comes from Utils.copyRequestBundle, not from a parameter. The result is a fresh
    // copy, safe to iterate while the live list changes.
    public static Set<String> getCurrentSetCopy() {

        String userPhoneId = Utils.copyRequestBundle().getString("userPhoneId");
        Set<String> copy = new HashSet<>();
        copy.addAll(getUploadList(userPhoneId));
        Log.info("OBSUploader", " getCurrentSet = " + copy.toString());
        return copy;
    }


    // ArrayList.remove deletes only the first occurrence, so a listener added twice stays
    // registered once.
    public static void removeListener(IRequestListener listener) {
        try {
            callbackListeners.remove(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Null is ignored, but duplicates are not checked, so adding the same listener twice doubles
    // its callbacks.
    public static void addListener(IRequestListener listener) {
        if (listener == null) {
            return;
        }
        try {
            callbackListeners.add(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void reportError(String data) {
        notifyErrorListeners(data);
    }

    private static void reportSuccess(String data) {
        notifySuccessListeners(data);
    }

    // Called on the main thread from the callback handler. Null entries are pruned during the
    // walk, and each remaining listener receives the model JSON and the progress value.
    private static void reportProgress(String uploadModel, float progress) {
        Iterator<IRequestListener> iterator = callbackListeners.iterator();
        while (iterator.hasNext()) {
            IRequestListener cb = iterator.next();
            if (cb == null) {
                iterator.remove();
                continue;
            }
            cb.onProgress(uploadModel, progress);
        }
    }

    // Same walk as reportProgress, delivering the error payload to each non-null global listener.
    private static void notifyErrorListeners(String data) {
        Iterator<IRequestListener> iterator = callbackListeners.iterator();
        while (iterator.hasNext()) {
            IRequestListener cb = iterator.next();
            if (cb == null) {
                iterator.remove();
                continue;
            }
            Log.info("OBSUploader", String.format(" callback onError " +
                    ", listener is %s ", cb));
            cb.onError(data);
        }
    }

    private static void notifySuccessListeners(String data) {
        Iterator<IRequestListener> iterator = callbackListeners.iterator();
        while (iterator.hasNext()) {
            IRequestListener cb = iterator.next();
            if (cb == null) {
                iterator.remove();
                continue;
            }
            Log.info("OBSUploader", String.format(" callback onSuccess " +
                    ", listener is %s ", cb));
            cb.onSuccess(data);
        }
    }

    /**
     * repeat for startUpload, without cache
     */
    public static void uploadFile(final String userPhoneId,
                                  final String pkgName,
                                  final long session,
                                  final String targetFilePath,
                                  final String saveTargetDir,
                                  final FileMimeType fileMimeType,
                                  IRequestListener listener) {
        submitWithRetry(userPhoneId, pkgName, session, targetFilePath, saveTargetDir, fileMimeType, listener);

    }

    // Chooses a transport. For a non-empty user who is not the one currently playing, it uses that
    // user's connected WebSocket client; if the client is missing or disconnected, it falls back
    // to CloudAppClient.sendExtraMsgToCloudAppInOffline and logs when that returns false. An empty
    // user or the playing user goes straight to OfflineMessageSender.
    private static void sendExtendMessage(String deviceId, String data) {
        if (!android.text.TextUtils.isEmpty(deviceId) && !isPlayingUser(deviceId)) {
            UploadWsClient client = wsClientMap.get(deviceId);
            if (client == null || !client.isConnected()) {
                Log.info("OBSUploader", "sendExtendMessage on uploadWsClient socket failed, client: "
                        + client + " data:" + data);

                boolean ret = CloudAppClient.sendExtraMsgToCloudAppInOffline(deviceId, data);
                if (!ret) {
                    DispatchConcatLogHelper.logConcatStrings("sendExtendMessage last by screenshot failed： ",
                            data, "OBSUploader");
                }
            } else {
                client.sendExtendMessage(data);
            }
        } else {
            OfflineMessageSender.send(data);
        }
    }

    // Called from onLooperPrepared on the work thread; this volatile write is what the wait loop
    // in ensureHandlers observes.
    public static Handler setWorkHandler(Handler handler) {
        workHandler = handler;
        return workHandler;
    }

    // Returns false without a connected client, otherwise whatever queryCloudStorage reports for
    // the package.
    private static boolean sendPendingTask(String userPhoneId, String pkgName) {
        UploadWsClient client = wsClientMap.get(userPhoneId);
        if (client == null || !client.isConnected()) {
            return false;
        }
        return client.queryCloudStorage(pkgName);
    }

    // Keyed by user and package, so a second query for the same package replaces the first cached
    // model.
    public static void cachePendingModel(UploadModel uploadModel) {
        if (uploadModel == null) {
            return;
        }
        pendingModelMap.put(uploadModel.userPhoneId + "_" + uploadModel.pkgName, uploadModel);
    }

    public static UploadModel removePendingModel(String userPhoneId, String pkgName) {
        return pendingModelMap.remove(userPhoneId + "_" + pkgName);
    }


    /**
     * 向云机发送安装失败消息
     */
    public static void reportInstallFailed(String userPhoneId, String pkgName, String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("funcName", "install_failed");
            jsonObject.putOpt("pkgName", pkgName);
            jsonObject.putOpt("message", msg);
            sendExtendMessage(userPhoneId, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelUpload(String userPhoneId, String pkgName, IRequestListener listener) {
        doCancelUpload(userPhoneId, pkgName, listener);
    }


    /**
     * 取消正在执行的上传任务
     *
     * @param id pkgName
     */

    private static JSONObject cancelUploadInternal(String userPhoneId, final String id) {
        String TAG = "OBSUploader";

        Log.info(TAG, "cancelUpload userPhoneId " + userPhoneId + ", pkgName " + id + " begin ");
        Map<String, Object> retMap = new HashMap<>();
        retMap.put("isSuccess", false);

        if (TextUtils.isEmpty(userPhoneId)) {
            userPhoneId = RequestManager.getInstance().getBundle().getString("userPhoneId");
        }
        Map<String, UploadModel> uploadModelMap = getModelMap(userPhoneId);

        if (uploadModelMap == null) {
            Log.info(TAG, " mUploadModelMap  is null");
            retMap.put("msg", "upload record map is null");
            retMap.put("isSuccess", isPkgAbsent(userPhoneId, id));
            return new JSONObject(retMap);
        }

        if (TextUtils.isEmpty(id)) {
            Log.info(TAG, " pkgName  is null");
            retMap.put("msg", "cancel id(pkgName) is null");
            return new JSONObject(retMap);
        }


        // Finds the first model for the package. If a client exists, it cancels the transfer by
        // uuid and calls failInstall, which notifies the cloud side and removes the record.
        // Without a client, it removes the record by the model's JSON. When nothing matches,
        // removeRecord with an empty string still prunes by package through its parsing fallback.
        if (!uploadModelMap.isEmpty()) {
            // 查找待取消的上传任务
            String removeKey = null;
            for (String uuid : uploadModelMap.keySet()) {
                UploadModel uploadModel = uploadModelMap.get(uuid);
                if (uploadModel != null && uploadModel.pkgName.equals(id)) {
                    Log.info(TAG, new StringBuilder(" find cancel pkg is ").append(uploadModel.toJson()).toString());
                    removeKey = uuid;
                    UploadWsClient uploadWsClient = wsClientMap.get(uploadModel.userPhoneId);
                    if (uploadWsClient != null) {
                        Log.info(TAG, " ========== cancel =========" + removeKey);
                        uploadWsClient.cancelTask(removeKey);
                        // failInstall finds the record by package in a snapshot, so it removes the
                        // stored string itself rather than relying on the model's JSON to match
                        // it.
                        failInstall(uploadModel.userPhoneId, uploadModel.pkgName,
                                AppContext.getContext().getString(R.string.streamsdk_ui_upload_cancel));
                    } else {
                        removeRecord(id, uploadModel, uploadModel.toJson().toString());
                    }
                    break;
                }
            }
            Log.info(TAG, " removeKey： " + removeKey + " pkg:" + id + " uploadModelMap: " + uploadModelMap);

            if (!TextUtils.isEmpty(removeKey)) {
                DispatchConcatLogHelper.logConcatStrings(" ========== remove =========", removeKey, TAG);
            } else {
                Log.info(TAG, String.format(" ====== not found cancel pkg is %s " +
                        " set is %s ====== ", id, uploadModelMap.toString()));
                removeRecord(id, new UploadModel(userPhoneId, id, 0L, "", "", FileMimeType.FILES, null), "");
            }
        } else {
            removeRecord(id, new UploadModel(userPhoneId, id, 0L, "", "", FileMimeType.FILES, null), "");

        }

        // Success means only that the package no longer appears in the live set. Example: if no
        // removal matched the stored entry, it is still listed and isSuccess is false.
        retMap.put("isSuccess", isPkgAbsent(userPhoneId, id));


        return new JSONObject(retMap);
    }

    // True only while a cloud app is playing and the given user is the one in RequestManager's
    // current bundle; sendExtendMessage then skips the WebSocket client.
    private static boolean isPlayingUser(String userPhoneId) {
        String openUid = RequestManager.getInstance().getBundle().getString("userPhoneId");
        return openUid != null && CloudAppClient.isPlaying() && openUid.equals(userPhoneId);
    }

    // Reports false when there is no client or it has no address. Otherwise it compares against
    // the address PortsHelper resolves for this user.
    private static boolean isIpChanged(String userPhoneId) {
        UploadWsClient uploadWsClient = wsClientMap.get(userPhoneId);
        if (uploadWsClient == null) {
            return false;
        }
        String ip = uploadWsClient.getWsAddress();
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString("userPhoneId", userPhoneId);
        // PortsHelper receives a bundle holding only the user id. Any difference from the client's
        // address, including a null result, counts as changed, and initClient then rebuilds the
        // client.
        return !ip.equals(PortsHelper.getWsLftsAddress(bundle));
    }

    // Scans the live set and skips entries without a pkgName or with unparsable JSON. An empty
    // user returns false, which cancelUploadInternal reports as an unsuccessful cancel.
    private static boolean isPkgAbsent(String userPhoneId, String pkgName) {
        if (TextUtils.isEmpty(userPhoneId)) {
            return false;
        }
        Set<String> uploadList = getUploadList(userPhoneId);
        for (String json : uploadList) {
            try {
                JSONObject jsonObject = new JSONObject(json);

                String pkg = jsonObject.optString("pkgName", "");
                if (TextUtils.isEmpty(pkg)) {
                    continue;
                }
                if (pkg.equals(pkgName)) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    // Only the model's userPhoneId is used; the pkgName and json arguments decide what gets
    // removed. A null model is logged and nothing is removed.
    public static void removeRecord(String pkgName, UploadModel uploadModel, String json) {
        if (uploadModel == null) {

            DispatchConcatLogHelper.logConcatStrings("removeRecord uploadModel is null", json, "OBSUploader");
            return;
        }

        removeRecordInternal(uploadModel.userPhoneId, pkgName, json);
    }

    // Tries an exact string match first. If that fails, it walks the live set, dropping empty
    // entries and any entry whose parsed pkgName equals pkgName and whose filePath is non-empty.
    // Whenever userPhoneId is non-empty, it then clears the package's UploadModels and re-saves
    // the list, even when nothing matched or the set was empty.
    private static void removeRecordInternal(String userPhoneId, String pkgName, String json) {
        if (TextUtils.isEmpty(userPhoneId)) {
            Log.debug("OBSUploader", "removeRecordInternal userPhoneId is null");
            return;
        }
        Set<String> currentSet = getUploadList(userPhoneId);
        if (currentSet != null && !currentSet.isEmpty()) {
            boolean removed = currentSet.remove(json);

            if (!removed) {
                Log.debug("OBSUploader", "removeRecord remove failed, try to parse jsonText to remove." +
                        " this pkgName: " + pkgName
                        + ", json: " + json
                );
                // 移除的字符串可能因某些原因有少许变化, 无法直接通过移除json对象来移除元素
                try {
                    // Removing through the concurrent set's own iterator keeps the walk going
                    // correctly after each removal.
                    Iterator<String> iterator = currentSet.iterator();
                    while (iterator.hasNext()) {
                        String item = iterator.next();
                        // Empty strings are dropped as a side effect of this fallback walk.
                        if (TextUtils.isEmpty(item)) {
                            iterator.remove();
                            continue;
                        }
                        // contains is only a cheap filter on the raw text; the parsed check
                        // decides. Example: pkgName "a.b" passes this test for an entry with
                        // "a.b.c", which the equals test then rejects.
                        if (!item.contains(pkgName)) {
                            continue;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(item);

                            String newName = jsonObject.optString("pkgName", "");
                            String newPath = jsonObject.optString("filePath", "");
                            if (!TextUtils.isEmpty(newName)
                                    && !TextUtils.isEmpty(newPath)
                                    && newName.equals(pkgName)) {
                                iterator.remove();
                                removed = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (removed) {
                    DispatchConcatLogHelper.logConcatStrings("try to parse jsonText to remove. success, packName: "
                            , pkgName
                            , "OBSUploader");
                }
            }
        } else {
            Log.debug("OBSUploader", "removeRecord currentSet is empty");
        }

        removeModelsByPkg(userPhoneId, pkgName);
        // Saving also re-syncs the list to the cloud side through syncUploadList when the commit
        // succeeds.
        saveUploadList(userPhoneId);

        Log.info("OBSUploader", " ====== removeRecord ====== " + currentSet);
    }

    // Gathers the matching uuids first and removes them afterwards, because removing from a
    // HashMap while iterating its key set would throw ConcurrentModificationException.
    public static void removeModelsByPkg(String userPhoneId, String pkgName) {
        Map<String, UploadModel> modelMap = uploadModelMap.get(userPhoneId);
        if (modelMap == null) {
            return;
        }
        ArrayList<String> removeUidList = new ArrayList<>();
        for (String uuid : modelMap.keySet()) {
            UploadModel uploadModel = modelMap.get(uuid);
            if (uploadModel != null && uploadModel.pkgName.equals(pkgName)) {
                removeUidList.add(uuid);
            }
        }

        for (String uuid : removeUidList) {
            modelMap.remove(uuid);
        }
    }

    // Set by the host (CloudAppClient.setUploadBandwidth); used when the SDK init config gives no rate.
    public static void setExternalBitrate(int kbps) {
        externalBitrate = kbps;
    }

    // Precedence is a positive SDK init value, then a positive external value, then
    // DEFAULT_BITRATE. Example: init 0 with external 512 gives 512, while an init value of 1000
    // wins over any external value.
    private static int getEffectiveLftsBrKbps() {
        int sdkInitBrKbps = SdkInitConfig.getConfigItem().uploadLftsBrKbps;
        if (sdkInitBrKbps > 0) {
            IntConcatLogHelper.logConcatInt("getEffectiveLftsBrKbps: use sdkInit value=", sdkInitBrKbps, "OBSUploader");
            return sdkInitBrKbps;
        }
        if (externalBitrate > 0) {
            LogBuilderUtils.appendAndLog(new StringBuilder("getEffectiveLftsBrKbps: use external value=")
                    , externalBitrate, "OBSUploader");
            return externalBitrate;
        }
        LogBuilderUtils.appendAndLog(new StringBuilder("getEffectiveLftsBrKbps: use default="), DEFAULT_BITRATE, "OBSUploader");
        return DEFAULT_BITRATE;
    }

    /**
     * 初始化上传客户端，客户端不存在或连接地址变化时重新创建
     */
    public static void initClient(Bundle bundle, UploadWsClient.ConnectListener listener) {
        Log.info("OBSUploader", " ---- obs upload init ---- ");
        // Cleared first, so ensureHandlers here and later ensureReady calls may rebuild the worker
        // after a release.
        released.set(false);
        UploadStateHolder.getInstance().reset();
        Bundle initBundle = new Bundle(bundle);
        // The handlers are built before the user check, so even a call without a userPhoneId
        // starts the work thread.
        ensureHandlers();
        Log.info("OBSUploader", " === USE_WSS == ");
        String userPhoneId = initBundle.getString("userPhoneId", "");
        if (TextUtils.isEmpty(userPhoneId)) {
            Log.info("OBSUploader", " ==== userPhoneId is null , no handle ==== ");
            return;
        }
        UploadWsClient wsClient = wsClientMap.get(userPhoneId);
        boolean ipChanged = isIpChanged(userPhoneId);
        Log.info("OBSUploader", " ==== isIpChanged is " + ipChanged + ", usePhoneId " + userPhoneId);
        // When a client exists and its address is unchanged, it is reused as it is, connected or
        // not, and the given listener is not invoked on this path.
        if (wsClient != null && !ipChanged) {
            Log.info("OBSUploader", new StringBuilder("  wsclient connected ip : ")
                    .append(wsClient.getWsAddress()).toString());
        } else {
            Log.info("OBSUploader", " ---- obs upload new wsclient ---- ");
            if (wsClient != null) {
                // The old client must neither reconnect nor report, or its listener drops the new one.
                wsClient.setConnectListener(null);
                wsClient.shutdown(200);
            }
            try {
                // When no address can be resolved, no new client is stored and the listener is not
                // called.
                UploadWsClient newClient = createUploadWsClient(userPhoneId, initBundle);
                if (newClient != null) {
                    Log.info("OBSUploader", " ==== Robin createUploadWsClient ==== " + newClient.hashCode());
                    wsClientMap.put(userPhoneId, newClient);
                    // The wrapper forwards both outcomes to the caller's listener. On failure it
                    // also removes the user's client, so the next initClient creates a new one.
                    newClient.setConnectListener(new UploadWsClient.ConnectListener() {
                        @Override
                        public void onConnectSuccess() {
                            Log.info("OBSUploader", " ==== onConnectSuccess ==== ");
                            if (listener != null) {
                                listener.onConnectSuccess();
                            }
                        }

                        @Override
                        public void onConnectFailed(String msg) {
                            Log.info("OBSUploader", " ==== onConnectFailed ==== ");
                            wsClientMap.remove(userPhoneId);
                            if (listener != null) {
                                listener.onConnectFailed(msg);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                wsClientMap.remove(userPhoneId);
                if (listener != null) {
                    listener.onConnectFailed(e.getMessage());
                }
            }
        }
    }

    // The new client receives uiCallbackHandler, so it has to be created after ensureHandlers.
    // Returns null when PortsHelper yields no address.
    private static UploadWsClient createUploadWsClient(String userPhoneId, Bundle bundle) {
        String wsAddress = PortsHelper.getWsLftsAddress(bundle);
        Log.info("OBSUploader", " ==== createUploadWsClient wsAddress is " + wsAddress + " ==== ");
        if (TextUtils.isEmpty(wsAddress)) {
            return null;
        }
        UploadWsClient client = new UploadWsClient("OBSUploader", userPhoneId, uiCallbackHandler);
        client.setup(wsAddress);
        return client;
    }

    // Resets the model's progress and posts the model JSON as a success to its listener and the
    // global listeners; the task record is not removed here.
    public static void handleInstallApkSuccess(UploadModel uploadModel) {
        if (uploadModel == null) {
            Log.info("OBSUploader", "handleInstallApkSuccess uploadModel is null");
            return;
        }
        uploadModel.progress = 0.0F;
        if (uiCallbackHandler == null) {
            Log.info("OBSUploader", " UI_CALLBACK_HANDLER is null");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("data", uploadModel.toJson().toString());
        Message message = uiCallbackHandler.obtainMessage(65280, uploadModel.listener);
        message.setData(bundle);
        message.sendToTarget();
    }

    // With a model, it notifies the cloud side, posts the error and removes the record using the
    // model's JSON. Without a model, it takes the first live entry for the package and removes it
    // by that string under the entry's own userPhoneId. If none matches, it uses the json passed
    // in. pkgName must be non-null when the model is null, or the search throws and falls back to
    // the passed json.
    public static void handleInstallFailed(String message, String pkgName, JSONObject json, UploadModel uploadModel) {
        if (uploadModel != null) {
            uploadModel.progress = 0.0F;
        }
        if (uploadModel != null) {
            reportInstallFailed(uploadModel.userPhoneId, pkgName, message);
            postErrorMessage(uploadModel, message, uploadModel.listener);
        }
        try {
            if (uploadModel == null) {
                // 从上传列表中查找对应应用的记录
                for (String item : getCurrentSetCopy()) {
                    JSONObject itemJson = new JSONObject(item);
                    if (pkgName.equals(itemJson.optString("pkgName"))) {
                        json = itemJson;
                        break;
                    }
                }
            } else {
                json = uploadModel.toJson();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (uploadModel != null) {
            // json was replaced by uploadModel.toJson() above, so matching is by the model's JSON
            // first and then by the parsing fallback.
            removeRecord(pkgName, uploadModel, json.toString());
        } else if (json != null) {
            removeRecordInternal(json.optString("userPhoneId"), pkgName, json.toString());
        } else {
            Log.info("OBSUploader", "handleInstallFailed json is null");
        }
    }

    // Public entry point. An empty user falls back to RequestManager's current one. It emits a
    // begin trace, then runs uploadInternal with session -1, which is assigned later, and retry
    // count 0.
    public static void startUpload(String userPhoneId, String pkgName, String filePath, String saveTargetDir,
                                   FileMimeType fileMimeType, boolean isQueryCloudStorage,
                                   IRequestListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("pkgName", pkgName);
        bundle.putBoolean("isQueryCloudStorage", isQueryCloudStorage);
        String phoneId;
        if (TextUtils.isEmpty(userPhoneId)) {
            phoneId = RequestManager.getInstance().getBundle().getString("userPhoneId");
        } else {
            phoneId = userPhoneId;
        }
        bundle.putString("userPhoneId", phoneId);
        JSONObject detail = new JSONObject();
        try {
            detail.putOpt("filePath", filePath);
            detail.putOpt("saveTargetDir", saveTargetDir);
            detail.putOpt("fileMimeType", fileMimeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TraceReporter.getInstance().report(bundle, pkgName, 0, " upload begin ", detail.toString());
        uploadInternal(phoneId, pkgName, -1L, filePath, saveTargetDir, fileMimeType, isQueryCloudStorage, listener, 0);
    }

    // Checks run in order: user, worker readiness, task limit, blacklist (APK only), file
    // existence. Each failure posts an error with a numbered prefix. A missing file goes through
    // handleInstallFailed, so the cloud side is told too. When every check passes, a new package
    // is recorded, saved and submitted, while a package already queued only has its listener
    // rebound.
    private static void uploadInternal(String userPhoneId, String pkgName, long session, String filePath,
                                       String saveTargetDir, FileMimeType fileMimeType,
                                       boolean isQueryCloudStorage, IRequestListener listener, int retryCount) {
        String localPath = filePath;
        if (TextUtils.isEmpty(userPhoneId)) {
            // With an empty user, failInstall stops at removeRecordInternal's early return, so its
            // effect here is the message that sendExtendMessage sends through
            // OfflineMessageSender.
            failInstall(userPhoneId, pkgName, String.format("current userPhoneId %s  is null ", userPhoneId));
            postErrorMessage(null, String.format("current userPhoneId %s  is null ", userPhoneId), listener);
            return;
        }
        UploadModel uploadModel = new UploadModel(userPhoneId, pkgName, session, filePath, saveTargetDir,
                fileMimeType, listener);
        if (!ensureReady()) {
            postErrorMessage(uploadModel,
                    new StringBuilder("[10001] ")
                            .append(AppContext.getContext().getString(R.string.streamsdk_ui_upload_app_failed))
                            .toString(), listener);
            return;
        }
        Set<String> uploadList = getUploadList(userPhoneId);
        // 同时上传的任务数量上限
        if (isInUploadList(userPhoneId, pkgName, filePath)) {
            if (uploadList.size() > 5) {
                postErrorMessage(uploadModel,
                        new StringBuilder("[10002] ")
                                .append(AppContext.getContext().getString(R.string.streamsdk_ui_upload_max_error))
                                .toString(), listener);
                return;
            }
        } else if (uploadList.size() + 1 > 5) {
            postErrorMessage(uploadModel,
                    new StringBuilder("[10002] ")
                            .append(AppContext.getContext().getString(R.string.streamsdk_ui_upload_max_error))
                            .toString(), listener);
            return;
        }
        File file = new File(filePath);
        if (FileMimeType.APK == fileMimeType) {
            // A blacklisted APK fails with [10003], and the package name is formatted into the
            // message.
            if (InstallBlackConfig.hasAppInBlackList(pkgName)) {
                postErrorMessage(uploadModel,
                        new StringBuilder("[10003] ")
                                .append(String.format(AppContext.getContext()
                                        .getString(R.string.streamsdk_ui_upload_black_error), pkgName)).toString(),
                        listener);
                return;
            }
            // For an APK whose file is gone, loadAppInfo supplies the installed app's source path.
            // If the package is not installed either, the archive lookup fails, sourceDir comes
            // back empty and the existence check below fails.
            if (!new File(filePath).exists()) {
                // 原始安装包不存在时使用已安装应用的路径
                localPath = loadAppInfo(AppContext.getContext(), pkgName, filePath).optString("sourceDir");
                Log.info("OBSUploader",
                        String.format(" origin file path %s not found , change to local path  %s ", filePath, localPath));
                uploadModel.filePath = localPath;
            }
        }
        // Existence is tested on localPath, which is the installed app's path when the APK
        // fallback applied.
        if (localPath != null && new File(localPath).exists()) {
            // isDirectory is asked of the original path held in file, not of localPath.
            if (file.isDirectory()) {
                postErrorMessage(uploadModel,
                        new StringBuilder("[10004] ")
                                .append(AppContext.getContext()
                                        .getString(R.string.streamsdk_ui_upload_unsupport_folder_error)).toString(),
                        listener);
                return;
            }
            // Types other than FILES and IMAGE take the upload path, and so does any type given a
            // target directory. FILES or IMAGE without a directory end in [10005]. Example: IMAGE
            // with an empty dir fails, IMAGE with dir "Pictures" proceeds.
            if (FileMimeType.FILES != fileMimeType && FileMimeType.IMAGE != fileMimeType
                    || !TextUtils.isEmpty(saveTargetDir)) {
                // -1 marks a new start from startUpload. The current time becomes the session,
                // stored in both the local and the model, so the record and later messages agree.
                if (-1L == session) {
                    session = uploadModel.session = System.currentTimeMillis();
                }
                boolean alreadyQueued = false;
                // The duplicate check compares the package only, unlike isInUploadList, which also
                // matches by path; unparsable entries are skipped.
                Iterator<String> iterator = getUploadList(userPhoneId).iterator();
                while (iterator.hasNext()) {
                    String item = iterator.next();
                    try {
                        if (!pkgName.equals(new JSONObject(item).optString("pkgName"))) {
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    alreadyQueued = true;
                    break;
                }
                if (!alreadyQueued) {
                    Log.info("OBSUploader", " pkg has not cache queue ");
                    JSONObject item = new JSONObject();
                    try {
                        item.putOpt("userPhoneId", userPhoneId);
                        item.putOpt("pkgName", pkgName);
                        item.putOpt("session", session);
                        item.putOpt("filePath", localPath);
                        item.putOpt("saveTargetDir", saveTargetDir);
                        item.putOpt("fileMimeType", fileMimeType.toString());
                        // The record stores localPath, so a reload resubmits the fallback path
                        // rather than the missing original.
                        uploadList.add(item.toString());
                        Log.info("OBSUploader", " ======UPLOAD====== " + uploadList.toString());
                        // Saved before submission, so doReUpload can resubmit the task later if it
                        // does not finish.
                        saveUploadList(userPhoneId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String uploadPath = localPath;
                    long uploadSession = session;
                    // The values are copied into effectively final locals because the lambda may
                    // run later from the connect callback.
                    Runnable submitTask = () -> dispatchUpload(listener, userPhoneId, pkgName, uploadPath,
                            uploadSession, saveTargetDir, fileMimeType);
                    // With isQueryCloudStorage the file is not submitted here. The model is cached
                    // and the client is asked to query cloud storage for the package instead.
                    if (isQueryCloudStorage) {
                        cachePendingModel(uploadModel);
                    }
                    // Without a connected client, it runs initClient first and continues from
                    // onConnectSuccess, on whatever thread the client reports on.
                    if (!isClientConnected(userPhoneId)) {
                        Log.warn("OBSUploader", " upload ws client not ready , try to init and upload");
                        Bundle bundle = new Bundle();
                        bundle.putString("userPhoneId", userPhoneId);
                        initClient(bundle, new UploadWsClient.ConnectListener() {
                            @Override
                            public void onConnectSuccess() {
                                if (isQueryCloudStorage) {
                                    // If the query cannot be sent after connecting, the pending
                                    // model is dropped and [10010] is posted.
                                    if (!sendPendingTask(userPhoneId, pkgName)) {
                                        failUploadWithAppError(uploadModel, listener);
                                    }
                                } else {
                                    submitTask.run();
                                }
                            }

                            @Override
                            public void onConnectFailed(String msg) {
                                // A failed connect leaves the task record saved, so a later
                                // successful initSyncAllUpload can resubmit it through doReUpload.
                                Log.error("OBSUploader", " upload ws client try init fail. Connect Failed.");
                                postErrorMessage(uploadModel,
                                        new StringBuilder("[10000] ")
                                                .append(AppContext.getContext()
                                                        .getString(R.string.streamsdk_ui_upload_app_failed)).toString(),
                                        listener);
                            }
                        });
                    } else if (isQueryCloudStorage) {
                        if (!sendPendingTask(userPhoneId, pkgName)) {
                            failUploadWithAppError(uploadModel, listener);
                        }
                    } else {
                        submitTask.run();
                    }
                    return;
                }
                DispatchConcatLogHelper.logConcatStrings(" duplicate upload ignored, pkg=", pkgName, "OBSUploader");
                // A second start for a package already queued does not resubmit; its listener
                // replaces the one on the task under way.
                bindListener(userPhoneId, pkgName, listener);
                return;
            }
            postErrorMessage(uploadModel,
                    new StringBuilder("[10005] ")
                            .append(AppContext.getContext().getString(R.string.streamsdk_ui_upload_app_failed))
                            .toString(), listener);
            return;
        }
        // A missing file takes the install-failure route: the cloud side is notified, the error is
        // posted, and any record for the package is removed.
        handleInstallFailed(new StringBuilder("[10005] ")
                        .append(AppContext.getContext().getString(R.string.streamsdk_ui_upload_app_failed))
                        .toString(), pkgName, uploadModel.toJson(), uploadModel);
    }

    // Packs the task into a bundle whose keys the work handler reads back. It also takes the wake
    // lock and, for an APK, starts the icon upload for a shortcut alongside the file.
    private static void dispatchUpload(IRequestListener listener, String userPhoneId, String pkgName,
                                       String filePath, long session, String saveTargetDir,
                                       FileMimeType fileMimeType) {
        Handler handler = workHandler;
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 65348;
            message.obj = listener;
            Bundle bundle = new Bundle();
            bundle.putString("userPhoneId", userPhoneId);
            bundle.putString("pkgName", pkgName);
            bundle.putString("filePath", filePath);
            bundle.putLong("session", session);
            bundle.putString("saveTargetDir", saveTargetDir);
            bundle.putString("fileMimeType", fileMimeType.toString());
            message.setData(bundle);
            message.sendToTarget();
        }
        setWakeLockHeld(true);
        createShortcutIfApk(userPhoneId, pkgName, filePath, session, fileMimeType);
    }

    // Submits a cached model's file, connecting first when needed. The connect-failure error is
    // posted with a null listener, so only the global listeners hear it, not the model's own
    // listener.
    public static void submitPendingUpload(String userPhoneId, UploadModel uploadModel) {
        Runnable submitTask = () -> dispatchModelUpload(uploadModel, userPhoneId);
        if (!isClientConnected(userPhoneId)) {
            Log.warn("OBSUploader", " upload ws client not ready , try to init and upload");
            Bundle bundle = new Bundle();
            bundle.putString("userPhoneId", userPhoneId);
            initClient(bundle, new UploadWsClient.ConnectListener() {
                @Override
                public void onConnectSuccess() {
                    submitTask.run();
                }

                @Override
                public void onConnectFailed(String msg) {
                    postErrorMessage(uploadModel,
                            new StringBuilder("[10000] ")
                                    .append(AppContext.getContext()
                                            .getString(R.string.streamsdk_ui_upload_app_failed)).toString(), null);
                    Log.warn("OBSUploader", " upload ws client try init fail. submit file, ignore.");
                }
            });
        } else {
            submitTask.run();
        }
    }

    // Same message layout as dispatchUpload, but every field and the listener come from the model.
    private static void dispatchModelUpload(UploadModel uploadModel, String userPhoneId) {
        Handler handler = workHandler;
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 65348;
            message.obj = uploadModel.listener;
            Bundle bundle = new Bundle();
            bundle.putString("userPhoneId", userPhoneId);
            bundle.putString("pkgName", uploadModel.pkgName);
            bundle.putString("filePath", uploadModel.filePath);
            bundle.putLong("session", uploadModel.session);
            bundle.putString("saveTargetDir", uploadModel.saveTargetDir);
            bundle.putString("fileMimeType", uploadModel.fileMimeType.toString());
            message.setData(bundle);
            message.sendToTarget();
        }
        setWakeLockHeld(true);
        createShortcutIfApk(userPhoneId, uploadModel.pkgName, uploadModel.filePath, uploadModel.session,
                uploadModel.fileMimeType);
    }

    private static void createShortcutIfApk(String userPhoneId, String pkgName, String filePath, long session,
                                            FileMimeType fileMimeType) {
        if (FileMimeType.APK == fileMimeType) {
            createShortcut(userPhoneId, pkgName, filePath, session);
        }
    }

    private static void submitWithRetry(String userPhoneId, String pkgName, long session,
                                        String targetFilePath, String saveTargetDir, FileMimeType fileMimeType,
                                        IRequestListener listener) {
        // The budget counts extra attempts. Example: a value of 2 allows up to three calls to
        // submitUpload.
        int retryCount = SdkInitConfig.getConfigItem().wssUploadFileRetryCount;
        doUploadWithRetry(userPhoneId, pkgName, session, targetFilePath, saveTargetDir, fileMimeType, listener, retryCount);
    }

    // Each failure with budget left schedules another attempt on uiCallbackHandler after
    // wssUploadFileRetryInterval ms and lowers the budget by one; only the final outcome reaches
    // the listener. Example: budget 2 and three failures give attempts at 0, 1 and 2 intervals,
    // then one onError with the last result. Retries run on the main thread and take
    // submitUpload's lock there.
    private static void doUploadWithRetry(String userPhoneId, String pkgName, long session,
                                          String targetFilePath, String saveTargetDir, FileMimeType fileMimeType,
                                          IRequestListener listener, int retryCount) {
        JSONObject result = submitUpload(userPhoneId, pkgName, session, targetFilePath, saveTargetDir,
                fileMimeType, listener);
        if (result.optBoolean("isSuccess")) {
            postSuccessResult(listener, result.toString());
            return;
        }
        if (retryCount > 0) {
            // Read once into a local, so the same handler is checked and then used for the post.
            Handler handler = uiCallbackHandler;
            if (handler != null) {
                handler.postDelayed(() -> retryUpload(retryCount, userPhoneId, pkgName, session, targetFilePath,
                                saveTargetDir, fileMimeType, listener),
                        SdkInitConfig.getConfigItem().wssUploadFileRetryInterval);
                return;
            }
        }
        // Both branches post the same error; they differ only in what they log.
        if (retryCount > 0) {
            postErrorResult(listener, result.toString());
            Log.warn("OBSUploader", "=====doUploadWithRetry retry skipped, UI_CALLBACK_HANDLER null======");
        } else {
            postErrorResult(listener, result.toString());
            Log.warn("OBSUploader", "=====doUploadWithRetry fail end======");
        }
    }

    private static void retryUpload(int retryCount, String userPhoneId, String pkgName, long session,
                                    String targetFilePath, String saveTargetDir, FileMimeType fileMimeType,
                                    IRequestListener listener) {
        Log.info("OBSUploader", "=====doUploadWithRetry retry ====== " + retryCount);
        doUploadWithRetry(userPhoneId, pkgName, session, targetFilePath, saveTargetDir, fileMimeType, listener,
                retryCount - 1);
    }

    // Progress is compared against 100, so the scale tops out at 100. APK progress is forwarded to
    // the cloud side. At 100, a non-APK task is finished here (record removed, success posted),
    // while an APK's record is left in place. A progress message is then posted whenever the main
    // handler exists.
    public static void updateProgress(float progress, UploadModel uploadModel) {
        try {
            JSONObject progressJson = new JSONObject();
            progressJson.putOpt("funcName", "update_progress");
            progressJson.putOpt("userPhoneId", uploadModel.userPhoneId);
            progressJson.putOpt("pkgName", uploadModel.pkgName);
            progressJson.putOpt("progress", progress);
            progressJson.putOpt("session", uploadModel.session);
            progressJson.putOpt("filePath", uploadModel.filePath);
            progressJson.putOpt("saveTargetDir", uploadModel.saveTargetDir);
            progressJson.putOpt("fileMimeType", uploadModel.fileMimeType.toString());
            FileMimeType apkType = FileMimeType.APK;
            if (apkType == uploadModel.fileMimeType) {
                sendExtendMessage(uploadModel.userPhoneId, progressJson.toString());
            }
            if (progress >= 100.0F) {
                // Dropping funcName and progress leaves the same fields as a stored record, which
                // gives removeRecord's exact and parsed matching the right shape.
                progressJson.remove("funcName");
                progressJson.remove("progress");
                if (apkType != uploadModel.fileMimeType) {
                    removeRecord(uploadModel.pkgName, uploadModel, progressJson.toString());
                    Bundle bundle = new Bundle();
                    bundle.putString("data", uploadModel.toJson().toString());
                    Message message = uiCallbackHandler.obtainMessage(65280, uploadModel.listener);
                    message.setData(bundle);
                    message.sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (uiCallbackHandler == null) {
            Log.info("OBSUploader", " UI_CALLBACK_HANDLER is null");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putFloat("data", progress);
        bundle.putString("uploadModel", uploadModel.toJson().toString());
        Message message = uiCallbackHandler.obtainMessage(65314, uploadModel.listener);
        message.setData(bundle);
        message.sendToTarget();
    }

    // Runs on TaskExecutor. It reads the app's label and icon, then submits the icon file over the
    // user's client with createShortcut metadata carrying the upload's session. Without a client
    // it only logs.
    private static void createShortcut(String userPhoneId, String pkgName, String apkPath, long session) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject appInfo = loadAppInfo(AppContext.getContext(), pkgName, apkPath);
                try {
                    String title = appInfo.optString("title");
                    String iconPath = appInfo.optString("iconPath");
                    JSONObject metaData = new JSONObject();
                    metaData.putOpt("action", "createShortcut");
                    metaData.putOpt("pkgName", pkgName);
                    metaData.putOpt("appName", title);
                    metaData.putOpt("session", session);
                    Log.info("OBSUploader", " submitFile == " + metaData);
                    UploadWsClient client = wsClientMap.get(userPhoneId);
                    if (client == null) {
                        Log.info("OBSUploader", " mWsClient is null ");
                    } else {
                        client.submitFile(iconPath, metaData, getEffectiveLftsBrKbps());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Matches an entry by package, or else by an identical non-empty file path; both the entry and
    // the argument need a non-empty package for either test to run. Example: the same path listed
    // under another package still counts as listed.
    public static boolean isInUploadList(String userPhoneId, String pkgName, String filePath) {
        for (String json : getUploadList(userPhoneId)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String pkg = jsonObject.optString("pkgName", "");
                if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(pkgName)) {
                    if (pkg.equals(pkgName)) {
                        return true;
                    }
                    if (TextUtils.isEmpty(filePath)) {
                        continue;
                    }
                    String path = jsonObject.optString("filePath", "");
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    if (filePath.equals(path)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Each hold acquires with a timeout of uploadFileTimeoutPeriod plus 30000 ms, so the lock
    // expires even without a release. Platform wake locks are reference counted by default, so one
    // release undoes one acquire.
    public static void setWakeLockHeld(boolean held) {
        try {
            if (wakeLock == null && held) {
                PowerManager powerManager = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SqStream::OBSUploader");
            }
            if (held) {
                wakeLock.acquire(SdkInitConfig.getConfigItem().uploadFileTimeoutPeriod + 30_000L);
            } else if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns {sourceDir, title, iconPath}, and any of them may be absent. An installed package is
    // read from PackageManager; otherwise the archive at apkPath is parsed. The icon is written
    // once as PNG to the external cache as <pkgName>.png, and the default upload drawable is used
    // if conversion fails. Any exception leaves the object as built so far.
    private static JSONObject loadAppInfo(Context context, String pkgName, String apkPath) {
        JSONObject jsonObject = new JSONObject();
        try {
            ApplicationInfo appInfo;
            PackageManager pm = context.getPackageManager();
            if (Utils.isPackageInstalled(context, pkgName)) {
                appInfo = pm.getApplicationInfo(pkgName, 0);
            } else {
                Log.debug("OBSUploader", " app is not installed, try to get info from apk");
                PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                if (packageInfo == null) {
                    Log.info("OBSUploader", " apkPath is not valid, can't getPackageArchiveInfo");
                    return jsonObject;
                }
                appInfo = packageInfo.applicationInfo;

                if (appInfo != null) {
                    // Archive info has no installed paths; setting both source dirs to apkPath
                    // lets loadLabel and loadIcon read resources from the APK file.
                    appInfo.sourceDir = apkPath;
                    appInfo.publicSourceDir = apkPath;
                }
            }

            if (appInfo != null) {
                jsonObject.putOpt("sourceDir", appInfo.sourceDir);
                jsonObject.putOpt("title", appInfo.loadLabel(pm).toString());
                // 获取图标并保存
                Drawable drawable = appInfo.loadIcon(pm);
                if (drawable != null) {
                    Bitmap bitmap = Utils.drawableToBitmap(drawable);
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.drawable.streamsdk_ic_default_upload);
                    }
                    // The file name depends only on pkgName, so different APKs of one package
                    // share a single cached icon.
                    File tempFile = new File(context.getExternalCacheDir() + File.separator + pkgName + ".png");
                    // An existing icon file is kept as it is, so a changed icon is not rewritten
                    // while the cached file exists.
                    if (!tempFile.exists()) {
                        FileOutputStream outputStream = new FileOutputStream(tempFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                    }
                    jsonObject.putOpt("iconPath", tempFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
