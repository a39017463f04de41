/*
 * Makes a view draggable. On down it records the finger's screen position and the target's
 * position. On move it shifts the target by the finger's offset once the touch slop is passed. On
 * up it can snap the target to a side edge. The fields hold one gesture's state across its events,
 * and onMove and reLayout are the hooks a subclass can override.
 */
package com.sq.sdk.cloudgame.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 拖动控件：手指移动超过 touch slop 后按位移移动目标（未指定目标时为被触摸的 View），并限制在父布局内。
 * 拖动过的手势被消费，未拖动时交给点击事件。
 */
public class MoveTouchListener implements View.OnTouchListener {
    /**
     * 松手后是否贴到最近的左右边缘
     */
    public final boolean stickToEdge;
    public final View target;
    private float downRawX, downRawY;
    private float startX, startY;
    private boolean moving;

    public MoveTouchListener(boolean stickToEdge) {
        this(stickToEdge, null);
    }

    public MoveTouchListener(boolean stickToEdge, View target) {
        this.stickToEdge = stickToEdge;
        this.target = target;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View moveView = target != null ? target : v;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view moves under the finger, and
                // local coordinates would shift with it.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = moveView.getX();
                startY = moveView.getY();
                moving = false;
                // Returning false lets the view itself see the down event, so a tap without
                // dragging can still click.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                // Once moving is set, the slop is not checked again, so a drag that comes back
                // near its start keeps following the finger.
                if (!moving && Math.abs(dx) < slop && Math.abs(dy) < slop) {
                    return false;
                }
                moving = true;
                onMove(moveView, startX + dx, startY + dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!moving) {
                    return false;
                }
                moving = false;
                if (stickToEdge && moveView.getParent() instanceof ViewGroup) {
                    int parentWidth = ((ViewGroup) moveView.getParent()).getWidth();
                    // Example: in a 1000 px parent, a 100 px view at x 380 has its centre at 430,
                    // left of 500, so it goes to x 0; at x 460 it goes to 900.
                    boolean left = moveView.getX() + moveView.getWidth() / 2f < parentWidth / 2f;
                    moveView.setX(left ? 0 : parentWidth - moveView.getWidth());
                }
                reLayout(moveView);
                // The gesture was a drag, so the click listener must not fire.
                return true;
            default:
                return false;
        }
    }

    /**
     * 把 view 移到 (x, y)，不超出父布局
     */
    public void onMove(View view, float x, float y) {
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            // Example: in a 1000 px parent, a 100 px view sent to x 950 stops at 900 and one sent
            // to x -20 stops at 0; a view wider than its parent ends at 0.
            x = Math.max(0, Math.min(x, parent.getWidth() - view.getWidth()));
            y = Math.max(0, Math.min(y, parent.getHeight() - view.getHeight()));
        }
        view.setX(x);
        view.setY(y);
    }

    /**
     * 拖动结束后回调，子类可据新位置重新布局
     */
    public void reLayout(View v) {
    }
}
