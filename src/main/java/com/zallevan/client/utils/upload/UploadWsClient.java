/*
 * Keeps one upload WebSocket per userPhoneId and runs LFTS file transfers over it, reporting
 * upload and install outcomes to ObsUploader. setup connects on a background executor, and
 * onConnected then builds a new LftsClient. That client sends frames through the WsClient
 * registered in ObsUploader.wsClientMap for the same userPhoneId, and its callbacks update the
 * shared upload models. JSON replies drive the storage check before an upload ("queryStorage") and
 * the install result after it ("installApk"). onClosed and handleError feed a reconnect loop in
 * which reSetup posts reSetupInternal on the handler, which closes everything, resolves the
 * address again and calls setup. shutdown clears reopenEnabled, which ends that loop, and each
 * notable event goes to TraceReporter through reportEvent.
 */
package com.zallevan.client.utils.upload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zallevan.client.api.ExceptionErrorLogHelper;
import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IntConcatLogHelper;
import com.zallevan.client.api.StringInfoLogHelper;
import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;
import com.zallevan.client.config.SdkInitConfig;
import com.zallevan.client.launch.LaunchHeaders;
import com.zallevan.client.launch.PlayerLauncher;
import com.zallevan.client.launch.PortsHelper;
import com.zallevan.client.launch.adapter.AliWyCloudAdapter;
import com.zallevan.client.player.LogBuilderUtils;
import com.zallevan.client.trace.TraceReporter;
import com.zallevan.client.utils.PackageInstallMessageUtils;
import com.zallevan.client.utils.ScreenMonitor;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.transport.WsClient;
import com.cylara.lfts.LftsClient;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.cylara.utils.RandomUtils;
import com.cylara.utils.TaskExecutor;
import com.galravex.telribex.R;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import lombok.SneakyThrows;

import org.json.JSONObject;


public class UploadWsClient extends WsClient {

    /**
     * Receives connect success and failure; it may be null, and every caller checks it first.
     */
    private ConnectListener listener;
    /**
     * Only shutdown clears this flag, and handleError sets it again after a certificate path
     * failure. reSetupInternal and onClosed read it to decide whether a reconnect may follow.
     */
    private boolean reopenEnabled = true;
    /**
     * Seeded from config here and read from config again in reopenOrFail, so later config changes
     * take effect on the next close.
     */
    private int maxRetryCount = SdkInitConfig.getConfigItem().uploadRetryCount;
    /**
     * Delay before a posted reconnect runs. onClosed raises it to at least 1100 ms: a configured
     * 500 becomes 1100, while 3000 stays 3000.
     */
    private long retryDelayMs = SdkInitConfig.getConfigItem().uploadRetryDelayed;
    /**
     * Counts the closes since the last successful connect that went through reopenOrFail.
     * onConnected sets it back to 0.
     */
    private int retryCount = 0;
    /**
     * Holds "host:port" without a scheme; setup builds the wss URL from it and reportEvent splits
     * it on ':'.
     */
    private String wsAddress;
    /**
     * Per userPhoneId choice between the two keystores from JniNative. putOldCert creates it on
     * first use, and a missing entry means the new keystore.
     */
    private Map<String, Boolean> oldCertMap;
    /**
     * Most recently posted reconnect, kept so that a later reSetup can remove it from the handler
     * before posting another.
     */
    private Runnable reSetupTask;
    private boolean reSetupPending = false;
    /**
     * setup sets CONNECTING, onConnected sets CONNECTED, and onClosed or a failed connect sets
     * CLOSED. setup only starts a connect from CLOSED.
     */
    public enum WsState {CONNECTING, CONNECTED, CLOSED}

    private WsState wsState = WsState.CLOSED;
    /**
     * Runs the delayed reconnects; when the caller passes null, the main looper's handler is used.
     */
    private Handler handler;
    /**
     * Recreated on each successful connect and set to null by setup and closeWsAndLifts. Readers
     * copy it to a local first or check it for null.
     */
    private LftsClient lftsClient;
    private String userPhoneId;

    public UploadWsClient(String wsBaseAddress, String userPhoneId, Handler handler) {
        super(wsBaseAddress);
        this.userPhoneId = userPhoneId;
        if (handler != null){
            this.handler = handler;
        } else {
            this.handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Resubmits every stored model that has a file path; onConnected calls this once the new LFTS
     * client exists. The values are copied into a list first, because the loop removes models for
     * the same user while it runs.
     */
    private void resubmitPendingUploads() {
        Map<String, UploadModel> pending = ObsUploader.getModelMap(userPhoneId);
        if (pending.isEmpty()) {
            return;
        }
        ArrayList<UploadModel> pendingList = new ArrayList<>(pending.values());
        Log.info("UploadWsClient", new StringBuilder("resubmitPendingUploadsIfAny: pending=")
                .append(pendingList.size()).append(", userPhoneId=").append(userPhoneId).toString());
        for (UploadModel model : pendingList) {
            if (model == null || TextUtils.isEmpty(model.filePath)) {
                continue;
            }
            // Drops the model's existing entries by package before handing it to
            // submitPendingUpload again.
            ObsUploader.removeModelsByPkg(userPhoneId, model.pkgName);
            StringInfoLogHelper.appendAndLogInfo(new StringBuilder().append("resubmitPendingUploadsIfAny: resubmit pkg="), model.pkgName, "UploadWsClient");
            ObsUploader.submitPendingUpload(userPhoneId,model);
        }
    }

    /**
     * Returns false when no map exists yet or when the id has no entry, so the new keystore is the
     * default.
     */
    private boolean isOldCert(String id) {
        if (oldCertMap == null) {
            return false;
        }
        Boolean isOld = oldCertMap.get(id);
        return isOld == null ? false : isOld;
    }

    /**
     * Loads the keystore chosen by isOldCert with a fixed password. An exception is only printed,
     * and setup goes on to connect anyway.
     */
    private void openTls() {
        try {
            boolean isOldCert = isOldCert(userPhoneId);
            Log.info("UploadWsClient", "== openTLS == useOldCert:" + isOldCert);
            String password = "<KEYSTORE_PASSWORD>";
            setKeyStore(JniNative.getKeyStore(isOldCert), password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the handler after the reSetup delay. When reopening is disabled it only clears the
     * pending flag. Otherwise it closes the socket and LFTS client, asks PortsHelper for the
     * current address using a Bundle that carries userPhoneId, and adopts that address if it
     * differs before calling setup.
     */
    private void reSetupInternal() {
        Log.info("UploadWsClient", hashCode() + "============Rowan reSetupInternal ========== ");
        if (!reopenEnabled) {
            Log.info("UploadWsClient", " not need reopen return .");
            reSetupPending = false;
            return;
        }
        closeWsAndLifts();

        Bundle intent = new Bundle();
        intent.putString("userPhoneId", userPhoneId);
        String ip = PortsHelper.getWsLftsAddress(intent);
        if (!wsAddress.equals(ip)) {
            wsAddress = ip;
            DispatchConcatLogHelper.logConcatStrings("wsclient reSetup the ip has changed and update to ", ip, "UploadWsClient");
        }
        setup(wsAddress);
        reSetupPending = false;
    }

    /**
     * Debounces reconnects: each call cancels the task still waiting and posts a new one after
     * retryDelayMs. For example, two calls 300 ms apart with a 1100 ms delay give one reconnect,
     * 1100 ms after the second call.
     */
    public void reSetup() {
        Log.info("UploadWsClient", "== reSetup == ");
        if (reSetupPending) {
            handler.removeCallbacks(reSetupTask);
        }
        reSetupPending = true;
        reSetupTask = () -> reSetupInternal();
        handler.postDelayed(reSetupTask, retryDelayMs);
    }

    /**
     * True only when the screen is on and came on less than 1000 ms ago. If it came on at t, a
     * check at t+400 is true and a check at t+1500 is false.
     */
    private boolean isScreenOnRecently() {
        boolean isScreenOn = ScreenMonitor.getInstance().isScreenOn();
        long lastScreenOnTime = ScreenMonitor.getInstance().getScreenOnTime();
        long currentTime = System.currentTimeMillis();
        Log.debug("UploadWsClient", "isScreenOn " + isScreenOn + " lastScreenOnTime:" + lastScreenOnTime + " currMills:" + currentTime);
        return (isScreenOn && (currentTime - lastScreenOnTime) < 1000L );
    }


    /**
     * Asks the peer for storage details for pkgName. It returns true only when the message was
     * sent on a connected socket; the reply arrives in onJsonMessage under "queryStorage".
     */
    public boolean queryCloudStorage(String pkgName) {
        try {
            if (TextUtils.isEmpty(pkgName)) {
                return false;
            }
            JSONObject json = new JSONObject();
            json.put("action", "queryStorage");
            json.put("userPhoneId", userPhoneId);
            json.put("pkgName", pkgName);
            Log.info("UploadWsClient", "queryCloudStorage on Upload socket isConnected " + isConnected() + " json: " + json.toString());
            if (isConnected()) {
                send(json.toString());
                return true;
            }
            return false;
        } catch (Exception e) {
            ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("queryCloudStorage "), "UploadWsClient");
            return false;
        }
    }

    /**
     * Wraps msg in an inner object with action "_sdk2cloudapp", inside an outer "extend_message"
     * object that carries boxid only when userPhoneId is set. Nothing is sent while socketClient
     * is null, but the JSON is still logged.
     */
    public void sendExtendMessage(String msg) {
        try {
            JSONObject json = new JSONObject();
            json.putOpt("action" , "_sdk2cloudapp");
            json.putOpt("message", msg);

            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("action","extend_message");
            if(!TextUtils.isEmpty(userPhoneId)){
                jsonObject.putOpt("boxid",userPhoneId);
            }
            jsonObject.putOpt("data", json);
           if(socketClient != null){
                send(jsonObject.toString());
           }else{
               Log.error("UploadWsClient", "sendExtendMessage ws client is null");
           }
            Log.info("UploadWsClient", "sendExtendMessage on uploadWsClient socket " + jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: state and retry count are reset first, then any previous LFTS client is
     * released and a new one is built. Only after that are pending uploads resubmitted, the
     * listener told and code 200 reported.
     */
    @Override
    public void onConnected() {
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder(" onKnockImpl mLfts = ").append(lftsClient).append(", userPhoneId = "), userPhoneId, "UploadWsClient");
        wsState = WsState.CONNECTED;
        retryCount = 0;
        if (lftsClient != null) {
            lftsClient.release();
        }
        lftsClient = new LftsClient(AppContext.getContext(), null, 1000L,
                SdkInitConfig.getConfigItem().uploadFileTimeoutPeriod) {
            @Override
            public boolean sendBuffer(ByteBuffer buf) {
                try {
                    WsClient transport = ObsUploader.wsClientMap.get(userPhoneId);
                    if (transport != null) {
                        transport.send(buf);
                        return true;
                    }
                } catch (Exception e) {
                    ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("sendBuffer : exception => "), "UploadWsClient");
                }
                return false;
            }

            @Override
            public void onSuccess(String fileId, String fileName, String filePath) {
                super.onSuccess(fileId, fileName, filePath);
                try {
                    UploadModel uploadModel = ObsUploader.getModelMap(userPhoneId).get(fileId);
                    if (uploadModel != null) {
                        // A progress of exactly 100 is what onClosed looks for on code 1006 to
                        // treat the upload as installed.
                        uploadModel.progress = 100;
                        ObsUploader.updateProgress(100, uploadModel);
                    }
                    final Bundle extras = null;
                    final int errorCode = 10011;
                    final String message = "success";
                    reportEvent(uploadModel == null ? "" : uploadModel.pkgName, extras, filePath, errorCode, message);
                    Log.info("UploadWsClient", "onSuccess: " + fileId + ", " + fileName + ", " + filePath + "," + ObsUploader.getUploadList(userPhoneId));
                } catch (Exception e) {
                    ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("onSuccess : exception => "), "UploadWsClient");
                }
            }

            @Override
            public void onFailure(String fileId, String fileName, long totalSize, String filePath, Exception e) {
                super.onFailure(fileId, fileName, totalSize, filePath, e);
                Log.info("UploadWsClient", "onFailure: " + fileId + ", " + fileName + ", " + totalSize + ", " + e);
                try {
                    UploadModel model = ObsUploader.getModelMap(userPhoneId).get(fileId);
                    if (model != null) {
                        String errMsg = "[10001]" + " " + AppContext.getContext().getString(R.string.streamsdk_ui_upload_app_failed);
                        if (PackageInstallMessageUtils.isSpaceNotEnough(e.getMessage())) {
                            errMsg = "[10001]" + " " + AppContext.getContext().getString(R.string.streamsdk_ui_upload_space_not_enough) + "，" + AppContext.getContext().getString(R.string.streamsdk_ui_upload_app_failed);
                        }
                        ObsUploader.postErrorMessage(model, errMsg, model.listener);
                        ObsUploader.failInstall(model.userPhoneId, model.pkgName, errMsg);
                        reportEvent(model.pkgName, null, model.toString(), 10001, errMsg + " : " + e.getMessage());
                        ObsUploader.removeRecord(model.pkgName, model, model.toJson().toString());
                    }
                } catch (Exception e1) {
                    ExceptionErrorLogHelper.appendMessageAndLogError(e1, new StringBuilder("lift onFailure: "), "UploadWsClient");
                }
            }

            @Override
            public void onProgress(String fileId, String fileName, float progress, float speed) {
                super.onProgress(fileId, fileName, progress, speed);
                UploadModel model = ObsUploader.getModelMap(userPhoneId).get(fileId);
                if (model != null) {
                    try {
                        float speedBytes = speed / 8.0F;
                        BigDecimal b = new BigDecimal(speedBytes);
                        speedBytes = b.setScale(2,
                                RoundingMode.HALF_UP).floatValue();
                        model.speed = speedBytes;
                        model.progress = progress * 100;
                        ObsUploader.updateProgress(progress * 100, model);
                    } catch (Exception e) {
                        ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("onProgress: exception => "), "UploadWsClient");
                        reportEvent(model.pkgName, null, model.filePath, 10001, e.getMessage());
                    }
                }
            }
        };
        resubmitPendingUploads();
        if (listener != null) {
            listener.onConnectSuccess();
        }
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder("Rowan onKnockImpl:: onConnectSuccess "), userPhoneId, "UploadWsClient");

        // Connection success is reported with empty package and status and code 200.
        final String path = "";
        final Bundle extras = null;
        final String default_status = "";
        final int errorCode = 200;
        final String message = "success";
        reportEvent(path, extras, default_status, errorCode, message);

    }

    /**
     * Synchronized, and acts only in the CLOSED state. Returns true once a connect is scheduled on
     * the executor, not when it has succeeded. A connect error sets CLOSED and calls onConnectFailed
     * without retrying.
     */
    public synchronized boolean setup(String address) {
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder().append(hashCode()).append(" == setup == wsAddress:").append(address)
                .append(", mWsBaseAddress "), wsAddress, "UploadWsClient");
        // The address is stored before the state check, so a call rejected because of the state
        // still changes wsAddress.
        wsAddress = address;
        WsState state = wsState;
        // Proceeds only from CLOSED; a second call while connecting or connected returns false and
        // does nothing.
        if (state != WsState.CONNECTING && state != WsState.CONNECTED) {
            LftsClient client = lftsClient;
            // The leftover LFTS client is stopped and cleared, so onBinaryMessage drops frames
            // until onConnected creates a new one.
            if (client != null) {
                client.stop();
                lftsClient = null;
            }
            // The keystore is chosen again on every attempt, so a switch made by handleError
            // applies to the next connect.
            openTls();
            Map headers = LaunchHeaders.build("", RandomUtils.randomString(10), "", userPhoneId);
            if (!TextUtils.isEmpty(address)) {
                // CONNECTING is set before the task is queued, so a concurrent setup call made
                // meanwhile is rejected by the state check.
                wsState = WsState.CONNECTING;
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.info("UploadWsClient", "== uploadWs setup == tcp connect start");
                            wsState = WsState.CONNECTING;
                            // Uses a ready socket from the adapter for this userPhoneId when one
                            // exists, or lets WsClient open its own connection otherwise.
                            Socket socket = AliWyCloudAdapter.getInstance().getAliGwWssSocket(userPhoneId);
                            if (socket != null) {
                                connect(socket, String.format("wss://%s/setup/lfts/v2", address), headers);
                            } else {
                                connect(String.format("wss://%s/setup/lfts/v2", address), headers);
                            }
                            Log.info("UploadWsClient", "== Rowan uploadWs wss://%s/setup/lfts/v2 == open SUCCESS " + address);
                        } catch (Exception e) {
                            ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("== setup == tcp connect error:"), "UploadWsClient");
                            if (listener != null) {
                                listener.onConnectFailed(e.getMessage());
                            }
                            wsState = WsState.CLOSED;
                        }
                    }
                });
                return true;
            }
            Log.info("UploadWsClient", "wsclient open  wsAddress is null");
            return false;
        }
        Log.info("UploadWsClient", new StringBuilder("== setup == mWsState:").append(wsState).append(" return; ======").toString());
        return false;
    }

    @Override
    public void onJsonMessage(JSONObject jsonObject) {
        super.onJsonMessage(jsonObject);
        Log.info("UploadWsClient", " onMessageImpl = " + jsonObject);
        try {
            String action = jsonObject.optString("action");
            switch (action) {
                // Reports 10009 when a model exists, then handles "success", "rejected" or "fail".
                // Whatever the result, including an unrecognized one, the record is removed and
                // the wake lock is released afterwards.
                case "installApk": {
                    String result = jsonObject.optString("result");
                    String pkgName = jsonObject.optString("pkgName");
                    JSONObject data = new JSONObject();
                    UploadModel uploadModel = ObsUploader.getModelByPkg(userPhoneId, pkgName);

                    if (uploadModel != null) {
                        reportEvent(pkgName, null, uploadModel.toString(), 10009, "action-installApk : " + jsonObject.toString());
                    }
                    if ("success".equals(result)) {
                        try {
                            dealInstallSuccess(uploadModel, pkgName);
                            deleteCloudCacheFile(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if ("rejected".equals(result)) {
                        ObsUploader.handleInstallFailed(AppContext.getContext().getString(R.string.streamsdk_ui_install_app_failed), pkgName, data, uploadModel);
                    } else if ("fail".equals(result)) {
                        // Falls back to stdout when stderr is empty. The parsed failure code is
                        // appended straight onto the message, and some codes also cause the cached
                        // file on the peer to be deleted.
                        String stderr = jsonObject.optString("stderr");
                        if (TextUtils.isEmpty(stderr)) {
                            stderr = jsonObject.optString("stdout");
                        }
                        String errorMessage = AppContext.getContext().getString(R.string.streamsdk_ui_install_app_fail);
                        String installFailedCode = PackageInstallMessageUtils.parseFailureCode(stderr);
                        if (!TextUtils.isEmpty(installFailedCode)) {
                            errorMessage = errorMessage + installFailedCode;
                        }
                        Log.info("UploadWsClient", String.format(" handleInstallFailed  , stdout is %s  , stderr is %s ", jsonObject.optString("stdout"), stderr));
                        if (PackageInstallMessageUtils.shouldDeleteCache(installFailedCode)) {
                            Log.info("UploadWsClient", String.format(" deleteCloudCacheFile  , installFailedCode is %s  , root is %s ", installFailedCode, jsonObject));
                            deleteCloudCacheFile(jsonObject);
                        }
                        ObsUploader.handleInstallFailed(errorMessage, pkgName, data, uploadModel);
                    }
                    if (uploadModel != null) {
                        ObsUploader.removeRecord(pkgName, uploadModel, uploadModel.toJson().toString());
                    } else {
                        // Without a model, the record is found by the package name alone.
                        ObsUploader.removeRecord(pkgName, new UploadModel(userPhoneId, pkgName, 0L, "", "", FileMimeType.FILES, null), "");
                    }
                    ObsUploader.setWakeLockHeld(false);
                    break;
                }
                // The model is looked up among active uploads first and then taken from the
                // pending models. With neither, install fails with 10005 and the method returns.
                case "queryStorage": {
                    String pkgName = jsonObject.optString("pkgName");
                    JSONObject data = jsonObject.optJSONObject("data");
                    UploadModel uploadModel = ObsUploader.getModelByPkg(userPhoneId, pkgName);
                    if(uploadModel != null){reportEvent(pkgName, null, uploadModel.toString(), 10010, "action-queryStorage : " + jsonObject.toString());}

                    if (uploadModel == null) {
                        uploadModel = ObsUploader.removePendingModel(userPhoneId, pkgName);
                    }
                    if (uploadModel == null) {
                        Log.error("UploadWsClient", "get upload Model error");
                        String errMsg = "[10005]" + " " + AppContext.getContext().getString(R.string.streamsdk_ui_upload_app_failed);
                        ObsUploader.handleInstallFailed(errMsg, pkgName, null, null);
                        return;
                    }

                    // When "data" is absent, the upload is submitted without any space check.
                    if (data != null) {
                        long total = data.optLong("total_storage", -1);
                        long avail = data.optLong("avail_storage", -1);
                        String availStr;
                        // Values under 1 MiB are shown in KB and others in MB: 512000 gives
                        // "500.00KB" and 2097152 gives "2.00MB".
                        if (avail < (1024 * 1024)) {
                            availStr = String.format("%.2fKB", avail / 1024.0);
                        } else {
                            availStr = String.format("%.2fMB", avail / 1024.0 / 1024.0);
                        }
                        Log.info("UploadWsClient", "queryStorage total = " + String.format("%.2f", (total / 1024.0 / 1024.0)) + "MB, avail = " + availStr);

                        // avail为-1表示不判断容量直接上传
                        if (avail != -1) {
                            Log.info("UploadWsClient", "queryStorage uploadModel1 = " + uploadModel);
                            File file = new File(uploadModel.filePath);
                            if (file.exists()) {
                                long fileSize = file.length();
                                // The local file size is scaled by the APK ratio or the general
                                // ratio from config. For example, a 100 MB APK with ratio 2 needs
                                // more than 200 MB free, so 150 MB available fails. Availability
                                // below the configured minimum fails too.
                                boolean spaceNotEnough = fileSize * (uploadModel.fileMimeType == FileMimeType.APK ? SdkInitConfig.getConfigItem().uploadApkSizeRatio : SdkInitConfig.getConfigItem().uploadFileSizeRatio) > avail;
                                if (spaceNotEnough || avail < SdkInitConfig.getConfigItem().uploadMinimumAvailableStorage) {
                                    // On failure the install is failed, the package's models are
                                    // removed, and code 10007 is reported with avail and fileSize
                                    // in the extras.
                                    String errMsg = "[10001]" + " " + String.format(AppContext.getContext().getString(R.string.streamsdk_ui_install_app_failed_space_not_enough), availStr);
                                    ObsUploader.handleInstallFailed(errMsg, pkgName, null, uploadModel);
                                    ObsUploader.removeModelsByPkg(userPhoneId, pkgName);
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("avail", avail);
                                    bundle.putLong("fileSize", fileSize);
                                    reportEvent(uploadModel.pkgName, bundle, uploadModel.toString(), 10007,  errMsg);
                                } else {
                                    ObsUploader.submitPendingUpload(userPhoneId, uploadModel);
                                }
                            } else {
                                // A model whose local file is gone fails with 10005 instead of
                                // being uploaded.
                                String errMsg = "[10005]" + " " + AppContext.getContext().getString(R.string.streamsdk_ui_upload_app_failed);
                                ObsUploader.handleInstallFailed(errMsg, pkgName, null, uploadModel);
                            }
                        } else {
                            Log.error("UploadWsClient", "queryStorage avail is -1");
                            ObsUploader.submitPendingUpload(userPhoneId, uploadModel);
                        }

                    } else {
                        Log.error("UploadWsClient", "queryStorage dataJson is null");
                        ObsUploader.submitPendingUpload(userPhoneId, uploadModel);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("onMessageImpl error "), "UploadWsClient");
        }
    }

    @Override
    public void onBinaryMessage(ByteBuffer bytes) {
        try {
            bytes.order(ByteOrder.BIG_ENDIAN);
            short header = bytes.getShort(0);
            if (LftsClient.isLftsFrame(header)) {
                LftsClient lftsClient = this.lftsClient;
                if (lftsClient != null) {
                    lftsClient.handleBinary(bytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClosed(int code, String reason) {
        super.onClosed(code, reason);
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder().append(" ===onCloseImpl=== ").append(code).append(", reason ").append(reason).append(", usePhoneId "), userPhoneId, "UploadWsClient");

        wsState = WsState.CLOSED;

        final String pkgName = "";
        final Bundle extras = null;
        final String status = "wsclient-onCloseImpl";
        final int errorCode = code;
        final String message = reason;
        reportEvent(pkgName, extras, status, errorCode, message);

        if (code == 1006) {
            Log.info("UploadWsClient", "onCloseImpl 1006, check is exist the uploading progress in 100% ");
            Map<String, UploadModel> uploadModels;
            uploadModels = ObsUploader.getModelMap(userPhoneId);
            for (Map.Entry<String, UploadModel> entry : uploadModels.entrySet()) {
                UploadModel useModelEntry = entry.getValue();
                if (useModelEntry != null) {
                    Log.info("UploadWsClient", new StringBuilder("onCloseImpl 1006, check uploadModel ").append(useModelEntry.progress).toString());
                    if (useModelEntry.progress == 100) {
                        dealInstallSuccess(useModelEntry, useModelEntry.pkgName);
                    }
                }
            }
        }

        closeWsAndLifts();

        // Config values of 1000 ms or less are replaced by 1100 ms.
        retryDelayMs = SdkInitConfig.getConfigItem().uploadRetryDelayed <= 1000 ? 1100L : SdkInitConfig.getConfigItem().uploadRetryDelayed;
        if (reopenEnabled) {
            boolean onRecently = isScreenOnRecently();
            // A close just after the screen came on reconnects without counting toward retryCount;
            // any other close goes through the retry limit in reopenOrFail.
            if (onRecently) {
                Log.info("UploadWsClient", "Reopen from screen off");
                reSetup();
            } else {
                reopenOrFail(code, reason);
            }
        } else {
            Log.info("UploadWsClient", "onConnectFailed no Reopen");
            if (listener != null) {
                // The listener receives "code:reason", for example "1006:abnormal".
                listener.onConnectFailed(code + ":" + reason);
            }
        }
    }

    @Override
    public void handleError(Exception ex) {
        super.handleError(ex);
        ExceptionErrorLogHelper.appendMessageAndLogError(ex, new StringBuilder("==> onErrorImpl "), "UploadWsClient");
        if (ex instanceof SSLHandshakeException) {
            if (ex.getMessage().contains("CertPathValidatorException")) {
                boolean old = !isOldCert(userPhoneId);
                putOldCert(userPhoneId, old);
                reopenEnabled = true;
            }
        }
        final String pkgName = "";
        final Bundle extras = null;
        final String status = "wsclient-onErrorImpl";
        final int errorCode = 10000;
        final String message = ex.getMessage();
        reportEvent(pkgName, extras, status, errorCode, message);
    }


    public void setConnectListener(ConnectListener listener) {
        this.listener = listener;
    }

    /**
     * The text is dropped silently while no LFTS client exists.
     */
    public void sendToLfts(String text) {
        if (lftsClient != null) {
            lftsClient.send(text);
        }
    }

    /**
     * Fills a Bundle for TraceReporter, creating one when extras is null. A wsAddress such as
     * "host:8443" splits into address "host" and aport "8443". userId comes from the launcher's
     * cache, and path is stored as pkgName.
     */
    public void reportEvent(String path, Bundle extras, String status, int errorCode, String message) {
        if (extras == null) {
            extras = new Bundle();
        }
        String ws = getWsAddress();
        try {
            if (!TextUtils.isEmpty(ws) && ws.contains(":")) {
                String[] address = ws.split(":");
                extras.putString("address", address[0]);
                extras.putString("aport", address[1]);
            }
            extras.putString("userId", PlayerLauncher.getInstance().getCachedString("userId", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty userPhoneId field keeps any value the caller already put in extras.
        extras.putString("userPhoneId", TextUtils.isEmpty(userPhoneId) ? extras.getString("userPhoneId") : userPhoneId);
        extras.putString("wsAddress", ws);
        extras.putString("pkgName", path);

        TraceReporter.getInstance().report(extras, path, errorCode, message, status);
    }

    /**
     * Forwards a request with its timeout to the LFTS client and returns its reply, or null when
     * no client exists.
     */
    public String callLfts(String fileId, JSONObject data, int timeoutMillis) {
        if (lftsClient != null) {
            return lftsClient.request(fileId, data, timeoutMillis);
        }
        Log.error("UploadWsClient", "mLfts is null");
        return null;
    }

    /**
     * Queues a file on LFTS and returns its id, which the LFTS callbacks carry as fileId; null
     * while no LFTS client exists.
     */
    public String submitFile(String path, JSONObject meta, int kbps) {
        LftsClient client = lftsClient;
        return client == null ? null : client.submitFile(path, meta, kbps);
    }

    /**
     * Does nothing while no LFTS client exists.
     */
    public void cancelTask(String fileId) {
        LftsClient client = lftsClient;
        if (client != null) {
            client.cancelTask(fileId);
        }
    }

    /**
     * Closes for good: unlike closeWsAndLifts, no reconnect follows.
     */
    public void shutdown(int errorCode) {
        reopenEnabled = false;
        closeWsAndLifts(errorCode);
    }

    public String getWsAddress() {
        return this.wsAddress;
    }

    /**
     * onConnectSuccess fires after each successful connect. onConnectFailed receives "code:reason" or an
     * exception message.
     */
    public static interface ConnectListener {
        void onConnectSuccess();

        void onConnectFailed(String errMsg);
    }

    /**
     * Records which keystore isOldCert should report for this id, creating the map on first use.
     */
    private void putOldCert(String id, boolean old) {
        if (oldCertMap == null) {
            oldCertMap = new HashMap<>();
        }
        oldCertMap.put(id, old);
    }

    /**
     * Finds the record data: from the model when one is given, otherwise from the stored upload
     * list, matching each JSON entry's "pkgName". With no match an empty object is used. The
     * success handling and model removal at the end still run when that lookup throws.
     */
    private void dealInstallSuccess(UploadModel uploadModel, String pkgName) {
        try {
            Log.info("UploadWsClient", "dealInstallSuccess Begin: " + pkgName);
            JSONObject data = new JSONObject();
            if (uploadModel == null) {
                Iterator<String> i = ObsUploader.getUploadList(userPhoneId).iterator();
                while (i.hasNext()) {
                    String jsonUploadModel = i.next();
                    JSONObject jsonUploadModelObj = new JSONObject(jsonUploadModel);
                    String pkgName1 = jsonUploadModelObj.optString("pkgName");
                    if (pkgName.equals(pkgName1)) {
                        data = jsonUploadModelObj;
                        break;
                    }
                }
            } else {
                data = uploadModel.toJson();
            }
            ObsUploader.removeRecord(pkgName, uploadModel, data.toString());
        } catch (Exception e) {
            ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("dealInstallSuccess: "), "UploadWsClient");
        }
        ObsUploader.handleInstallApkSuccess(uploadModel);
        ObsUploader.removeModelsByPkg(userPhoneId, pkgName);
        Log.info("UploadWsClient", "dealInstallSuccess End: " + pkgName);
    }

    /**
     * Uses error code 0 for internal closes that are followed by a reconnect.
     */
    private void closeWsAndLifts() {
        Log.info("UploadWsClient", "closeWsAndLifts entry ");
        closeWsAndLifts(0);
    }

    /**
     * Releases and clears the LFTS client first, then closes the socket only when it exists and is
     * neither closed nor closing, so a repeated call does not close it twice.
     */
    public void closeWsAndLifts(int errorCode) {
        IntConcatLogHelper.logConcatInt("closeWsAndLifts entry ", errorCode, "UploadWsClient");
        if (lftsClient != null) {
            Log.info("UploadWsClient", "----- close Lfts close-----");
            lftsClient.release();
            lftsClient = null;
        }

        if (socketClient != null && !socketClient.isClosed() && !socketClient.isClosing()) {
            try {
                close(errorCode);
            } catch (Exception e) {
                ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("close ws , exception => "), "UploadWsClient");
            }
        }
    }

    @SneakyThrows
    private void deleteCloudCacheFile(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        String filePath = jsonObject.getString("filename");
        JSONObject deleteFileJson = new JSONObject();
        deleteFileJson.put("action", "deleteFile");
        deleteFileJson.put("filename", filePath);
        Log.info("UploadWsClient", new StringBuilder("deleteCloudCacheFile ").append(deleteFileJson.toString()).toString());
        send(deleteFileJson.toString());
    }

    /**
     * The limit is read from config again on each call. retryCount is raised before the check, so
     * with a limit of 3 the first three closes reconnect and the fourth calls onConnectFailed. onConnected
     * resets the count.
     */
    private void reopenOrFail(int code, String reason) {
        // The limit is checked after the increment.
        maxRetryCount = SdkInitConfig.getConfigItem().uploadRetryCount;
        ++retryCount;
        StringInfoLogHelper.appendAndLogInfo(new StringBuilder("Reopen ").append(retryCount).append(" / ").append(maxRetryCount).append(" Delayed ").append(retryDelayMs).append("ms userPhoneId "), userPhoneId, "UploadWsClient");
        if (retryCount <= maxRetryCount) {
            reSetup();
        } else {
            LogBuilderUtils.appendAndLog(new StringBuilder("onConnectFailed ").append(retryCount).append(" / "), maxRetryCount, "UploadWsClient");
            if (listener != null) {
                listener.onConnectFailed(code + ":" + reason);
            }
        }
    }
}
