/*
 * Shows its first child rotated by angle degrees. onMeasure sizes the widget to the child's
 * rotated box, and onLayout centers the child and rebuilds the matrix when the angle or size
 * changed. dispatchDraw rotates the canvas by -angle about the center. dispatchTouchEvent maps
 * touches through the matrix, which rotates by +angle and so undoes the drawing rotation, giving
 * children points in their unrotated space. The angle starts from the angle XML attribute and then
 * follows onOrientationChange. The widget registers with OrientationWidgetManager at construction
 * and on attach, and leaves the list on detach.
 */
package com.sq.sdk.cloudgame.widget.nav;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.widget.OrientationWidget;
import com.sq.sdk.cloudgame.widget.OrientationWidgetManager;
import com.galravex.telribex.R;

public class RotationWidget extends ViewGroup implements OrientationWidget {
    public final Matrix matrix = new Matrix();
    public final Rect rotatedBounds = new Rect();
    public final RectF sourceRect = new RectF();
    public final RectF rotatedRect = new RectF();
    /**
     * These arrays are reused for every touch, so dispatch allocates nothing; touchPoint also
     * keeps the original coordinates to restore afterwards.
     */
    public final float[] touchPoint = new float[2];
    public final float[] mappedPoint = new float[2];
    public int angle;
    /**
     * Starts true so the first onLayout builds the matrix even when changed is false.
     */
    public boolean matrixDirty = true;
    public RotationWidget(Context context) {
        this(context, null);
    }

    public RotationWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotationWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotationWidget);
        // Defaults to 0 when the attribute is absent.
        angle = a.getInt(R.styleable.RotationWidget_angle, 0);

        a.recycle();

        setWillNotDraw(false);
        OrientationWidgetManager.getInstance().register(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        OrientationWidgetManager manager = OrientationWidgetManager.getInstance();
        if (!manager.widgets.contains(this)) {
            // Detaching removes the widget, so this re-adds it; the check avoids duplicating the
            // registration made in the constructor.
            manager.register(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        OrientationWidgetManager manager = OrientationWidgetManager.Holder.INSTANCE;
        if (manager.widgets.contains(this)) {
            manager.widgets.remove(this);
        }
    }

    private void setAngle(int angle) {
        Log.i("RotationLayout", "setAngle = " + angle);
        // Does nothing for the same angle. Otherwise it marks the matrix stale and requests
        // layout, because moving between 0 and 90 swaps the measured width and height.
        if (this.angle != angle) {
            this.angle = angle;
            matrixDirty = true;
            requestLayout();

            invalidate();
        }
    }

    public int getAngle() {
        return angle;
    }

    public final Double getRadians() {
        // Converts degrees to radians; for example, 90 gives about 1.5708.
        return angle * 2 * Math.PI / 360;
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // The child's dirty rectangle is in unrotated coordinates, so the whole widget is
        // invalidated to cover the rotated area as well.
        invalidate();
        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        canvas.save();
        // dispatchDraw 的时候旋转画布
        canvas.rotate(- angle, getWidth()/2.0f, getHeight()/2.0f);

        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 分发事件的时候重新计算点击坐标
        touchPoint[0] = ev.getX();
        touchPoint[1] = ev.getY();
        matrix.mapPoints(mappedPoint, touchPoint);

        ev.setLocation(mappedPoint[0], mappedPoint[1]);
        boolean handled = super.dispatchTouchEvent(ev);
        // Puts the original coordinates back so the caller sees the event unchanged after
        // dispatch.
        ev.setLocation(touchPoint[0], touchPoint[1]);
        return handled;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        // Rebuilds when stale or resized, because the rotation center moves with the size.
        // Example: 200x100 at 90 degrees rotates about (100,50), and rotatedRect becomes
        // (50,-50,150,150).
        if (matrixDirty || changed) {
            sourceRect.set(0, 0, width, height);
            matrix.setRotate(angle, sourceRect.centerX(), sourceRect.centerY());

            matrix.mapRect(rotatedRect, sourceRect);

            rotatedRect.round(rotatedBounds);
            matrixDirty = false;
        }

        //重新布局子 View
        View view = getView();
        if (view != null) {
            // 居中布局
            int actualLeft = (width - view.getMeasuredWidth()) / 2;
            int actualTop = (height - view.getMeasuredHeight()) / 2;
            view.layout(actualLeft, actualTop,
                    actualLeft + view.getMeasuredWidth(), actualTop + view.getMeasuredHeight());
        }
    }


    public View getView() {
        if(getChildCount() > 0){
            return getChildAt(0);
        }
        return null;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view = getView();
        if (view != null) {
            // 交换 SpecMode 和 SpecSize 的参数
            if (Math.abs(angle % 180) == 90) {
                // The child gets the height spec as its width constraint and the width spec as its
                // height, and the widget reports the child's sizes swapped.
                measureChild(view,
                        heightMeasureSpec, widthMeasureSpec);
                setMeasuredDimension(
                        resolveSize(view.getMeasuredHeight(), widthMeasureSpec),
                        resolveSize(view.getMeasuredWidth(), heightMeasureSpec));

            }// 不交换 SpecMode 和 SpecSize 的参数
            else if (Math.abs(angle % 180) == 0) {
                measureChild(view,
                        widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(
                        resolveSize(view.getMeasuredWidth(), widthMeasureSpec),
                        resolveSize(view.getMeasuredHeight(), heightMeasureSpec));
            }// 其他角度
            else {
                // 以不限制的尺寸测量子 View
                measureChild(view,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                //计算旋转后的外接矩形宽高，ceil向上取整
                int bitmapWidth = (int) Math.ceil(view.getMeasuredWidth() * Math.abs(StrictMath.cos(getRadians())) + view.getMeasuredHeight()
                        * Math.abs(Math.sin(getRadians())));
                // A 100x50 child at 45 degrees gives 150 × 0.7071 ≈ 106.07 for both sides, so ceil
                // yields 107 by 107.
                int bitmapHeight = (int) Math.ceil(view.getMeasuredWidth() * Math.abs(Math.sin(getRadians())) + view.getMeasuredHeight()
                        * Math.abs(StrictMath.cos(getRadians())));
                setMeasuredDimension(
                        resolveSize(bitmapWidth, widthMeasureSpec),
                        resolveSize(bitmapHeight, heightMeasureSpec));
            }
        } else {
            // With no child, the widget falls back to default ViewGroup measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onOrientationChange(int orientation) {
        // Every orientation other than portrait, including landscape and undefined, selects 90
        // degrees.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setAngle(0);
        } else {
            setAngle(90);
        }
    }
}
