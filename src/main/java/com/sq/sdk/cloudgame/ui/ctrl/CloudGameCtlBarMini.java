/*
 * Lays out a 40 dp icon followed by a hidden text that shows the round-trip time. The text is
 * expanded and collapsed through posted runnables, which toggle() schedules. onDetachedFromWindow
 * cancels a pending collapse, and setProfile only changes the text.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.Utils;
import com.sq.sdk.cloudgame.ui.MoveTouchListener;
import com.galravex.telribex.R;

import org.json.JSONObject;

/**
 * 游戏迷你控制条：一个图标加一条网络延迟显示。点击图标展开，展开 3 秒后自动收起。
 */
public class CloudGameCtlBarMini extends LinearLayout {
    private static final String TAG = "CloudGameCtlBarMini";
    public final ImageView iconView;
    public final TextView barView;
    /**
     * 展开后的宽度，首次展开时取测量值
     */
    public int barWidth;
    private final Runnable collapseRunnable = new CollapseBarRunnable(this);

    public CloudGameCtlBarMini(Context context) {
        this(context, null);
    }

    public CloudGameCtlBarMini(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = getFloatBtnImgHW();
        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.unisdk_float_menu_control);
        addView(iconView, new LayoutParams(size, size));
        barView = new TextView(context);
        barView.setTextColor(Color.WHITE);
        barView.setPadding(Utils.dip2px(context, 8), 0, Utils.dip2px(context, 8), 0);
        barView.setVisibility(GONE);
        addView(barView, new LayoutParams(LayoutParams.WRAP_CONTENT, size));
        // The click and the drag share the icon: MoveTouchListener consumes only gestures past the
        // touch slop, so a tap still toggles, and true makes the bar snap to the nearest side on
        // release.
        iconView.setOnClickListener(v -> toggle());
        // Dragging the icon moves the whole bar; a tap on it still toggles.
        iconView.setOnTouchListener(new MoveTouchListener(true, this));
    }

    public int getFloatBtnImgHW() {
        return Utils.dip2px(getContext(), 40);
    }

    public void toggle() {
        // Clearing the pending collapse first keeps an earlier 3 s timer from closing a bar that
        // was just toggled again.
        removeCallbacks(collapseRunnable);
        if (barView.getVisibility() == VISIBLE) {
            // A visible bar collapses right away rather than waiting for the timer.
            post(collapseRunnable);
        } else {
            // A GONE view has no width, so the expand width is measured from the text.
            barView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            barWidth = barView.getMeasuredWidth();
            post(new ExpandBarRunnable(this));
            postDelayed(collapseRunnable, 3000);
        }
    }

    /**
     * profile 与控制面板的 setRttInfo 相同，取其中的 "rtt"
     */
    public void setProfile(String profile) {
        try {
            String rtt = new JSONObject(profile).optString("rtt");
            // Example: an rtt of "35" shows "35ms", while "35ms" and "1.2s" are shown as they are;
            // a missing rtt shows "ms".
            barView.setText(rtt.endsWith("ms") || rtt.endsWith("s") ? rtt : rtt + "ms");
        } catch (Exception e) {
            Log.w(TAG, "setProfile error " + e.getMessage());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a collapse still queued, so it does not run on a detached bar.
        removeCallbacks(collapseRunnable);
    }
}
