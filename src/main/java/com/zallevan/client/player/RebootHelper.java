/*
 * Tracks cloud-device reboots per userPhoneId and reports progress as JSON "reboot_progress"
 * messages through CloudAppClientInternal.postExtMessage. A response with code "1" in
 * onRebootResult records a READY entry and schedules a first check 30 s later on a private
 * HandlerThread. Each check reports NONE when no IP is stored, FAILURE after more than five
 * minutes, and FINISH once the device's screenshot socket runs. Otherwise it reports REBOOTING,
 * asks DeviceStatusRequester for status and checks again in 5 s. Every report also persists the
 * entry's status through BundleCache, so init can reload unfinished entries and resume them;
 * destroy stops the thread and drops all entries.
 */
package com.zallevan.client.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.zallevan.client.api.IntConcatLogHelper;
import com.zallevan.client.cache.BundleCache;
import com.zallevan.client.utils.SpUtils;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.galravex.telribex.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class RebootHelper implements Handler.Callback {

    /**
     * Created in init and set to null by destroy; while it is null, onRebootResult still records
     * an entry but schedules no check.
     */
    private Handler handler;
    private static final String TAG = "RebootHelper";
    private HandlerThread handlerThread;
    /**
     * Keyed by userPhoneId; each Bundle holds token, userPhoneId, status and maxTrialTime, the
     * millisecond time the current check window started.
     */
    private Map<String, Bundle> rebootMap;
    private String cacheKey = "rebootCfg";
    /**
     * Private preferences file named after the package with a "_reboot" suffix, opened in init and
     * written by updateCache.
     */
    private SharedPreferences prefs;

    //设备重启状态
    public static enum RebootState {

        /**
         * Only each constant's int status leaves this class, in callbacks and in the cached
         * Bundle.
         */
        READY(-1),

        //重启中...
        REBOOTING(0),

        //重启完成
        FINISH(1),

        //重启失败
        FAILURE(2),

        //未开始云机
        NONE(3);

        private RebootState(int status) {
            this.status = status;
        }

        private int status;
    }

    /**
     * INSTANCE is built when Holder is first initialised, which the JVM does once, on the first
     * getInstance call.
     */
    public static class Holder {
        private static final RebootHelper INSTANCE = new RebootHelper();

        public static RebootHelper get() {
            return INSTANCE;
        }
    }

    public static RebootHelper getInstance() {
        return Holder.get();
    }

    /**
     * 检测重启的消息
     */
    private static final int CHECK_REBOOT = 0x1389;


    /**
     * 重启的检测的最大时长为 5 分钟
     */
    private static final int REBOOT_MAX_TIME = 1000 * 60 * 5;

    /**
     * 重启的 Intervals 5 秒
     */
    private static final int REBOOT_Intervals_TIME = 5000;

    private RebootHelper() {
    }

    /**
     * A null context makes this a no-op. The handler and prefs are set up before onInitCheck runs,
     * because the resumed checks schedule messages and write the cache. A repeated call keeps the
     * running thread but replaces the in-memory map with what the cache holds.
     */
    public synchronized void init(Context context, int intervalSeconds) {
        if (context == null) {
            return;
        }
        if (intervalSeconds > 0) {
            DeviceStatusRequester.getInstance().init(intervalSeconds);
        }
        Log.info(TAG, "------ init ----");
        initHandler();
        prefs = context.getSharedPreferences(context.getPackageName() + "_reboot", Context.MODE_PRIVATE);
        rebootMap = BundleCache.getInstance().read(prefs, cacheKey);
        onInitCheck();
    }

    /**
     * Builds a new thread only when none exists, so a call after destroy starts a fresh one.
     */
    private void initHandler() {
        if (handler == null) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == CHECK_REBOOT) {
            Log.info(TAG, "CHECK_REBOOT doing ...... ");
            this.doCheckReboot(msg.obj);
        }
        // Returning false also lets Handler's own handleMessage run, which does nothing for a
        // plain Handler.
        return false;
    }

    /**
     * Only code "1" starts tracking; an empty response, any other code or a parse error changes
     * nothing. A second reboot of the same device overwrites its entry, which restarts the
     * five-minute window.
     */
    public synchronized void onRebootResult(Bundle launchParams, String responseResult) {
        Log.info(TAG, "onRebootResult " + responseResult);
        if (!TextUtils.isEmpty(responseResult)) {
            try {
                JSONObject result = new JSONObject(responseResult);
                String code = result.optString("code");
                result.optString("message");
                if ("1".equals(code)) {
                    Log.info(TAG, " start to detect ... ");
                    if (rebootMap == null) {
                        rebootMap = new HashMap<String, Bundle>();
                    }
                    String userPhoneId = launchParams.getString("userPhoneId");
                    com.zallevan.client.trace.TraceReporter.getInstance().reportEvent(launchParams, "onReboot", userPhoneId);
                    rebootMap.put(userPhoneId, buildRebootBundle(launchParams, null, RebootState.READY.status));
                    sendProgressCallback(userPhoneId, RebootState.READY.status, 0);
                    if (handler != null) {
                        // The id is interned because removeMessages and hasMessages match msg.obj
                        // by identity, so every message for one id must carry the same String
                        // instance.
                        handler.removeMessages(CHECK_REBOOT, userPhoneId.intern());
                        Message msg = handler.obtainMessage(CHECK_REBOOT);
                        msg.what = CHECK_REBOOT;
                        msg.obj = userPhoneId.intern();
                        // The first check runs 30 s after the response; later checks follow every
                        // 5 s.
                        handler.sendMessageDelayed(msg, 30000L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 重启检测逻辑
     */
    private synchronized boolean doCheckReboot(Object obj) {
        // Returns true for FINISH and REBOOTING and false otherwise; callers in this class ignore
        // the value. An id with no entry throws at the log line, which is caught, so its check
        // chain ends without a callback.
        if (rebootMap == null || rebootMap.size() == 0) {
            return false;
        }
        if (obj == null) {
            return false;
        }
        try {
            String userPhoneId = (String) obj;
            Bundle launchParams = rebootMap.get(userPhoneId);
            Log.info(TAG, "doCheckReboot --- " + launchParams.toString());
            // Example: with maxTrialTime at t and a check at t + 300001 ms, spentTime is 300001,
            // over REBOOT_MAX_TIME (300000), so FAILURE is sent. A missing maxTrialTime counts
            // from 0 and fails at once.
            long lastTimeMillis = launchParams.getLong("maxTrialTime", 0);
            long spentTime = System.currentTimeMillis() - lastTimeMillis;
            Log.info(TAG, "doCheckReboot spentTime " + spentTime);

            // The IP test comes before the timeout, so a device with no stored IP always gets
            // NONE, however long it has waited.
            String oldIP = SpUtils.getIP(userPhoneId);
            if (TextUtils.isEmpty(oldIP)) {
                //没有ip 就返回 NONE
                sendProgressCallback(userPhoneId, RebootState.NONE.status, spentTime);
                releaseEntry(userPhoneId);
                return false;
            }
            //时间大于 5 分钟就 return  failure
            if (spentTime > REBOOT_MAX_TIME) {
                Log.info(TAG, "reboot timeout return failure ");
                sendProgressCallback(userPhoneId, RebootState.FAILURE.status, spentTime);
                releaseEntry(userPhoneId);
                return false;
            }

            if (CloudAppClientInternal.isScreenshotSocketRunning(userPhoneId)) {
                sendProgressCallback(userPhoneId, RebootState.FINISH.status, spentTime);
                releaseEntry(userPhoneId);
                return true;
            } else {
                sendProgressCallback(userPhoneId, RebootState.REBOOTING.status, spentTime);
                //每隔5s 检测一次
                DeviceStatusRequester.getInstance().request(launchParams);
                // Schedules only if no check for this id is pending, which keeps a single check
                // chain per device even when onInitCheck and a queued message both reach this
                // point.
                if (!handler.hasMessages(CHECK_REBOOT, userPhoneId.intern())) {
                    Message msg = handler.obtainMessage(CHECK_REBOOT);
                    msg.what = CHECK_REBOOT;
                    msg.obj = userPhoneId.intern();
                    handler.sendMessageDelayed(msg, REBOOT_Intervals_TIME);
                }
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pending checks are removed before the thread quits; quitSafely, from API 18 on, still lets
     * messages already due run first. A later init builds everything again.
     */
    public synchronized void destroy() {
        Log.info(TAG, "---- destroy --- ");
        if (rebootMap != null) {
            rebootMap.clear();
            rebootMap = null;
        }
        if (handler != null) {
            handler.removeMessages(CHECK_REBOOT);
            handler = null;
        }
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
    }

    /**
     * onRebootProgress 回调的状态(READY(-1), REBOOTING(0), FINISH(1), FAILURE(2), NONE(3))
     *
     * @param userPhoneId
     * @param status
     */
    private void sendProgressCallback(String userPhoneId, int status, long spentTime) {
        // Any status without its own branch, in practice REBOOTING, gets the rebooting text.
        JSONObject callbackMsg = new JSONObject();
        try {
            callbackMsg.put("action", "reboot_progress");
            callbackMsg.putOpt("status", status);
            callbackMsg.putOpt("userPhoneId", userPhoneId);

            if (status == RebootState.READY.status) {
                callbackMsg.putOpt("message", AppContext.getContext().getString(R.string.streamsdk_ui_prepar_reboot));
            } else if (status == RebootState.FINISH.status) {
                callbackMsg.putOpt("message", AppContext.getContext().getString(R.string.streamsdk_ui_reboot_complete));
            } else if (status == RebootState.FAILURE.status) {
                callbackMsg.putOpt("message", AppContext.getContext().getString(R.string.streamsdk_ui_reboot_failed));
            } else if (status == RebootState.NONE.status) {
                callbackMsg.putOpt("message", AppContext.getContext().getString(R.string.streamsdk_ui_not_start_phone));
            } else {
                callbackMsg.putOpt("message", AppContext.getContext().getString(R.string.streamsdk_ui_rebooting));
            }
            callbackMsg.putOpt("timestamp", System.currentTimeMillis());
            // costTime is whole seconds by integer division, e.g. 12999 ms becomes 12.
            callbackMsg.putOpt("costTime", spentTime / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.info(TAG, " callback " + callbackMsg.toString());
        CloudAppClientInternal.postExtMessage(callbackMsg.toString());
        // The cache is updated after the message is posted, so the stored status always matches
        // the last callback sent.
        updateCache(userPhoneId, status);
    }

    /**
     * Reports FINISH only for ids being tracked; if the cached Bundle cannot be read, FINISH is
     * still sent with spentTime 0. Through updateCache, FINISH removes the entry.
     */
    public synchronized void onLaunchResult(Bundle launchParams) {
        if (launchParams == null) {
            return;
        }
        String userPhoneId = launchParams.getString("userPhoneId");
        Log.info(TAG, " onLaunchResult BEGIN  " + userPhoneId);
        if (TextUtils.isEmpty(userPhoneId)) {
            return;
        }
        if (rebootMap != null && rebootMap.containsKey(userPhoneId)) {
            long spentTime = 0;
            try {
                Bundle cacheBundle = rebootMap.get(userPhoneId);
                Log.info(TAG, "onLaunchResult --- " + cacheBundle.toString());
                long lastTimeMillis = cacheBundle.getLong("maxTrialTime", 0);
                spentTime = System.currentTimeMillis() - lastTimeMillis;
                Log.info(TAG, "onLaunchResult FINISH spentTime " + spentTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendProgressCallback(userPhoneId, RebootState.FINISH.status, spentTime);
        }
    }

    /**
     * Every call here passes a null rebootBundle, so a new Bundle is made; with null launchParams
     * it comes back empty. The token is copied from the accessToken value.
     */
    private Bundle buildRebootBundle(Bundle launchParams, Bundle rebootBundle, int status) {
        if (rebootBundle == null) {
            rebootBundle = new Bundle();
        }
        if (launchParams != null) {
            rebootBundle.putString("token", launchParams.getString("accessToken"));
            rebootBundle.putString("userPhoneId", launchParams.getString("userPhoneId"));
            // Stamps now as the start of the five-minute window measured in doCheckReboot.
            rebootBundle.putLong("maxTrialTime", System.currentTimeMillis());
            rebootBundle.putInt("status", status);
        }
        return rebootBundle;
    }


    /**
     * Resumes entries left READY, REBOOTING or FAILURE; FINISH and NONE entries are skipped and
     * stay in the map. When nothing was cached, status is requested once with an empty Bundle.
     */
    private void onInitCheck() {
        Log.info(TAG, "onInitCheck ");
        if (rebootMap != null && rebootMap.size() > 0) {
            Log.info(TAG, "onInitCheck size " + rebootMap.size());
            // A copy is walked, because doCheckReboot can remove entries from the map.
            for (Map.Entry<String, Bundle> entry : new HashMap<>(rebootMap).entrySet()) {
                String userPhoneId = entry.getKey();
                Bundle rebootBundle = entry.getValue();
                if (rebootBundle != null) {
                    int lastStatus = rebootBundle.getInt("status", Integer.MIN_VALUE);
                    IntConcatLogHelper.logConcatInt("onInitCheck lastStatus ", lastStatus, TAG);
                    if (lastStatus == RebootState.READY.status || lastStatus == RebootState.FAILURE.status || lastStatus == RebootState.REBOOTING.status) {
                        //仍在继续检测IP是否成功重启了
                        String ip = SpUtils.getIP(userPhoneId);
                        if (!TextUtils.isEmpty(ip)) {
                            // Restarts the window from now, so time spent while the app was not
                            // running does not make the first check fail. An entry with no IP is
                            // not restamped, and its check reports NONE and removes it.
                            rebootBundle.putLong("maxTrialTime", System.currentTimeMillis());
                            doCheckReboot(userPhoneId);
                        } else {
                            Log.info(TAG, " Not found the userPhone ip ");
                            doCheckReboot(userPhoneId);
                        }

                    }
                }
            }
        } else {
            DeviceStatusRequester.getInstance().request(new Bundle());
        }
    }

    /**
     * A repeated status is not written again, e.g. a second REBOOTING returns early, but READY is
     * always written, as is a Bundle with no status. FINISH removes the entry before the write, so
     * it leaves the cache too. FAILURE and NONE are removed only after this write, so the cache
     * keeps them, which is how onInitCheck can resume FAILURE entries.
     */
    private void updateCache(String userPhoneId, int newStatus) {
        Bundle rebootBundle = rebootMap.get(userPhoneId);
        if (rebootBundle != null) {
            int lastStatus = rebootBundle.getInt("status", Integer.MAX_VALUE);
            IntConcatLogHelper.logConcatInt("lastStatus ", lastStatus, TAG);
            if (newStatus == lastStatus && lastStatus != RebootState.READY.status && lastStatus != Integer.MAX_VALUE) {
                //相同的状态不用写入到缓存
                Log.info(TAG, "same the status ...");
                return;
            }
            if (newStatus == RebootState.FINISH.status) {
                releaseEntry(userPhoneId);
            }
            Log.info(TAG, "updateCache writeToCache ..." + newStatus);
            rebootBundle.putInt("status", newStatus);
            BundleCache.getInstance().write(prefs, cacheKey, rebootMap);
        }
    }

    /**
     * Removes the id only from memory, without writing the cache; once the map is empty, every
     * pending check is cancelled.
     */
    private void releaseEntry(String userPhoneId) {
        Log.info(TAG, "---- release entry --- ");
        if (!TextUtils.isEmpty(userPhoneId) && rebootMap.size() > 0 && rebootMap.containsKey(userPhoneId)) {
            rebootMap.remove(userPhoneId);
        }
        Log.info(TAG, " device size " + rebootMap.size());
        if (rebootMap.size() == 0) {
            Log.info(TAG, "---- removeMessages --- ");
            if (handler != null) {
                handler.removeMessages(CHECK_REBOOT);
            }
        }
    }

    /**
     * True only while the entry's stored status is READY or REBOOTING; an unknown id or any
     * exception gives false.
     */
    public boolean isDeviceRebooting(String userPhoneId) {
        try {
            if (!TextUtils.isEmpty(userPhoneId)
                    && rebootMap != null) {
                Bundle rebootBundle = rebootMap.get(userPhoneId);
                if (rebootBundle != null) {
                    int lastStatus = rebootBundle.getInt("status", Integer.MIN_VALUE);
                    Log.info(TAG, "isDeviceRebooting status " + lastStatus);
                    if (lastStatus == RebootState.READY.status
                            || lastStatus == RebootState.REBOOTING.status
                    ) {
                        Log.info(TAG, "isDeviceRebooting return  ");
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
