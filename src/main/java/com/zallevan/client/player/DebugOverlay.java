/*
 * Shows a small text window above other apps with the player service's state, its playing flag and
 * the retry count, refreshed every second. All view work runs on the main looper's handler: show
 * and hide only post work. The static view field also works as the on/off flag that ends the
 * refresh loop. show adds the window and starts the loop; hide cancels pending refreshes and
 * removes the window. A second show while the window is up does nothing.
 */
package com.zallevan.client.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

/**
 * 调试模式下悬浮显示播放器状态, 每秒刷新. Needs the overlay permission; without it only the log
 * line is written.
 */
public final class DebugOverlay {
    private static final String TAG = "DebugOverlay";
    /**
     * Bound to the main looper, so show, hide and refresh touch the view on the UI thread whatever
     * thread calls them.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static TextView view;

    private DebugOverlay() {
    }

    /**
     * Reschedules itself only while view is set, so clearing view in hide stops the loop even if a
     * run is already queued.
     */
    private static final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            AcsPlayerService service = AcsPlayerService.getInstance();
            String text = "state " + service.getState() + ", playing " + service.isPlaying()
                    + ", retry " + RetryHelper.getInstance().getRetryCount();
            if (view != null) {
                view.setText(text);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A negative x or y keeps the top-left corner.
     */
    public static void show(final int x, final int y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = AppContext.getContext();
                // Skips when a window is already shown, so repeated calls never stack windows. It
                // also skips when the overlay permission is missing.
                if (view != null || !Settings.canDrawOverlays(context)) {
                    Log.info(TAG, "show skipped, shown " + (view != null));
                    return;
                }
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.START;
                params.x = Math.max(x, 0);
                params.y = Math.max(y, 0);
                view = new TextView(context);
                view.setTextColor(Color.GREEN);
                view.setBackgroundColor(0x80000000);
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
                // The first refresh runs at once; after that it repeats every 1000 ms.
                refresh.run();
            }
        });
    }

    public static void hide() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing callbacks first keeps a queued refresh from writing to the removed
                // view.
                handler.removeCallbacks(refresh);
                if (view != null) {
                    Context context = AppContext.getContext();
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
                    view = null;
                }
            }
        });
    }
}
