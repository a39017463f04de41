/*
 * Chooses, per user, between the RTSA player and boxstream (PLAYER_ACS) after RTSA failures.
 * onRtsaError takes the retry count from RetryHelper on a recognised RTSA error and stores a
 * Bundle with "count" and "changeTime" for the user in a map, persisted to SharedPreferences
 * through BundleCache. Once the count exceeds retryThreshold it records the switch time and
 * returns the switch code, which onRetryAction turns into setPlayerType(PLAYER_ACS). At launch,
 * onLaunchCheck returns the user to RTSA when more than maxTimeOutMs has passed since the switch,
 * or keeps boxstream within that window. init must run before records are written so prefs and the
 * map are loaded; setParams changes enabled, threshold and timeout.
 */
package com.zallevan.client.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.utils.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 记录 RTSA 出错次数，并据此在 rtsa 与 boxstream 之间切换播放器类型
 */
public final class Rtsa2StreamHelper {

    /**
     * Set only by init; saveRecord and removeRecord write through it.
     */
    private static SharedPreferences prefs;

    /**
     * Keyed by userPhoneId, or userId when that is empty; null until init loads it or saveRecord
     * creates it.
     */
    private static Map<String, Bundle> recordMap;

    /**
     * The count must be strictly greater than this to switch; with 1, a count of 2 switches.
     */
    private int retryThreshold = 1;
    /**
     * 1800000 ms is the window during which a switched user stays on boxstream.
     */
    private int maxTimeOutMs = 1800000; // 30分钟
    private boolean enabled = true;


    /**
     * Holder idiom: INSTANCE is created when the holder class is first used, and JVM class
     * initialisation makes that thread-safe.
     */
    public static class SingletonHolder {
        private static final Rtsa2StreamHelper INSTANCE = new Rtsa2StreamHelper();

        public static Rtsa2StreamHelper getInstance() {
            return INSTANCE;
        }

    }

    private Rtsa2StreamHelper() {
    }

    public static Rtsa2StreamHelper getInstance() {
        return SingletonHolder.getInstance();
    }

    private static final int ERR_CODE_RTSA_AUTO_RETRY = 5021304;
    private static final int ERR_CODE_RTSA2STREAM = 5021303;

    private static final String SP_RECORD_KEY = "SpRtsa2Stream";

    /**
     * 记录 RTSA 出错次数，次数超过 retryThreshold 时记录切换时间并切换到 boxstream
     *
     * @return ERR_CODE_RTSA2STREAM / ERR_CODE_RTSA_AUTO_RETRY，不处理时返回 -1
     */
    public int onRtsaError(int code, AcsPlayer.AcsArgs acsArgs) {
        // Any exception on this path, for example from a null cached bundle, is caught and gives
        // -1.
        try {

            if (!enabled) {
                com.zallevan.client.trace.TraceReporter.getInstance().report(com.zallevan.client.launch.PlayerLauncher.getInstance().getCachedBundle(),
                        "未启用 Rtsa2Stream 切换功能 ");
                return -1;
            }

            // Errors not recognised as RTSA fall through to -1 without touching records.
            if (isRtsaError(code, acsArgs)) {
                Log.info("Rtsa2StreamHelper", "onRtsaError begin ");
                Bundle bundle = com.zallevan.client.launch.PlayerLauncher.getInstance().getCachedBundle();
                Log.info("Rtsa2StreamHelper", " onRtsaError " + bundle.toString());
                String userId = null;

                // userPhoneId takes priority over userId; with neither, nothing is recorded and -1
                // is returned.
                String userPhoneId = bundle.getString("userPhoneId");
                Log.info("Rtsa2StreamHelper", "userPhoneId " + userPhoneId);
                if (!TextUtils.isEmpty(userPhoneId)) {
                    userId = userPhoneId;
                } else {
                    String userId2 = bundle.getString("userId");
                    if (!TextUtils.isEmpty(userId2)) {
                        userId = userId2;
                    }
                }
                if (TextUtils.isEmpty(userId)) {
                    return -1;
                }

                int count = -1;
                Bundle userRecord = null;
                if (recordMap != null && recordMap.size() > 0) {
                    userRecord = recordMap.get(userId);
                }
                if (userRecord == null) {
                    Log.info("Rtsa2StreamHelper", " first crate ");
                    userRecord = new Bundle();
                } else {
                    count = userRecord.getInt("count");
                    Log.info("Rtsa2StreamHelper", " get last count " + count);
                }

                // The count from the stored record is replaced by RetryHelper's current retry
                // count, so the stored value is only logged.
                count = RetryHelper.getInstance().getRetryCount();
                Log.info("Rtsa2StreamHelper", "onRtsaError count " + count + ", getRetryCount = " + RetryHelper.getInstance().getRetryCount());

                int ret = ERR_CODE_RTSA_AUTO_RETRY;
                // Example with threshold 1: count 1 stores count 1 and changeTime "0" and returns
                // auto-retry; count 2 stores the current time and returns the switch code.
                if (count > retryThreshold) {
                    Log.info("Rtsa2StreamHelper", "onRtsaError isTransfering " + RetryHelper.getInstance().isTransfering());
                    // Stored as a decimal string of epoch milliseconds and parsed back with
                    // Long.parseLong by the launch checks.
                    userRecord.putString("changeTime", String.valueOf(System.currentTimeMillis()));
                    userRecord.putInt("count", count);
                    ret = ERR_CODE_RTSA2STREAM;
                    saveRecord(userId, userRecord);

                    com.zallevan.client.cache.PlayerLicenseCache.getInstance().save(bundle, bundle);
                    RetryHelper.getInstance().setErrorCode(ERR_CODE_RTSA2STREAM);

                    Log.info("Rtsa2StreamHelper", " onRtsaError notify " + "ERR_CODE_RTSA2STREAM ");

                    com.zallevan.client.trace.TraceReporter.getInstance().report(bundle, String.format(
                            "RtsaError 发生次数 (%s 次), 自动切换 BoxStream ", count + ""));


                } else {
                    userRecord.putInt("count", count);
                    // A "0" time with a count at or below the threshold makes both launch checks
                    // false under the same threshold, so the launch player type is left alone.
                    userRecord.putString("changeTime", String.valueOf(0));
                    saveRecord(userId, userRecord);


                    com.zallevan.client.trace.TraceReporter.getInstance().report(bundle, String.format(
                            "RtsaError (%s, %s) 发生次数 (%s 次)", code + "", acsArgs.msg, count + ""));
                    com.zallevan.client.cache.PlayerLicenseCache.getInstance().save(bundle, bundle);

                    Log.info("Rtsa2StreamHelper", " onRtsaError notify " + "ERR_CODE_RTSA_AUTO_RETRY ");
                }
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    public void setParams(boolean enabled, int threshold, int maxMinute) {
        this.enabled = enabled;
        this.retryThreshold = threshold;
        // Minutes to milliseconds in int arithmetic: 30 becomes 30 * 1000 * 60 = 1800000.
        this.maxTimeOutMs = maxMinute * 1000 * 60;
        com.zallevan.client.trace.TraceReporter.getInstance().reportEvent(com.zallevan.client.launch.PlayerLauncher.getInstance().getCachedBundle(),
                "setParams",
                String.format(" 设置参数值: " + this.enabled + this.retryThreshold + this.maxTimeOutMs)
        );
    }


    public void init(Context context) {
        Log.info("Rtsa2StreamHelper", "---- init ------ ");
        try {
            // Mode 0 is Context.MODE_PRIVATE; the file name is the package name plus
            // "_rtsa2stream".
            prefs = context.getSharedPreferences(context.getPackageName() + "_rtsa2stream", 0);
            // Replaces the in-memory map with whatever BundleCache reads for SP_RECORD_KEY.
            recordMap = com.zallevan.client.cache.BundleCache.getInstance().read(prefs, SP_RECORD_KEY);
            printRecords();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Updates the map, then writes the whole map back under the single key.
     */
    private void saveRecord(String userId, Bundle bundle) {
        Log.info("Rtsa2StreamHelper", "writeDataToSp " + " userPhoneId " + userId + ", " + bundle.toString());
        if (recordMap == null) {
            recordMap = new ConcurrentHashMap<>();
        }

        recordMap.put(userId, bundle);
        com.zallevan.client.cache.BundleCache.getInstance().write(prefs, SP_RECORD_KEY, recordMap);
    }

    /**
     * Scans entries for an equal key, matching a plain get; null for an empty id or no map.
     */
    private Bundle findRecord(String id) {
        if (recordMap != null && !TextUtils.isEmpty(id)) {
            Bundle result = null;
            Iterator<Map.Entry<String, Bundle>> iterator = recordMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Bundle> entry = iterator.next();
                String key = entry.getKey();
                if (id.equals(key)) {
                    result = entry.getValue();
                    break;
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * True only when the switch time lies more than maxTimeOutMs in the past and the count exceeds
     * the threshold; the record is then removed. Example: switch 40 minutes ago with a 30-minute
     * window returns true.
     */
    private boolean isRecordExpired(String userPhoneId) {
        boolean ret = false;
        if (!TextUtils.isEmpty(userPhoneId)) {
            Bundle record = findRecord(userPhoneId);
            if (record != null) {
                int count = record.getInt("count");
                String expiredTime = record.getString("changeTime");
                if (!TextUtils.isEmpty(expiredTime)) {
                    long entryTime = Long.parseLong(expiredTime);
                    long leftTime = System.currentTimeMillis() - entryTime;
                    Log.info("Rtsa2StreamHelper", "check entryTime = " + entryTime + ", leftTime " + leftTime + ", MAX_TIME_OUT_IN_STREAM " + maxTimeOutMs + ", count = " + count);
                    if (leftTime > maxTimeOutMs && count > retryThreshold) {
                        ret = true;
                        removeRecord(userPhoneId);
                    }
                }
            }
        }
        return ret;
    }

    private void removeRecord(String userPhoneId) {
        if (recordMap != null && !TextUtils.isEmpty(userPhoneId) && recordMap.containsKey(userPhoneId)) {
            recordMap.remove(userPhoneId);
            com.zallevan.client.cache.BundleCache.getInstance().write(prefs, SP_RECORD_KEY, recordMap);
        }
    }

    /**
     * True while a switch is still active: count above the threshold and less than maxTimeOutMs
     * elapsed, for example a switch 10 minutes ago.
     */
    private boolean hasErrTransferRecord(String userPhoneId) {
        boolean ret = false;
        if (TextUtils.isEmpty(userPhoneId)) {
            return ret;
        } else if (recordMap == null || recordMap.size() == 0 || !recordMap.containsKey(userPhoneId)) {
            return ret;
        }

        Bundle record = recordMap.get(userPhoneId);
        int count = -1;
        if (record != null) {
            // A missing count reads as -1, which fails the count > 0 test.
            count = record.getInt("count", -1);
            String expiredTime = record.getString("changeTime");
            if (!TextUtils.isEmpty(expiredTime)) {
                long entryTime = Long.parseLong(expiredTime);
                if (count > 0) {
                    long leftTime = System.currentTimeMillis() - entryTime;
                    Log.info("Rtsa2StreamHelper", "isHasRtsaErrTransferRecord leftTime " + leftTime);
                    if (count > retryThreshold && leftTime < maxTimeOutMs) {
                        ret = true;
                    }
                }
            }

        }
        return ret;
    }

    private void printRecords() {
        if (recordMap != null && recordMap.size() > 0) {
            Iterator<Map.Entry<String, Bundle>> iterator = recordMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Bundle> entry = iterator.next();
                String key = entry.getKey();
                Bundle bundle = entry.getValue();
                if (bundle != null) {
                    Log.info("Rtsa2StreamHelper", "===> print key " + key + ",  count " + bundle.getInt("count") + ", " + bundle.getString("changeTime"));
                }
            }
        }

    }

    /**
     * 重试时根据本次与上一次的结果码，决定是否切换为 boxstream (PLAYER_ACS)
     */
    public int onRetryAction(int lastCode, int code) {
        Log.error("Rtsa2StreamHelper", " ------ action RETRY -----" + lastCode + ", " + code);
        // The switch code always selects boxstream and is returned unchanged.
        if (code == Rtsa2StreamHelper.ERR_CODE_RTSA2STREAM) {
            com.zallevan.client.request.RequestManager.setPlayerType(PlayerType.PLAYER_ACS);
            Log.info("Rtsa2StreamHelper", " doTerminateRetryPrefer rtsa2stream 1 setPlayerType player_acs ");
        } else if (lastCode == Rtsa2StreamHelper.ERR_CODE_RTSA2STREAM && code == Rtsa2StreamHelper.ERR_CODE_RTSA_AUTO_RETRY) {
            com.zallevan.client.request.RequestManager.setPlayerType(PlayerType.PLAYER_ACS);
            Log.info("Rtsa2StreamHelper", " doTerminateRetryPrefer rtsa2stream 2 setPlayerType player_acs ");
            RetryHelper.getInstance().setErrorCode(lastCode);
            return lastCode;
        }
        return code;
    }

    /**
     * Order matters: expiry is tested first, which returns to RTSA and deletes the record, then
     * the active window keeps boxstream; otherwise the current player type is left as is.
     */
    public void onLaunchCheck(Bundle bundle) {
        try {
            if (!enabled) {
                com.zallevan.client.trace.TraceReporter.getInstance().reportEvent(bundle,
                        "onLaunchCheckRtsa2Stream",
                        "未启用 Rtsa2Stream 切换功能 ");
                Log.info("Rtsa2StreamHelper", "onLaunchCheckRtsa2Stream disable return ");
                return;
            }
            String userId = null;

            String userPhoneId = bundle.getString("userPhoneId");
            if (!TextUtils.isEmpty(userPhoneId)) {
                userId = userPhoneId;
            } else {
                String userId2 = bundle.getString("userId");
                if (!TextUtils.isEmpty(userId2)) {
                    userId = userId2;
                }
            }
            if (TextUtils.isEmpty(userId) || !enabled) {
                Log.info("Rtsa2StreamHelper", "onLaunchCheckRtsa2Stream not to do sth ");
                return;
            }

            if (isRecordExpired(userId)) {
                com.zallevan.client.cache.PlayerLicenseCache.getInstance().save(bundle, bundle);
                com.zallevan.client.request.RequestManager.setPlayerType(PlayerType.PLAYER_RTSA);
                com.zallevan.client.trace.TraceReporter.getInstance().reportEvent(bundle,
                        "onLaunchCheckRtsa2Stream",
                        "上一次rtsa2stream切换已超过30分钟, 重新切回rtsa");
                Log.info("Rtsa2StreamHelper", "setPlayerType PLAYER_RTSA ");
            } else if (hasErrTransferRecord(userId)) {
                Log.info("Rtsa2StreamHelper", "onLaunchCheckRtsa2Stream with boxstream " + userId);
                com.zallevan.client.request.RequestManager.setPlayerType(PlayerType.PLAYER_ACS);
                Log.info("Rtsa2StreamHelper", "setPlayerType PLAYER_ACS ");
                com.zallevan.client.trace.TraceReporter.getInstance().reportEvent(bundle,
                        "onLaunchCheckRtsa2Stream",
                        "上一次rtsa2stream切换未超过30分钟, 继续走boxstream");
            } else {
                Log.info("Rtsa2StreamHelper", "setPlayerType use default is " + com.zallevan.client.request.RequestManager.getPlayerType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void release() {

    }


    /**
     * 错误码 6 或 -998 且消息中含 RTSA，或错误码为 -989 时，判定为 RTSA 异常
     */
    private boolean isRtsaError(int error, AcsPlayer.AcsArgs acsArgs) {
        boolean ret = false;
        if (error == 6 || error == -998) {
            // acsArgs must be non-null for codes 6 and -998; a null makes this throw, which
            // onRtsaError catches and turns into -1.
            String msg = acsArgs.msg;
            Log.info("Rtsa2StreamHelper", "args.msg  " + msg);
            if (!TextUtils.isEmpty(msg) && msg.contains("RTSA")) {
                ret = true;
            }
        } else if (error == -989) {
            ret = true;
        }
        return ret;
    }


}
