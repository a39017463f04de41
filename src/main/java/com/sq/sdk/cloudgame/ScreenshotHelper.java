/*
 * Drives screenshot capture of user devices through CloudAppClient. Line capture starts in one of
 * two ways: an IP request for each device carrying its temporary credentials, or a reconnect of
 * devices whose IP and license are already cached. The SDK channel keeps one listener and target
 * device, arms a timeout on the handler, and reconnects that single device. When the timeout
 * fires, handleMessage reports a connect failure through CloudSdk. The singleton lives in Holder
 * and shares the handler, interval and device list across all calls.
 */
package com.sq.sdk.cloudgame;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.utils.SpUtils;
import com.sq.sdk.cloudgame.callback.ScreenshotHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用户设备的连线截图：设备取得 IP 后由客户端建立截图连接，截图通过
 * CloudAppClient.Callback.onScreenshotUpdate 回到 CloudSdk.notifyToUpLayerScreenshotUpdate。
 * SDK 通道同一时间只等待一个截图请求（screenshotListener），超时消息为 5501。
 */
public class ScreenshotHelper implements Handler.Callback {
    private static final String TAG = "ScreenshotHelper";
    /**
     * Message code for the single pending SDK-channel request; it is removed and re-sent on each
     * requestScreenshot.
     */
    public static final int MSG_SCREENSHOT_TIMEOUT = 5501;

    /**
     * 截图保存目录，init 时设置。
     */
    public static String screenshotDir;

    /**
     * The instance is created when Holder is first touched, through class initialization.
     */
    public static class Holder {
        public static final ScreenshotHelper INSTANCE = new ScreenshotHelper();
    }

    /**
     * 主线程 Handler，回调为本对象，init 时创建。
     */
    public Handler handler;
    /**
     * 截图间隔（秒）。
     */
    public int screenshotInterval = 60;
    /**
     * Listener of the current SDK-channel request; each requestScreenshot replaces it, so only the
     * latest caller is kept.
     */
    public ICloudSdkListener screenshotListener;
    /**
     * Device ids used when a reconnect call names no device.
     */
    public List<String> userDeviceIdList;
    /**
     * Device of the latest requestScreenshot, used only in the timeout log here.
     */
    public String targetDeviceId;

    @Override
    public boolean handleMessage(Message msg) {
        // Any other message code returns false, so the Handler falls back to its default handling.
        if (msg.what == MSG_SCREENSHOT_TIMEOUT) {
            Log.d(TAG, "request screenshot timeout " + targetDeviceId);
            ((CloudSdk) CloudSdk.getInstance()).notifyScreenshotConnectFailed("request screenshot timeout");
            return true;
        }
        return false;
    }

    public void updateScreenshotInterval(int interval) {
        // 非正数保持当前间隔
        if (interval > 0) {
            // This changes only later timeouts; a timeout message already queued keeps its old
            // delay.
            screenshotInterval = interval;
            // Kept in step in milliseconds. For example, 30 becomes 30000; the long literal keeps
            // large values from overflowing int.
            ScreenshotHistory.intervalMs = interval * 1000L;
        }
    }

    /**
     * initSdkLineScreenshot 已为缺少 IP 或授权缓存的 requestCount 台设备请求 IP（请求返回后客户端自行连接），
     * 这里连接其余已有缓存的设备。
     */
    public void connectLineScreenshotDevices(int requestCount, Bundle bundle, List<String> userPhoneIds) {
        // Returns at once for a null or empty list.
        if (userPhoneIds == null || userPhoneIds.isEmpty()) {
            return;
        }
        List<String> cached = new ArrayList<>();
        for (String userPhoneId : userPhoneIds) {
            // A device is connected here only when it has both a stored IP and a license cache.
            // requestCount is logged but not otherwise used.
            if (!TextUtils.isEmpty(SpUtils.getIP(userPhoneId)) && CloudAppClient.checkIsHasLicenseCache(userPhoneId)) {
                cached.add(userPhoneId);
            }
        }
        Log.d(TAG, "connectLineScreenshotDevices requested " + requestCount + ", cached " + cached.size());
        if (!cached.isEmpty()) {
            // One call reconnects all cached devices; a null bundle is replaced by an empty one.
            CloudAppClient.connectWsScreenshotAppRestart(bundle == null ? new Bundle() : bundle, cached);
        }
    }

    /**
     * 按设备的临时凭证请求 IP 并建立截图连接；devices 为空时重新连接 setDeviceList 的设备。
     */
    public void startLineScreenshot(Bundle bundle, List<ScreenshotDevice> devices) {
        // A null bundle becomes empty, so the per-device copies below always have a source.
        Bundle base = bundle == null ? new Bundle() : bundle;
        if (devices == null || devices.isEmpty()) {
            // With no devices given, the stored list is reconnected as a copy. If that list is
            // also empty or null, nothing happens.
            if (userDeviceIdList != null && !userDeviceIdList.isEmpty()) {
                Log.d(TAG, "startLineScreenshot reconnect " + userDeviceIdList.size());
                CloudAppClient.connectWsScreenshotAppRestart(base, new ArrayList<>(userDeviceIdList));
            }
            return;
        }
        for (ScreenshotDevice device : devices) {
            // Null entries and entries without a device id are skipped silently.
            if (device == null || TextUtils.isEmpty(device.userPhoneId)) {
                continue;
            }
            // Each request gets its own copy of base, so one device's credentials don't leak into
            // the next.
            Bundle request = new Bundle(base);
            request.putString("userPhoneId", device.userPhoneId);
            // Empty credentials are left out rather than sent empty; a same-named key already in
            // base then stays in the request.
            if (!TextUtils.isEmpty(device.tempToken)) {
                request.putString("accessToken", device.tempToken);
            }
            if (!TextUtils.isEmpty(device.tempSecret)) {
                request.putString("secretKey", device.tempSecret);
            }
            if (!TextUtils.isEmpty(device.userId)) {
                request.putString("userId", device.userId);
            }
            if (device.platform != null) {
                request.putString("platform", device.platform.name());
            }
            Log.d(TAG, "startLineScreenshot requestUserPhoneIp " + device.userPhoneId);
            // No listener is passed; the result of the IP request does not come back to this
            // class.
            CloudAppClient.requestUserPhoneIp(request, null);
        }
    }

    /**
     * SDK 通道截图：记下目标设备，启动超时计时，并重连该设备的截图连接，下一张截图回给 listener。
     */
    public void requestScreenshot(Bundle bundle, ICloudSdkListener listener) {
        // bundle must not be null; a missing userPhoneId gives a null target that is still passed
        // on.
        String userPhoneId = bundle.getString("userPhoneId");
        screenshotListener = listener;
        targetDeviceId = userPhoneId;
        // Without a handler, no timeout is armed for the request.
        if (handler != null) {
            // Removing any earlier timeout restarts the clock, so only the newest request can time
            // out.
            handler.removeMessages(MSG_SCREENSHOT_TIMEOUT);
            // The delay is the interval plus 10 seconds. For example, the default 60 gives 70000
            // ms.
            handler.sendEmptyMessageDelayed(MSG_SCREENSHOT_TIMEOUT, (screenshotInterval + 10) * 1000L);
        }
        Log.d(TAG, "requestScreenshot " + userPhoneId);
        CloudAppClient.connectWsScreenshotAppRestart(bundle, Collections.singletonList(userPhoneId));
    }

    /**
     * 重新连接截图设备（如串流结束后）。isConnect 为 true 表示连接仍在，不再处理；
     * userPhoneId 为空时连接 setDeviceList 的全部设备。
     *
     * @return 是否发起了连接
     */
    public boolean connectScreenShotDevices(boolean isConnect, String userPhoneId, String accessToken, int screenshotInterval,
                                            double scale, int quality) {
        // An existing connection counts as success, and no reconnect happens.
        if (isConnect) {
            return true;
        }
        // An explicit device id takes priority over the stored list.
        List<String> userPhoneIds = !TextUtils.isEmpty(userPhoneId) ? Collections.singletonList(userPhoneId)
                : userDeviceIdList;
        if (userPhoneIds == null || userPhoneIds.isEmpty()) {
            Log.d(TAG, "connectScreenShotDevices no device");
            return false;
        }
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(accessToken)) {
            bundle.putString("accessToken", accessToken);
        }
        // A non-positive interval is left out of the bundle.
        if (screenshotInterval > 0) {
            bundle.putInt("screenshotInterval", screenshotInterval);
        }
        // scale and quality are always sent, without range checks.
        bundle.putDouble("scale", scale);
        bundle.putInt("quality", quality);
        Log.d(TAG, "connectScreenShotDevices " + userPhoneIds.size());
        // The list is copied so the client does not get the singleton list or the stored list
        // itself.
        CloudAppClient.connectWsScreenshotAppRestart(bundle, new ArrayList<>(userPhoneIds));
        return true;
    }
}
