/*
 * Tracks a trial-time limit in one shared instance. refreshExpiredTimer reads a limit in seconds
 * from "maxTrialTime" in a Bundle and runs a CountDownTimer that reports the remaining
 * milliseconds to AcsPlayerService each second and calls handleExpiredRoom when it runs out.
 * Alongside, a main-looper Handler posts an empty task to the service every 60 seconds.
 * lastExpiredTime and elapsedMs carry over between refreshes, so a longer limit resumes from the
 * time already counted. stop cancels both the countdown and the minute loop.
 */
package com.zallevan.client.player;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zallevan.client.api.IntConcatLogHelper;
import com.cylara.utils.Log;

/**
 * 过期计时器，计时结束后通知 AcsPlayerService
 */
public final class AcsExpiredTimer {

    private static final String TAG = "AcsExpiredTimer";
    /**
     * Loop interval in milliseconds: 60 * 1000 = 60000, one minute.
     */
    private static final int are_message_loop_post_delay = 60 * 1000;
    private static final int are_message_loop_received = 5010;
    private Handler handler;
    /**
     * Last accepted limit in seconds, or -1 when none is set; refreshes that do not extend it are
     * ignored.
     */
    private int lastExpiredTime = -1;
    /**
     * Milliseconds already counted against the current limit, updated on every tick so that a
     * longer limit only runs for the remainder.
     */
    private long elapsedMs = 0L;


    private AcsExpiredTimer() {
    }

    private static volatile AcsExpiredTimer instance = null;

    /**
     * Double-checked locking; instance is volatile so a fully built object is seen by all threads.
     */
    public static AcsExpiredTimer getInstance() {
        if (instance == null) {
            synchronized (AcsExpiredTimer.class) {
                if (instance == null) {
                    instance = new AcsExpiredTimer();
                }
            }
        }
        return instance;
    }


    private CountDownTimer expiredTimer;

    /**
     * Called for a negative limit and from stop; event 5009 goes to the service before the
     * countdown is cancelled.
     */
    private void reset() {
        lastExpiredTime = -1;
        elapsedMs = 0;
        AcsPlayerService.getInstance().sendEvent5009();
        if (null != expiredTimer) {
            expiredTimer.cancel();
            expiredTimer = null;
        }
    }

    private void ensureHandler() {
        if (handler != null) {
            return;
        }
        // Bound to the main looper, so handleMessage runs on the UI thread; each loop message
        // schedules the next, repeating until its messages are removed.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == are_message_loop_received) {
                    AcsPlayerService.getInstance().postEmptyTask();
                    // Reads the field into a local because stop can set it to null.
                    Handler h = handler;
                    if (h != null) {
                        h.sendEmptyMessageDelayed(are_message_loop_received, are_message_loop_post_delay);
                    }
                }
            }
        };
    }

    private void initExpiredTimer(Bundle params) {
        Log.info(TAG, "initExpiredTimer");
        if (params == null) {
            return;
        }

        // A missing key gives -1 and is handled like any negative value, by reset.
        int expiredTime = params.getInt("maxTrialTime", -1);

        IntConcatLogHelper.logConcatInt("expiredTime == ", expiredTime, TAG);
        if (expiredTime < 0) {
            reset();
            return;
        }

        // Zero means no trial time is left: the countdown and minute loop stop and the room
        // expires at once.
        if (expiredTime == 0) {
            stop();
            AcsPlayerService.getInstance().handleExpiredRoom();
            return;
        }

        // 已有不短于本次的计时则忽略
        if (lastExpiredTime > 0 && lastExpiredTime >= expiredTime) {
            return;
        }
        lastExpiredTime = expiredTime;
        if (expiredTimer != null) {
            expiredTimer.cancel();
        }
        // Example: limit raised to 600 s after 120000 ms had elapsed gives 600000 - 120000 =
        // 480000 ms to count down.
        long elapsed = expiredTime * 1000 - elapsedMs;
        Log.info(TAG, "receive expired time is " + elapsed + " start timer");
        expiredTimer = new CountDownTimer(elapsed, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: limit 600 s with 479000 ms left gives elapsedMs = 121000.
                elapsedMs = lastExpiredTime * 1000 - millisUntilFinished;
                AcsPlayerService.getInstance().handleTimeLimit(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                Log.info(TAG, "ExpiredTimer: onFinish  ");
                this.cancel();
                AcsPlayerService.getInstance().handleExpiredRoom();
            }
        };
        expiredTimer.start();
    }


    /**
     * 刷新过期计时器，并重新开始每分钟一次的循环消息
     *
     * @param params
     */
    public void refreshExpiredTimer(Bundle params) {
        // Any pending loop message is removed first, so only one stays scheduled however often
        // this is called.
        ensureHandler();
        Handler h = handler;
        if (h != null) {
            h.removeMessages(are_message_loop_received);
        }
        initExpiredTimer(params);
        // Re-read because initExpiredTimer may have called stop for a zero limit, which nulls the
        // handler and leaves the loop off.
        h = handler;
        if (h != null) {
            h.sendEmptyMessageDelayed(are_message_loop_received, are_message_loop_post_delay);
        }
    }

    public void stop() {
        reset();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

}
