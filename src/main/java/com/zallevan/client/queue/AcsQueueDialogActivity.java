/*
 * Queue screen driven by events tagged with a "handle" string. The static handleQueueEvent starts
 * the activity on "join" and forwards other events to the open instance on its UI thread. A
 * broadcast receiver feeds the same onQueueEvent switch. The static current field points at the
 * open instance from onCreate until its onDestroy, and any event other than "join" that arrives
 * while no screen is open is dropped. The start button appears only after "onTurn". Either button
 * finishes the screen; quitting also cancels the queue and reports an error to the client.
 */
package com.zallevan.client.queue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevan.client.api.CloudAppDefaultQueueUiListener;
import com.zallevan.client.api.CloudAppQueueListener;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.galravex.telribex.R;

/**
 * 排队界面: 显示排队位置, 轮到时可开始游戏, 任何时候可退出排队. Events come from the default queue
 * listener as bundles tagged with "handle".
 */
public final class AcsQueueDialogActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "AcsQueueDialogActivity";
    /**
     * Set in onCreate and cleared in onDestroy; handleQueueEvent reads it from whatever thread
     * calls it.
     */
    private static AcsQueueDialogActivity current;

    private TextView messageView;
    private Button startButton;
    private Button quitButton;
    /**
     * The default listener broadcasts "onPlaying" (and, once registered, "queuing") on
     * "com.sqtech.queue.action".
     */
    private final BroadcastReceiver queueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                onQueueEvent(extras.getString("handle", ""), extras);
            }
        }
    };

    /**
     * "join" opens the screen; "queuing", "onTurn", "switch" and "failure" update an open one.
     */
    public static void handleQueueEvent(final Bundle bundle) {
        final String handle = bundle.getString("handle", "");
        Log.info(TAG, "handleQueueEvent " + handle);
        final AcsQueueDialogActivity activity = current;
        // A "join" while a screen is open falls through to onQueueEvent, which ignores it, so no
        // second screen starts.
        if ("join".equals(handle) && activity == null) {
            Context context = AppContext.getContext();
            Intent intent = new Intent(context, AcsQueueDialogActivity.class);
            // NEW_TASK is needed because the screen is started from the application context, not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle);
            context.startActivity(intent);
            return;
        }
        if (activity != null) {
            // Events may arrive on any thread, but the views may only be touched on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onQueueEvent(handle, bundle);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        messageView = new TextView(this);
        startButton = new Button(this);
        startButton.setText(R.string.streamsdk_ui_queue_start);
        startButton.setVisibility(View.GONE);
        startButton.setOnClickListener(this);
        quitButton = new Button(this);
        quitButton.setText(R.string.streamsdk_ui_queue_quit);
        quitButton.setOnClickListener(this);
        root.addView(messageView);
        root.addView(startButton);
        root.addView(quitButton);
        setContentView(root);
        // Touching outside the window does not close the screen, so leaving the queue goes through
        // the quit button.
        setFinishOnTouchOutside(false);
        IntentFilter filter = new IntentFilter("com.sqtech.queue.action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, a receiver registered at runtime must declare whether other apps
            // may reach it. Not exported keeps it to broadcasts from this app.
            registerReceiver(queueReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(queueReceiver, filter);
        }
        Bundle extras = getIntent().getExtras();
        // The launch extras are shown as a first "queuing" event, so the position appears before
        // any update arrives.
        onQueueEvent("queuing", extras == null ? new Bundle() : extras);
    }

    private void onQueueEvent(String handle, Bundle bundle) {
        switch (handle) {
            case "queuing":
            case "switch":
                // "index" wins over "queueIndex"; with neither key, the position shown is 0.
                int index = bundle.getInt("index", bundle.getInt("queueIndex"));
                messageView.setText(getString(R.string.streamsdk_ui_queue_waiting, index));
                startButton.setVisibility(View.GONE);
                break;
            case "onTurn":
                messageView.setText(R.string.streamsdk_ui_queue_turn);
                startButton.setVisibility(View.VISIBLE);
                break;
            case "failure":
                // A failure without a message shows the generic queue error text.
                messageView.setText(bundle.getString("message", getString(R.string.streamsdk_ui_queue_exception)));
                startButton.setVisibility(View.GONE);
                break;
            case "onPlaying":
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        CloudAppQueueListener listener = QueueManager.getInstance().getQueueListener();
        CloudAppDefaultQueueUiListener uiListener = listener instanceof CloudAppDefaultQueueUiListener
                ? (CloudAppDefaultQueueUiListener) listener : null;
        if (v == startButton) {
            if (uiListener != null) {
                // Only reachable after "onTurn" made the button visible. With a queue listener
                // that is not the default UI listener, the click only closes the screen.
                uiListener.startPlay(Utils.getPlayerFragment());
            }
        } else if (v == quitButton) {
            QueueManager.getInstance().cancel();
            if (uiListener != null) {
                uiListener.quitQueue();
            }
            // Leaving the queue ends the start: the player screen closes on the user's exit.
            CloudAppClientInternal.notifyError(5021008, getString(R.string.streamsdk_ui_queue_quit));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so the receiver stops with the screen.
        unregisterReceiver(queueReceiver);
        // A newer screen may already have replaced current, so only this instance's own reference
        // is cleared.
        if (current == this) {
            current = null;
        }
    }
}
