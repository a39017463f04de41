package com.zallevan.client.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.launch.LaunchHeaders;
import com.zallevan.client.launch.PortsHelper;
import com.zallevan.client.trace.cloud.SpeedTest;
import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.transport.WsClient;
import com.cylara.utils.Log;
import com.cylara.utils.RandomUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 每台云手机(svn)一条截图/消息 websocket 通道, wss://<address:port>/setup/screenshot beside the upload
 * socket's /setup/lfts/v2, opened once the address asked for it (a request with no listener) is
 * stored. The device sends a screenshot when the channel opens,
 * {"action":"screenshot","format","image":base64}: it is saved under screenshotDir and reaches the
 * client as a screenshot update ("svn,path"). Binary messages are speed test answers. A closed or
 * failed channel is reported as a screenshot failure, unless a newer channel replaced it.
 */
public final class ScreenshotChannel {
    private static final String TAG = "ScreenshotChannel";
    /**
     * 1 sends the JSON as a binary frame; any other format sends it as text.
     */
    private static final int FORMAT_BINARY = 1;
    /**
     * Where screenshots are saved; CloudSdk.init sets it.
     */
    public static String screenshotDir;

    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final ExecutorService sendQueue = Executors.newSingleThreadExecutor();

    private ScreenshotChannel() {
    }

    public static class Holder {
        private static final ScreenshotChannel INSTANCE = new ScreenshotChannel();
    }

    public static ScreenshotChannel getInstance() {
        return Holder.INSTANCE;
    }

    private static final class Channel extends WsClient {
        private final String svn;

        Channel(String svn) {
            super(TAG);
            this.svn = svn;
            // the natives hold the key store; a host that has not started a player yet has not loaded them
            AcsSdk.loadNatives();
            setKeyStore(JniNative.getKeyStore(), "KEYSTORE_PASSWORD");
        }

        @Override
        public void onConnected() {
            Log.info(TAG, "connected " + svn);
        }

        @Override
        public void onJsonMessage(JSONObject json) {
            if (!"screenshot".equals(json.optString("action"))) {
                Log.info(TAG, svn + " " + json);
                return;
            }
            try {
                File file = new File(screenshotDir, svn + "." + new File(json.optString("format", "jpg")).getName());
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(Base64.decode(json.getString("image"), Base64.DEFAULT));
                }
                CloudAppClientInternal.postScreenshotUpdate(svn + "," + file.getPath());
            } catch (Exception e) {
                ExceptionLogUtils.logException(e, TAG);
            }
        }

        @Override
        public void onBinaryMessage(ByteBuffer byteBuffer) {
            SpeedTest.instance().onSpeedTestResult(svn, byteBuffer);
        }

        @Override
        public void onClosed(int code, String reason) {
            Log.info(TAG, "closed " + svn + " code " + code + " reason " + reason);
            if (!getInstance().channels.remove(svn, this)) {
                return;
            }
            if (code == 401 || code == 403) {
                CloudAppClientInternal.postScreenshotAuthFailed(svn);
            } else {
                CloudAppClientInternal.postScreenshotFailed(svn);
            }
        }
    }

    /**
     * Opens the channel of svn, replacing an earlier one.
     */
    public void connect(String svn, String uri, Map<String, String> params) {
        Channel old = channels.remove(svn);
        if (old != null) {
            old.close(0);
        }
        Channel channel = new Channel(svn);
        channels.put(svn, channel);
        channel.connect(uri, params);
    }

    /**
     * Opens the channel of the device whose address and aport are stored, at the address of its
     * upload socket.
     */
    public void connectDevice(Bundle bundle) {
        String svn = bundle.getString("userPhoneId");
        String address = PortsHelper.getWsLftsAddress(bundle);
        if (TextUtils.isEmpty(address)) {
            Log.info(TAG, "connectDevice no address " + svn);
            return;
        }
        connect(svn, String.format("wss://%s/setup/screenshot", address),
                LaunchHeaders.build("", RandomUtils.randomString(10), "", svn));
    }

    /**
     * For a request of a device's address made for its channel: opens the channel once the
     * address is stored.
     */
    public IRequestListener connectOnSuccess(final Bundle bundle) {
        return new IRequestListener() {
            @Override
            public void onSuccess(String result) {
                connectDevice(bundle);
            }

            @Override
            public void onError(String message) {
                Log.info(TAG, "no address " + bundle.getString("userPhoneId") + " " + message);
            }
        };
    }

    public boolean isRunning() {
        return !channels.isEmpty();
    }

    public boolean isConnected(String svn) {
        Channel channel = svn == null ? null : channels.get(svn);
        return channel != null && channel.isConnected();
    }

    public void sendText(String data, String svn) {
        Channel channel = svn == null ? null : channels.get(svn);
        if (channel != null) {
            channel.send(data);
        }
    }

    public void sendJson(JSONObject data, String svn) {
        sendText(data.toString(), svn);
    }

    public void queueJson(final JSONObject data, final String svn) {
        sendQueue.execute(new Runnable() {
            @Override
            public void run() {
                sendJson(data, svn);
            }
        });
    }

    public void sendWithFormat(JSONObject data, int format) {
        for (Channel channel : channels.values()) {
            if (format == FORMAT_BINARY) {
                channel.send(ByteBuffer.wrap(data.toString().getBytes()));
            } else {
                channel.send(data.toString());
            }
        }
    }

    private void sendAction(JSONObject action) {
        for (Channel channel : channels.values()) {
            channel.send(action.toString());
        }
    }

    public void pause() {
        try {
            sendAction(new JSONObject().put("action", "pause"));
        } catch (Exception e) {
            ExceptionLogUtils.logException(e, TAG);
        }
    }

    public void setFlag(int flag, String data) {
        try {
            sendAction(new JSONObject().put("action", "setStreamFlag").put("flag", flag).putOpt("data", data));
        } catch (Exception e) {
            ExceptionLogUtils.logException(e, TAG);
        }
    }

    public void release() {
        for (String svn : channels.keySet()) {
            Channel channel = channels.remove(svn);
            if (channel != null) {
                channel.close(0);
            }
        }
    }
}
