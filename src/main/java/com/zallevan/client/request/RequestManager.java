/*
 * Keeps one process-wide IRequestV2 in sRequest. getInstance creates it lazily, and init replaces
 * it when the player type or CloudAppClientInternal.Config.useClientToken now calls for another
 * class, carrying the session bundle over. Each request*() method wraps one call of the current
 * request in a Call lambda and passes it to execute. execute runs it on TaskExecutor, counts it in
 * sRequesting for isRequesting, and turns the result or exception into onSuccess or onError.
 * setPlayerType has to be called before the request is created or re-inited for the RTSA classes
 * to be chosen.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.PlayerType;
import com.zallevan.client.player.SdkInitConfigHelper;
import com.zallevan.client.request.cpc.HttpDomainHelper;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the current platform request (SQC API) of the session: an IRequestV2 chosen by player type
 * and by whether client-token endpoints are used. The request*() methods run one call of it on a
 * worker thread and report to an IRequestListener.
 */
public final class RequestManager {
    private static final String TAG = "RequestManager";

    /**
     * volatile so that the unlocked first read in getInstance sees a fully built request.
     */
    private static volatile IRequestV2 sRequest;
    /**
     * Only setPlayerType changes this, and it ignores null.
     */
    private static volatile PlayerType sPlayerType = PlayerType.PLAYER_ACS;
    // 正在执行的请求数
    private static final AtomicInteger sRequesting = new AtomicInteger(0);

    private RequestManager() {
    }

    /**
     * Double-checked: once set, no lock is taken. The inner check stops two threads from both
     * creating a request. The lock is the class object, the same one static synchronized init
     * holds.
     */
    public static IRequestV2 getInstance() {
        if (sRequest == null) {
            synchronized (RequestManager.class) {
                if (sRequest == null) {
                    sRequest = create();
                }
            }
        }
        return sRequest;
    }

    /**
     * Same object as getInstance, typed for callers.
     */
    public static IRequestV2 getPlayerRequest() {
        return getInstance();
    }

    public static IRequest getRequest() {
        return getInstance();
    }

    /**
     * Picks the request class for the current player type and token mode. A new request takes
     * over the bundle of the one it replaces.
     */
    public static synchronized void init(Context context) {
        // Compares classes. For example, with AcsPlayerRequest current and useClientToken now
        // true, create gives AcsClientTokenPlayerRequest, so the classes differ and a swap
        // happens. If the class is the same, the current request is kept and the new one is
        // discarded.
        IRequestV2 current = sRequest;
        IRequestV2 request = create();
        if (current != null && current.getClass() == request.getClass()) {
            return;
        }
        if (current != null) {
            // Keys are copied before recycle so the session data survives the switch.
            request.sessionBundle.putAll(current.sessionBundle);
            current.recycle();
        }
        Log.info(TAG, "init request " + request.getClass().getSimpleName());
        sRequest = request;
    }

    private static IRequestV2 create() {
        boolean clientToken = CloudAppClientInternal.Config.useClientToken;
        // PLAYER_RTSA and PLAYER_RTSA_V3 give the Rtsa classes and every other type gives the Acs
        // ones; the token mode is read at each call.
        if (sPlayerType == PlayerType.PLAYER_RTSA || sPlayerType == PlayerType.PLAYER_RTSA_V3) {
            return clientToken ? new RtsaClientTokenPlayerRequest() : new RtsaPlayerRequest();
        }
        return clientToken ? new AcsClientTokenPlayerRequest() : new AcsPlayerRequest();
    }

    public static void setPlayerType(PlayerType type) {
        if (type != null) {
            sPlayerType = type;
        }
    }

    public static PlayerType getPlayerType() {
        return sPlayerType;
    }

    /**
     * Writes the bundle into the current request.
     */
    public static void updateRequest(Bundle bundle) {
        // A null bundle is ignored; this may create the request if none exists.
        if (bundle != null) {
            getInstance().putBundle(bundle);
        }
    }

    /**
     * Counts only tasks whose run has started; tasks still queued in the executor are not counted.
     */
    public static boolean isRequesting() {
        return sRequesting.get() > 0;
    }

    /**
     * Declared to throw Exception so the lambdas can throw checked exceptions from the request and
     * from Thread.sleep.
     */
    private interface Call {
        String run(Context context, IRequestV2 request) throws Exception;
    }

    // Runs the call on a worker thread. An empty reply counts as success with "".
    private static void execute(final String name, final IRequestListener listener, final Call call) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Incremented inside run; the finally below keeps the count balanced on every
                // outcome.
                sRequesting.incrementAndGet();
                try {
                    // The request is read when the task runs, so a swap by init after scheduling
                    // is seen.
                    String result = call.run(AppContext.getContext(), getInstance());
                    if (listener != null) {
                        listener.onSuccess(result == null ? "" : result);
                    }
                } catch (Throwable e) {
                    Log.info(TAG, name + " error " + e.getMessage());
                    if (listener != null) {
                        // An AcsPlayerException with a non-zero code keeps that code; a code of 0
                        // or any other throwable is reported as 5021000.
                        int code = e instanceof AcsPlayerException && ((AcsPlayerException) e).getCode() != 0
                                ? ((AcsPlayerException) e).getCode() : 5021000;
                        listener.onError(HttpDomainHelper.buildErrorMsg(code, e.getMessage()));
                    }
                } finally {
                    sRequesting.decrementAndGet();
                }
            }
        });
    }

    public static void requestCaptureScreenshot(final Bundle args, IRequestListener listener) {
        execute("requestCaptureScreenshot", listener, (context, request) -> request.captureScreenshot(context, args));
    }

    /**
     * SQC has no share endpoints of its own: a review is a control audit, both cancel kinds
     * countermand the control of the stream token.
     */
    public static void requestCloudShare(final CloudShareApiType type, final Bundle args, IRequestListener listener) {
        execute("requestCloudShare", listener, (context, request) -> {
            // Rights are joined with commas, for example ["a","b"] gives "a,b"; a missing list
            // gives "".
            ArrayList<String> rights = args.getStringArrayList("rights");
            String rightsStr = rights == null ? "" : TextUtils.join(",", rights);
            boolean ret;
            // auditStatus is read with Bundle.getInt, so it is 0 when absent.
            if (type == CloudShareApiType.SHARE_API_TYPE_MASTER_AUTH_REVIEW) {
                ret = request.auditCtrl(context, args.getString("applyToken"), rightsStr,
                        args.getInt("auditStatus"), args.getString("rightOwner"));
            } else {
                // Every other type, including null, countermands the control of the stream token.
                ret = request.countermandCtrl(context, args.getString("streamToken"), rightsStr);
            }
            // false is turned into an exception so the listener hears onError; success returns
            // "true".
            if (!ret) {
                throw new AcsPlayerException(5021000, type + " failed");
            }
            return String.valueOf(ret);
        });
    }

    public static void requestDeviceDistribute(final Bundle args, IRequestListener listener) {
        execute("requestDeviceDistribute", listener, (context, request) -> request.deviceDistribute(context, args));
    }

    public static void requestDeviceFreeze(final Bundle args, IRequestListener listener) {
        execute("requestDeviceFreeze", listener, (context, request) -> request.deviceFreeze(context, args));
    }

    public static void requestDeviceList(final Bundle args, IRequestListener listener) {
        execute("requestDeviceList", listener, (context, request) -> request.deviceList(context, args));
    }

    public static void requestDeviceRecycle(final Bundle args, IRequestListener listener) {
        execute("requestDeviceRecycle", listener, (context, request) -> request.deviceRecycle(context, args));
    }

    public static void requestDeviceRenewal(final Bundle args, IRequestListener listener) {
        execute("requestDeviceRenewal", listener, (context, request) -> request.deviceRenewal(context, args));
    }

    public static void requestTempAuthToken(final Bundle args, IRequestListener listener) {
        execute("requestTempAuthToken", listener, (context, request) -> request.getAuthToken(context, args));
    }

    public static void requestSystemAnnouncement(final Bundle args, IRequestListener listener) {
        execute("requestSystemAnnouncement", listener, (context, request) -> request.getServiceAlertInfo(context, args));
    }

    public static void requestLogUploadObsUrl(final Bundle args, IRequestListener listener) {
        execute("requestLogUploadObsUrl", listener, (context, request) -> request.getLogUploadObsUrl(context, args));
    }

    public static void requestReportObsLogRecord(final Bundle args, IRequestListener listener) {
        execute("requestReportObsLogRecord", listener, (context, request) -> request.reportObsLogRecord(context, args));
    }

    public static void requestNotifyScreenshot(final Bundle args, IRequestListener listener) {
        execute("requestNotifyScreenshot", listener, (context, request) -> request.notifyScreenshot(context, args));
    }

    /**
     * Asks for the screenshot url up to maxTimes, waiting interval ms between tries; the last
     * failure is reported.
     */
    public static void requestPollingCaptureScreenshotUrl(final Bundle args, IRequestListener listener,
                                                          final int maxTimes, final long interval) {
        execute("requestPollingCaptureScreenshotUrl", listener, (context, request) -> {
            // i counts attempts. With maxTimes 3 and interval 500, tries run at about 0, 500 and
            // 1000 ms and the third failure is rethrown; a maxTimes of 1 or less rethrows the
            // first failure. The sleep blocks a worker thread, and an interrupt ends the loop
            // through onError.
            for (int i = 1; ; i++) {
                try {
                    return request.getCaptureScreenshotUrl(context, args);
                } catch (Exception e) {
                    if (i >= maxTimes) {
                        throw e;
                    }
                    Thread.sleep(interval);
                }
            }
        });
    }

    public static void requestRoomRightGrant(final Bundle args, IRequestListener listener) {
        execute("requestRoomRightGrant", listener, (context, request) -> request.roomRightGrant(context, args));
    }

    public static void requestRoomRightRefresh(final Bundle args, IRequestListener listener) {
        execute("requestRoomRightRefresh", listener, (context, request) -> request.roomRightRefresh(context, args));
    }

    /**
     * The reply is applied through SdkInitConfigHelper before the listener hears of it.
     */
    public static void requestSdkInitConfig(final Bundle args, IRequestListener listener) {
        execute("requestSdkInitConfig", listener, (context, request) -> {
            String result = request.getSdkConfigInit(context, args);
            // Applied before returning; if onServerConfig throws, the listener gets onError
            // although the request itself succeeded.
            SdkInitConfigHelper.onServerConfig(result);
            return result;
        });
    }

    public static void requestUserPhoneIp(final Bundle args, IRequestListener listener) {
        execute("requestUserPhoneIp", listener, (context, request) -> request.getUserPhoneIP(context, args));
    }

    public static void requestInstallBlackList(final Bundle args, IRequestListener listener) {
        execute("requestInstallBlackList", listener, (context, request) -> request.getInstallBlackList(context, args));
    }

    public static void requestAfkTime(final Bundle args, IRequestListener listener) {
        // RequestApi.setAfkTime reaches the request through this method.
        execute("requestAfkTime", listener, (context, request) -> request.setAFKTime(context, args));
    }
}
