package com.zallevan.client.api;

import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.queue.QueueManager;
import com.zallevan.client.request.IRequestV2;
import com.zallevan.client.request.RequestManager;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;

/**
 * The user's answers to the queue UI, run against the current request off the main thread.
 */
public class CloudAppQueueHelper {
    private static final String TAG = "CloudAppQueueHelper";

    private static Bundle sessionCopy() {
        return new Bundle(RequestManager.getInstance().getBundle());
    }

    private interface QueueCall {
        void run(Context context, IRequestV2 request) throws Exception;
    }

    private static void execute(final String name, final QueueCall call) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    call.run(AppContext.getContext(), RequestManager.getInstance());
                } catch (Exception e) {
                    Log.info(TAG, name + " error " + e.getMessage());
                    CloudAppQueueListener listener = QueueManager.getInstance().getQueueListener();
                    if (listener != null) {
                        listener.onFailure(5021102, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Asks for the current position again; QueueManager reports it.
     */
    public void pollingQueue() {
        execute("pollingQueue", (context, request) -> request.getQueue(context, sessionCopy()));
    }

    public void refusedQueue() {
        QueueManager.getInstance().cancel();
        execute("refusedQueue", (context, request) -> request.refuseQueue(context, sessionCopy()));
    }

    /**
     * Leaves the queue; refused tells the platform the turn was turned down.
     */
    public void quitQueue(final boolean refused) {
        QueueManager.getInstance().cancel();
        execute("quitQueue", (context, request) -> {
            Bundle bundle = sessionCopy();
            if (refused) {
                request.refuseQueue(context, bundle);
            } else {
                request.quitQueue(context, bundle);
            }
            CloudAppQueueListener listener = QueueManager.getInstance().getQueueListener();
            if (listener != null) {
                listener.onQuitQueue(bundle);
            }
        });
    }

    /**
     * Leaves the current queue and joins the one of bundle.
     */
    public void switchQueue(Bundle bundle) {
        QueueManager.getInstance().cancel();
        QueueManager.getInstance().enqueue(AppContext.getContext(), bundle);
        CloudAppQueueListener listener = QueueManager.getInstance().getQueueListener();
        if (listener != null) {
            listener.onSwitchQueue(bundle);
        }
    }

    /**
     * The turn has come: the stream is asked for with the queue token and then played, in the
     * given fragment when there is one.
     */
    public void startPlay(final PlayerFragment fragment) {
        execute("startPlay", (context, request) -> {
            request.autoStream(context);
            CloudAppClient.directStart(fragment, request.getBundle());
            CloudAppQueueListener listener = QueueManager.getInstance().getQueueListener();
            if (listener != null) {
                listener.onPlaying();
            }
        });
    }
}
