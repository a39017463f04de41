/*
 * Downloads one file over a secure WebSocket and reports progress, completion or errors to a
 * StatsCallback. The constructor picks a download folder and builds the WsClient, and connect
 * schedules the socket open as a background task. Once connected, the client requests the file.
 * Binary frames are handed to the inherited feed and arrive at onChunk, where a FileReceiver
 * writes them and calls back into this class through FileTransfer.Callback. The socket is closed
 * on completion or on a transfer error, and connected follows the socket state reported by the
 * WsClient callbacks.
 */
package com.zallevan.client.trace.cloud;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.zallevan.client.api.StringBuilderHelper;
import com.zallevan.client.launch.LaunchParams;
import com.zallevan.client.launch.adapter.AliWyCloudAdapter;
import com.zallevan.client.player.ExceptionLogUtils;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.core.CoreMessage;
import com.cylara.acsdk.transport.BaseTransport;
import com.cylara.acsdk.transport.FileReceiver;
import com.cylara.acsdk.transport.FileTransfer;
import com.cylara.acsdk.transport.WsClient;
import com.cylara.lfts.LftsClient;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;
import com.galravex.telribex.R;

import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;


public class CloudStatsWsClient extends BaseTransport implements FileTransfer.Callback {
    /**
     * Target folder, filled in by init when the constructor gets an empty one.
     */
    private String downloadDir;
    private WsClient wsClient;
    /**
     * Created from the first file chunk's header, then reused for every later chunk handled by
     * this instance.
     */
    private FileReceiver fileReceiver;
    /**
     * Set in onConnected, and cleared on socket close, on socket error and by close().
     */
    private boolean connected;
    private StatsCallback callback;

    public CloudStatsWsClient(Context context, String dir, StatsCallback callback) {
        super("CloudStatsWsClient", 1024, 16384);
        downloadDir = dir;
        this.callback = callback;
        init(context);
    }

    /**
     * A JSONException is rethrown unchecked. onConnected catches anything this throws.
     */
    public void pullFile() {
        // Sends a pullFile action. The server answers either with binary file chunks or with a
        // JSON reply, which onJsonMessage checks for FileNotFound.
        try {
            JSONObject root = new JSONObject();
            root.put("action", "pullFile");
            wsClient.send(root.toString());
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onProgress(String uid, int progress) {
        Log.info("CloudStatsWsClient", StringBuilderHelper.concatStrings("[", uid, "] download file ").append(fileReceiver.fileName).append(", ").append(progress).append("%").toString());
        if (callback != null) {
            callback.onProgress(uid, progress);
        }
    }

    @Override
    public void onOpen(String uid, String path) {
        Log.info("CloudStatsWsClient", "onBegin uid " + uid + ", file " + path);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Closes the socket and reports the same error code as handleError, so callers see one code
     * for both transfer and socket failures.
     */
    @Override
    public void onError(String uid, Exception e) {
        Log.info("CloudStatsWsClient", StringBuilderHelper.concatStrings("onError close ws uid ", uid, ", error ").append(e.toString()).toString());
        wsClient.close(0L);
        if (callback != null) {
            callback.onError(Integer.toString(5021322), e.getMessage());
        }
    }

    /**
     * With no directory given, the app-specific external Downloads folder is used on KitKat and
     * later. Older versions, or an unavailable external folder, use a fixed path ending in the package name.
     */
    private void init(Context context) {
        if (TextUtils.isEmpty(downloadDir)) {
            File externalDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) : null;
            if (externalDir != null) {
                downloadDir = externalDir.getAbsolutePath();
            } else {
                downloadDir = new StringBuilder("/sdcard/Download/").append(context.getPackageName()).toString();
            }
        }
        // The anonymous WsClient routes socket events back into this instance: connecting triggers
        // pullFile, binary data goes to feed, and JSON replies are checked for a missing file.
        wsClient = new WsClient() {
            @Override
            public void onConnected() {
                Log.info(tag, " ===onKnockImpl=== ");
                connected = true;
                try {
                    // Catching here keeps a failed request from breaking the connect callback, but
                    // the file is then not requested on this connection.
                    pullFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClosed(int code, String reason) {
                super.onClosed(code, reason);
                Log.info(tag, " ===onCloseImpl=== " + code + ", reason " + reason);
                connected = false;
            }

            @Override
            public void handleError(Exception ex) {
                super.handleError(ex);
                Log.error(tag, new StringBuilder("===onErrorImpl=== ").append(ex.toString()).toString());
                // A socket error clears connected and reports the same code that onError uses for
                // transfer failures.
                connected = false;
                if (callback != null) {
                    callback.onError(Integer.toString(5021322), ex.getMessage());
                }
            }

            @Override
            public void onBinaryMessage(ByteBuffer data) {
                CloudStatsWsClient.this.feed(data);
            }

            @Override
            public void onJsonMessage(JSONObject root) {
                Log.info(tag, root.toString());
                String action = root.optString("action");
                String result = root.optString("result");
                // Only a pullFile reply with result FileNotFound reaches the callback, as code 404
                // with a localized message. Other JSON replies are only logged.
                if ("pullFile".equals(action) && "FileNotFound".equals(result)) {
                    if (callback != null) {
                        callback.onError(Integer.toString(404), context.getString(R.string.streamsdk_ui_err_msg_file_not_found));
                    }
                }
            }
        };
    }

    /**
     * Returns true once the open is scheduled on TaskExecutor, not once the socket is connected.
     * An empty address or any exception during setup returns false. The keystore is set on
     * wsClient before the open is scheduled, so it is in place for the wss connection.
     */
    public boolean connect(String address, String ak, String st, String appId, String uid) {
        try {
            Map query = LaunchParams.buildQuery(ak, st, appId, uid);
            if (!TextUtils.isEmpty(address)) {
                wsClient.setKeyStore(JniNative.getKeyStore(), "KEYSTORE_PASSWORD");
                String uri = String.format("wss://%s/telribex/stats", address);
                TaskExecutor.getInstance().execute(() -> {
                    openWebSocket(uid, uri, query);
                });
                return true;
            } else {
                Log.info("CloudStatsWsClient", "ws open address is null");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void openWebSocket(String uid, String uri, Map query) {
        // Uses a ready socket from AliWyCloudAdapter for this uid when one exists. Otherwise
        // WsClient opens its own connection to uri.
        Socket socket = AliWyCloudAdapter.getInstance().getAliGwWssSocket(uid);
        if (socket != null) {
            wsClient.connect(socket, uri, query);
            Log.info("CloudStatsWsClient", "ws open go via AliGw socket");
        } else {
            wsClient.connect(uri, query);
            Log.info("CloudStatsWsClient", "ws open go");
        }
    }

    @Override
    public void onChunk(int msgType, ByteBuffer data) {
        // Chunks of any other type are ignored.
        if (msgType == LftsClient.TYPE_FILE) {
            handleCoreMessage(new CoreMessage().parse(data));
        }
    }

    private void handleCoreMessage(CoreMessage message) {
        try {
            // The header is parsed as JSON. A bad header or a write failure is logged, and that
            // chunk is dropped.
            JSONObject root = new JSONObject(message.header);
            if (fileReceiver == null) {
                fileReceiver = new FileReceiver(downloadDir, root, this);
            }
            fileReceiver.write(message);
        } catch (Exception e) {
            ExceptionLogUtils.logException(e, "CloudStatsWsClient");
        }
    }

    @Override
    public void onComplete(String uid, String path) {
        Log.info("CloudStatsWsClient", "onEnd close ws uid " + uid + ", received file " + path);
        // Closes the socket once the file is received, then passes the saved path to onEnd.
        wsClient.close(0L);
        if (callback != null) {
            callback.onEnd(uid, path);
        }
    }

    /**
     * Closes only a socket that is connected, and clears connected either way.
     */
    public void close() {
        if (wsClient != null) {
            if (wsClient.isConnected()) {
                wsClient.close(0L);
            }
        }
        connected = false;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the checked exception leave unchanged. The RuntimeException
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Receives transfer events. onError gets string codes: one shared code for socket and transfer
     * failures, or 404 for a missing file.
     */
    public interface StatsCallback {
        void onProgress(String uid, int progress);
        void onEnd(String uid, String path);
        void onError(String code, String message);

    }
}
