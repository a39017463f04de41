/*
 * Keeps one process-wide record of streaming failures and decides when and how the stream
 * reconnects. markErrorCode stores each error's code and message and latches the first code into
 * lastRetryCode. retryNow and setInBackground then drive doRetry, which raises the attempt
 * counter, asks AcsPlayerService for a retry, sets the retrying flag and traces the step.
 * shouldRetry compares the counter with retryConnectionMaxCount, and isRetryCode checks a code
 * against a list that initExtraRetryCode can extend. reset, which onStreamSuccess also runs,
 * clears this state, including the enableRetryGoAppApply flag in the launcher cache and the
 * request bundle.
 */
package com.zallevan.client.player;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.BooleanConcatLogHelper;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.ExceptionErrorLogHelper;
import com.zallevan.client.api.IntConcatLogHelper;
import com.zallevan.client.config.SdkInitConfig;
import com.zallevan.client.launch.PlayerLauncher;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.trace.ElkCpcStreamTracer;
import com.cylara.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RetryHelper {

    private int errCode;
    private String errMsg;
    private static final String TAG = "RetryHelper";
    private static volatile RetryHelper instance;
    /**
     * Attempts since the last reset or updateLastRetryCode; doRetry adds one per accepted attempt
     * and shouldRetry reads it.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);

    /**
     * Set by onTerminate and cleared by resetOnTerminate; retryNow polls it while waiting.
     */
    private boolean terminated;
    /**
     * After reset this is -1, the state in which markErrorCode latches a new code; doRetry and
     * updateLastRetryCode overwrite it directly.
     */
    private int lastRetryCode;
    /**
     * A code held back until the app returns to the foreground; only values above zero trigger a
     * retry there.
     */
    private int resumeErrCode;

    public void resetOnTerminate() {
        Log.info(TAG, "-- resetOnTerminate ---");
        terminated = false;
        inBackground = false;
    }

    public void updateLastRetryCode(int errCode) {
        IntConcatLogHelper.logConcatInt(" updateLastRetryCode ", errCode, TAG);
        // A new code starts a fresh attempt budget, so shouldRetry counts from zero for it.
        retryCount.set(0);
        lastRetryCode = errCode;
    }

    /**
     * Makes doRetry ignore calls while an attempt is pending; it is cleared only through
     * setRetryState(false), which reset calls.
     */
    private AtomicBoolean retrying = new AtomicBoolean(false);
    private boolean inBackground;

    public boolean isRetrying() {
        final boolean retrying = this.retrying.get();
        BooleanConcatLogHelper.logConcatBoolean("=======isRetrying======", retrying, TAG);
        return retrying;
    }


    public void onTerminate() {
        Log.info(TAG, "-- onTerminate ---");
        terminated = true;
    }

    public synchronized void reset() {
        Log.info(TAG, " ====reset==== ");
        lastRetryCode = -1;
        // The next session starts without the last one's error, so its normal end shows none.
        errCode = 0;
        errMsg = null;
        retryCount.set(0);
        setRetryState(false);
        resetOnTerminate();
        PlayerLauncher.getInstance().putCachedBoolean("enableRetryGoAppApply", false);
        Bundle bundle = RequestManager.getInstance().getBundle();
        if (bundle != null) {
            // The flag is cleared in the launcher cache and in the current request bundle; the
            // bundle step is skipped when there is none.
            bundle.putBoolean("enableRetryGoAppApply", false);
        }
    }

    // Error codes that trigger a reconnect attempt
    private static final List<Integer> retryErrorCodes = new ArrayList<Integer>() {{
        // The list is static and mutable: initExtraRetryCode appends to it for the rest of the
        // process, and duplicates are kept.
        add(5021103);
        add(5021104);
        add(5021014);
        add(5021107);
        add(5021108);
        add(2);
        add(-995);
        add(-994);
        add(60110014);
        add(1014);
        add(5021303);
        add(5021304);
        add(5021302);
        add(5021301);
        add(5021005);
        add(5021004);
        add(5021100);
        add(5021019);
        add(-987);
        add(5021335);
        add(5021337);
        add(5021338);
        add(5021339);
    }};

    public void setInBackground(boolean inBackground) {
        BooleanConcatLogHelper.logConcatBoolean(" setInBackground ", inBackground, TAG);
        if (inBackground) {
            CloudAppClient.pauseStreaming(true);
        } else {
            // A held-back code is retried at once with no delay and then cleared, so a later
            // resume does not retry it again; without one, the paused stream is resumed.
            // inBackground is assigned only after this branch, so it still reads true while
            // doRetry runs.
            if (resumeErrCode > 0) {
                Log.info(TAG, " ------- do retry onResume ------ ");
                doRetry(resumeErrCode, 0L);
                resumeErrCode = 0;
            } else {
                CloudAppClient.pauseStreaming(false);
            }

        }
        this.inBackground = inBackground;
    }

    public synchronized void retryNow() {
        long before = System.currentTimeMillis();
        long retryInterval = 500L;
        // For these codes the retry is sent with a 500 ms interval and does not wait for
        // termination.
        boolean needRetryNow = lastRetryCode == 5021002
                || lastRetryCode == 5021303
                || lastRetryCode == 5021304
                || lastRetryCode == 5021302
                || lastRetryCode == 5021301
                || lastRetryCode == 5021014
                || lastRetryCode == 5021107;


        if (!needRetryNow) {
            // Give the current session up to 3s to terminate before retrying
            Log.info(TAG, " prefer for  check onTerminate ...");
            // For other codes, poll every 500 ms for up to 3000 ms until onTerminate sets
            // terminated. For example, if onTerminate arrives at 1200 ms, the loop exits after the
            // sleep that ends near 1500 ms. The lock on this instance stays held during the wait,
            // and an interrupt is rethrown unchecked.
            while (!terminated && System.currentTimeMillis() - before < 3000L) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            Log.info(TAG, "go retry ...");
            retryInterval = 0L;
        }

        // doRetry is synchronized on the same instance, so this reentrant call runs without
        // releasing the lock.
        RetryHelper.getInstance().doRetry(lastRetryCode, retryInterval);
    }

    public int getLastRetryCode() {
        return lastRetryCode;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setErrCodeNeedRetryOnResume(int errCode) {
        IntConcatLogHelper.logConcatInt(" setErrCodeNeedRetryOnResume ", errCode, TAG);
        // Only stored here; setInBackground(false) consumes it.
        resumeErrCode = errCode;
    }

    public int getRetryCount() {
        return retryCount.get();
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setRetryState(boolean retrying) {
        BooleanConcatLogHelper.logConcatBoolean(" ===setRetryState=== ", retrying, TAG);
        this.retrying.set(retrying);
    }

    private RetryHelper() {
    }

    /**
     * Double-checked locking; the volatile field lets other threads see the fully built instance.
     */
    public static RetryHelper getInstance() {
        if (null == instance) {
            synchronized (RetryHelper.class) {
                if (null == instance) {
                    instance = new RetryHelper();
                }
            }
        }
        return instance;
    }

    public int getErrCode() {
        return errCode;
    }

    /**
     * Replaces the code reported when the session finally ends, e.g. the switch to boxstream.
     */
    public void setErrorCode(int errCode) {
        IntConcatLogHelper.logConcatInt(" setErrorCode ", errCode, TAG);
        this.errCode = errCode;
    }

    /**
     * True while the session is being moved from RTSA to boxstream.
     */
    public boolean isTransfering() {
        // This depends on errCode, so reset, which zeroes errCode, also ends the transfer state.
        return errCode == 5021303;
    }

    /**
     * The stream delivered its first frame: the next failure starts a fresh retry budget.
     */
    public void onStreamSuccess() {
        Log.info(TAG, " ====onStreamSuccess==== ");
        reset();
    }

    public boolean shouldRetry() {
        Log.info(TAG, "retry count is  " + retryCount.get() +
                ", maxCount is " + SdkInitConfig.getConfigItem().retryConnectionMaxCount);
        // With a maximum of 3, counts 0, 1 and 2 allow a retry and 3 does not; the result is true
        // exactly when the count is below the maximum.
        boolean retryCountShouldRetry = getRetryCount() < SdkInitConfig.getConfigItem().retryConnectionMaxCount;
        return retryCountShouldRetry && (retryCountShouldRetry || isRetrying());
    }

    public void initExtraRetryCode(String[] extraRetryCode) {
        try {
            // A null or empty array leaves the list unchanged.
            if (extraRetryCode == null || extraRetryCode.length == 0) {
                return;
            }
            for (String code : extraRetryCode) {
                if (!TextUtils.isEmpty(code)) {
                    // Each entry is parsed on its own, so a bad string is logged and skipped while
                    // the rest are still added. Empty strings are skipped without logging.
                    try {
                        int parseInt = Integer.parseInt(code);
                        retryErrorCodes.add(parseInt);
                    } catch (Exception e) {
                        Log.error(TAG, "initExtraRetryCode parseInt error : " + code);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionErrorLogHelper.appendMessageAndLogError(e, new StringBuilder("initExtraRetryCode error "), TAG);
        }
    }

    public void markErrorCode(int errCode, String msg) {
        this.errCode = errCode;
        this.errMsg = msg;

        // A new error clears terminated, so retryNow waits for a fresh onTerminate, and it also
        // clears inBackground.
        resetOnTerminate();

        Log.info(TAG, " markErrorCode " + errCode);
        // Only the first error since reset is latched. Later errors replace errCode and errMsg but
        // keep lastRetryCode, and an error code of -1 is never latched.
        if (-1 == lastRetryCode && -1 != errCode) {
            IntConcatLogHelper.logConcatInt("markErrorCode errCode is ", errCode, TAG);
            lastRetryCode = errCode;
        } else {
            Log.info(TAG, "mLastRetryCode errCode is " + lastRetryCode + " current is " + errCode + " no handle");
        }
    }

    public synchronized void doRetry(int errCode, final long interval) {
        // A pending attempt blocks new ones without using up the budget.
        if (isRetrying()) {
            Log.info(TAG, String.format("retrying  last retry errCode is %s and current retry errCode is %s",
                    lastRetryCode, errCode));
            return;
        }
        // The counter rises before the request, so the first attempt after a reset is traced with
        // count 1.
        int count = retryCount.get() + 1;
        Log.info(TAG, String.format("retrying  last retry errCode is %s and current retry errCode is %s count is %s",
                lastRetryCode, errCode, count));
        retryCount.set(count);
        lastRetryCode = errCode;

        AcsPlayerService.getInstance().requestRetry(errCode, interval);
        // The flag is set after requestRetry returns and stays set until setRetryState(false).
        setRetryState(true);

        // errMsg comes from the last markErrorCode, which may belong to a different code than the
        // one passed in here.
        ElkCpcStreamTracer.getInstance().markStepWithRequest(ElkCpcStreamTracer.StreamingSteps.RETRY,
                RequestManager.getInstance().getBundle(), errCode, errMsg, null, retryCount.get());
    }

    public boolean isRetryCode(int errCode) {
        return retryErrorCodes.contains(errCode);
    }
}
