/*
 * Measures download speed from a connected device. actionSpeedTest sends a speedtest request over
 * ScreenshotChannel and arms a 6-second timeout. onSpeedTestResult then takes the device's data
 * buffers and turns the byte count and elapsed time into a Kbps figure for the listener. One
 * shared instance holds the state of a single test at a time, and release resets it after success,
 * timeout or a caught exception.
 */
package com.zallevan.client.trace.cloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.zallevan.client.api.ExceptionInfoLogHelper;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.LogBuilderUtils;
import com.zallevan.client.player.ScreenshotChannel;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

import org.json.JSONObject;


public class SpeedTest {
    /**
     * Uptime in ms when the request was sent. It is 0 after a result is taken and after release.
     */
    private long startTime;
    private long receivedBytes;
    private boolean running;
    private IRequestListener listener;
    /**
     * Runs on the main looper. Message 100 is the timeout armed in actionSpeedTest and cancelled
     * in release; when it fires, it reports an error and resets the test.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LogBuilderUtils.appendAndLog(new StringBuilder("handleMessage "), msg.what, "SpeedTest");
            if (msg.what == 100) {
                if (listener != null) {
                    listener.onError("SpeedTest timeout ");
                }
                release();
            }
        }
    };

    private SpeedTest() {
    }

    public static SpeedTest instance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Returns true only after the request has been passed to sendText. A running test, a
     * disconnected uid or an exception returns false, and the first two cases also call
     * listener.onError.
     */
    public boolean actionSpeedTest(String uid, IRequestListener listener) {
        try {
            Log.info("SpeedTest", "actionSpeedTest " + uid + ", " + running + ", " + listener);
            if (running) {
                Log.info("SpeedTest", "The speed test is running");
                if (listener != null) {
                    listener.onError("The speed test is running");
                }
                return false;
            }
            this.listener = listener;
            if (!CloudAppClientInternal.isScreenshotSocketRunning(uid)) {
                if (listener != null) {
                    listener.onError("The phone has not connected");
                }
                Log.info("SpeedTest", uid + " is not connected ");
                return false;
            }
            JSONObject object = new JSONObject();
            object.put("action", "speedtest");
            String msg = object.toString();
            Log.info("SpeedTest", "actionSpeedTest " + msg);
            startTime = SystemClock.uptimeMillis();
            // Arms the timeout only if none is pending, so a leftover message is not doubled.
            if (timeoutHandler != null && !timeoutHandler.hasMessages(100)) {
                timeoutHandler.sendEmptyMessageDelayed(100, 6000);
            }
            // running is set before the send, as a near device may answer before sendText returns.
            // On an exception the catch block resets everything through release().
            running = true;
            ScreenshotChannel.getInstance().sendText(msg, uid);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder().append("actionSpeedTest error "), "SpeedTest");
            release();
            return false;
        }
    }

    public void onSpeedTestResult(String uid, ByteBuffer data) {
        Log.info("SpeedTest", "onSpeedTestResult " + uid + ", " + data);
        processBuffer(data);
    }

    private void processBuffer(ByteBuffer data) {
        try {
            // size is read before the 4-byte flag, so the count includes the flag bytes.
            int size = data.remaining();
            int flag = data.getInt();
            // Flag 1 starts the count. Other flags add to it only after a start, and flag 0 or 5 s
            // elapsed ends the test.
            if (flag == 1) {
                receivedBytes = size;
            } else if (receivedBytes > 0 && startTime > 0) {
                receivedBytes += size;
                long elapsed = SystemClock.uptimeMillis() - startTime;
                if (flag == 0 || elapsed >= 5000) {
                    // Bytes times 8 over milliseconds gives bits per ms, which equals kilobits per
                    // second. For example, 625000 bytes in 5000 ms gives 5000000 / 5000 = 1000
                    // Kbps.
                    float kbps = ((float)(receivedBytes * 8)) / elapsed;
                    Log.info("SpeedTest", "onSpeedTest t=" + elapsed + ", length=" + receivedBytes + ", br=" + kbps);
                    receivedBytes = 0;
                    startTime = 0;
                    if (listener != null) {
                        listener.onSuccess(kbps + "Kbps");
                    }

                    release();
                }

            }
        } catch (Exception e) {
            // A buffer with fewer than 4 bytes makes getInt throw and ends up here.
            ExceptionInfoLogHelper.appendMessageAndLogInfo(e, new StringBuilder("onSpeedTest error "), "SpeedTest");
            if (listener != null) {
                listener.onError("SpeedTest failed");
            }
            release();
        }
    }

    /**
     * Clears all test state so the next actionSpeedTest can start. Since startTime becomes 0,
     * buffers arriving afterwards produce no result.
     */
    private void release() {
        Log.info("SpeedTest", "--- release ---");
        if (timeoutHandler != null && timeoutHandler.hasMessages(100)) {
            timeoutHandler.removeMessages(100);
        }

        running = false;
        listener = null;
        startTime = 0;
        receivedBytes = 0;
    }

    /**
     * Holder class: INSTANCE is built by the JVM's class initialisation on the first call to
     * instance().
     */
    public static class InstanceHolder {
        private static final SpeedTest INSTANCE = new SpeedTest();
        public static SpeedTest getInstance() {
            return INSTANCE;
        }
    }
}
