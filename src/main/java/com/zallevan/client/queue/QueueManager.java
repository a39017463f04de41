/*
 * Runs the cloud-app queue. enqueue posts the session start onto a private HandlerThread.
 * startWaiting reports the position to the CloudAppQueueListener and schedules pollRunnable, which
 * asks RequestManager's request for the queue again on that same thread. onQueueFinished, cancel
 * and any failure end the loop by clearing waiting and dropping pending polls. The fields
 * queueToken and queueIndex are shared with callers through their setters, and onQueueFailed
 * reports errors to both the listener and CloudAppClientInternal.
 */
package com.zallevan.client.queue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cylara.acsdk.widget.PlayerFragment;
import com.zallevan.client.api.CloudAppQueueListener;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.SdkInitConfigHelper;
import com.zallevan.client.request.RequestManager;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

/**
 * 排队: 加入/恢复队列, 排队期间按配置的间隔轮询位置, 轮到时通知排队监听
 */
public final class QueueManager {
    private static final String TAG = "QueueManager";

    /**
     * Fallback token for resumeQueue when the session bundle carries no "queueToken"; cleared when
     * the token check fails.
     */
    private volatile String queueToken;
    /**
     * Last position given to setQueueIndex; startWaiting copies it into the bundle it reports.
     */
    private volatile int queueIndex;
    /**
     * True from the first startWaiting until finish, failure or cancel. It is volatile because the
     * poll thread reads it while other threads write it. It picks onJoinQueue or onQueuing and
     * lets a poll that is already posted return without asking.
     */
    private volatile boolean waiting;
    private CloudAppQueueListener listener;
    private Handler pollHandler;
    // The player a queued start shows its stream in; Utils.getPlayerFragment reads it under this name.
    private PlayerFragment StreamSdkW;

    private QueueManager() {
    }

    /**
     * The nested holder class is only loaded on the first getInstance, so INSTANCE is created
     * lazily, and class initialisation makes that creation thread-safe.
     */
    public static class Holder {
        private static final QueueManager INSTANCE = new QueueManager();
    }

    public static QueueManager getInstance() {
        return Holder.INSTANCE;
    }

    public void setQueueListener(CloudAppQueueListener listener) {
        this.listener = listener;
    }

    public void setPlayerFragment(PlayerFragment fragment) {
        this.StreamSdkW = fragment;
    }

    public CloudAppQueueListener getQueueListener() {
        return listener;
    }

    public void setQueueToken(String queueToken) {
        this.queueToken = queueToken;
    }

    public void setQueueIndex(int queueIndex) {
        Log.info(TAG, "setQueueIndex " + queueIndex);
        this.queueIndex = queueIndex;
    }

    /**
     * Synchronized so that two racing callers cannot start two HandlerThreads. Enqueue work and
     * every poll run one after another on this single thread.
     */
    private synchronized Handler pollHandler() {
        if (pollHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            pollHandler = new Handler(thread.getLooper());
        }
        return pollHandler;
    }

    /**
     * Works on a copy, so keys put here, such as queueIndex, are not written into the bundle
     * getBundle returns; a null bundle becomes an empty one.
     */
    private Bundle sessionCopy() {
        Bundle bundle = RequestManager.getInstance().getBundle();
        return bundle == null ? new Bundle() : new Bundle(bundle);
    }

    /**
     * Still behind others: the first call of a queue reports the join, later ones the new
     * position; the position is asked for again after the configured loop interval.
     */
    public void startWaiting() {
        Bundle data = sessionCopy();
        data.putInt("queueIndex", queueIndex);
        if (listener != null) {
            if (!waiting) {
                listener.onJoinQueue(data);
            } else {
                listener.onQueuing(data, queueIndex);
            }
        }
        // Set only after the listener call: the first call sees false and reports onJoinQueue, and
        // the second and later calls report onQueuing with the index.
        waiting = true;
        // Posts exactly one delayed poll per call (the interval is in ms), so polling continues
        // only while startWaiting keeps being called.
        pollHandler().postDelayed(pollRunnable, SdkInitConfigHelper.configItem.httpApiLoopInterval);
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // A cancel or finish between posting and running makes the poll do nothing.
            if (!waiting) {
                return;
            }
            try {
                RequestManager.getInstance().getQueue(AppContext.getContext(), sessionCopy());
            } catch (Exception e) {
                onQueueFailed(e);
            }
        }
    };

    private void onQueueFailed(Exception e) {
        Log.error(TAG, "queue failed " + e);
        // Cleared so that a poll still pending returns without asking the platform again.
        waiting = false;
        // Codes from AcsPlayerException are kept; any other exception gets this fixed code.
        int code = e instanceof AcsPlayerException ? ((AcsPlayerException) e).getCode() : 5021102;
        if (listener != null) {
            listener.onFailure(code, e.getMessage());
        }
        // The start ends here: the player screen and the client hear it as any start failure.
        CloudAppClientInternal.notifyError(code, e.getMessage());
    }

    /**
     * Our turn: polling stops and the listener decides when to start playing.
     */
    public void onQueueFinished(Bundle sessionBundle, boolean needSetVerify) {
        Log.info(TAG, "onQueueFinished needSetVerify " + needSetVerify);
        waiting = false;
        // Removes a poll that has been posted but has not run yet, so none fires after our turn.
        pollHandler().removeCallbacks(pollRunnable);
        if (listener != null) {
            // The second argument is true when "optimalType" is non-empty, and fastLaunch defaults
            // to false. sessionBundle must not be null, and the listener gets its own copy.
            listener.onQueueTurn(new Bundle(sessionBundle), !TextUtils.isEmpty(sessionBundle.getString("optimalType")),
                    sessionBundle.getBoolean("fastLaunch", false));
        }
    }

    /**
     * A queue token from before is checked first; a stale one is dropped and the queue joined
     * again.
     */
    public void resumeQueue(Bundle sessionBundle) {
        Context context = AppContext.getContext();
        // A token in the bundle wins over the stored field.
        String token = sessionBundle.getString("queueToken", queueToken);
        if (!TextUtils.isEmpty(token) && RequestManager.getInstance().checkQueueToken(context, token)) {
            RequestManager.getInstance().getQueue(context, sessionBundle);
        } else {
            // Both the bundle key and the field are cleared, so the new join does not carry the
            // stale token.
            sessionBundle.putString("queueToken", "");
            queueToken = null;
            RequestManager.getInstance().joinQueue(context, sessionBundle);
        }
    }

    /**
     * Joins (or resumes) the queue for bundle off the calling thread.
     */
    public void enqueue(final Context context, final Bundle bundle) {
        pollHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // init runs first so the request class matches the current player type and
                    // token mode before the bundle is put and start is called.
                    RequestManager.init(context);
                    RequestManager.getInstance().putBundle(bundle);
                    RequestManager.getInstance().start(context);
                } catch (Exception e) {
                    onQueueFailed(e);
                }
            }
        });
    }

    public void cancel() {
        Log.info(TAG, "cancel");
        waiting = false;
        // The handler is null if nothing was ever enqueued or polled.
        // removeCallbacksAndMessages(null) drops pending polls and any enqueue that has not run
        // yet.
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
    }
}
