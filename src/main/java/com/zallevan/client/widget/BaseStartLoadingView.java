/*
 * Drives a simulated launch progress and leaves the drawing to subclasses. The constructor
 * inflates getLayoutResId, or uses this view when it is 0, then calls findViews. Subclass field
 * initializers run only after that call, so views assigned in findViews must live in fields
 * without initializers. startLoading resets progress and starts tick on the main looper, which
 * raises progress by one per step up to 99. finishLoading jumps to 100, hides the view and sends
 * 5013 to uiHandler; onError and onDetached stop the ticks without hiding it.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.cylara.utils.Log;

/**
 * 启动加载页的基类: 加载期间进度每一步推进 1%, 停在 99% 直到首帧; 结束后隐藏并通知播放页显示菜单
 * (UI message 5013). Subclasses supply the views and show the progress.
 */
public abstract class BaseStartLoadingView extends FrameLayout {
    private static final String TAG = "BaseStartLoadingView";
    private static final int MSG_SHOW_MENU = 5013;

    /**
     * Ticks run on the main looper whatever thread startLoading is called from.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    private Handler uiHandler;
    private boolean loading;
    private boolean fastLaunch;
    private int progress;

    public BaseStartLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View root = this;
        // 0 means no layout, and findViews then gets this view itself.
        if (getLayoutResId() != 0) {
            root = LayoutInflater.from(context).inflate(getLayoutResId(), this, true);
        }
        findViews(root);
    }

    public abstract int getLayoutResId();

    public abstract void findViews(View rootView);

    /**
     * value is the fraction 0..1 of the way, secondaryProgress the same in percent.
     */
    public abstract void notifyLoadingProgress(float value, int secondaryProgress);

    public abstract void notifyStartLoading();

    public abstract void notifyEndLoading();

    public abstract void notifyStopLoading();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Stopping at 99 leaves the step to 100 to finishLoading alone. The chain also ends
            // once loading is cleared.
            if (!loading || progress >= 99) {
                return;
            }
            progress++;
            notifyLoadingProgress(progress / 100f, progress);
            // The 99 steps take about 9.9 s at 100 ms each, or about 3 s at 30 ms for a fast
            // launch.
            tickHandler.postDelayed(this, fastLaunch ? 30 : 100);
        }
    };

    public void setHandler(Handler handler) {
        this.uiHandler = handler;
    }

    /**
     * A fast launch runs the progress about three times quicker.
     */
    public void setFastLaunch(boolean fastLaunch) {
        this.fastLaunch = fastLaunch;
    }

    public boolean isLoading() {
        return loading;
    }

    public void startLoading() {
        Log.info(TAG, "startLoading fastLaunch " + fastLaunch);
        loading = true;
        progress = 0;
        setVisibility(VISIBLE);
        notifyStartLoading();
        notifyLoadingProgress(0f, 0);
        // Dropping a pending tick stops a second startLoading from running two chains at twice the
        // speed.
        tickHandler.removeCallbacks(tick);
        tickHandler.post(tick);
    }

    public void finishLoading() {
        // Makes 5013 go out once per load; after onError or onDetached, a finishLoading does
        // nothing.
        if (!loading) {
            return;
        }
        Log.info(TAG, "finishLoading");
        loading = false;
        tickHandler.removeCallbacks(tick);
        progress = 100;
        notifyLoadingProgress(1f, 100);
        notifyEndLoading();
        notifyStopLoading();
        setVisibility(GONE);
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(MSG_SHOW_MENU);
        }
    }

    /**
     * The progress stops where it is; the screen stays for the error dialog.
     */
    public void onError(String message) {
        Log.info(TAG, "onError " + message);
        loading = false;
        tickHandler.removeCallbacks(tick);
        notifyStopLoading();
    }

    public void onDetached() {
        loading = false;
        tickHandler.removeCallbacks(tick);
        // With the handler gone, nothing is sent after detach.
        uiHandler = null;
    }
}
