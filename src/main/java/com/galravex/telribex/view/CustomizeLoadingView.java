/*
 * Loading screen shown while the cloud app starts. It returns no layout resource and instead
 * builds a centred column in code, a GIF above a percentage label. The base class drives it
 * through the notify methods: start plays the GIF, progress updates the label, end clears the
 * label, and stop pauses the GIF.
 */
package com.galravex.telribex.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravex.telribex.R;
import com.zallevan.client.widget.BaseStartLoadingView;
import com.zallevan.client.widget.GifView;

/**
 * 云机启动加载页：居中的加载动画（cp_cloud_loading）和百分比进度
 */
public class CustomizeLoadingView extends BaseStartLoadingView {
    /**
     * Assigned only inside findViews. The notify methods assume it has already run.
     */
    private GifView mLoadingGif;
    private TextView mProgressText;

    public CustomizeLoadingView(Context context) {
        this(context, null);
    }

    public CustomizeLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public int getLayoutResId() {
        // No layout resource is supplied; findViews builds the whole tree in code instead.
        return 0;
    }

    /**
     * Runs from the base constructor, before this class's fields are initialised, so the fields
     * carry no initialisers.
     */
    @Override
    public void findViews(View rootView) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        mLoadingGif = new GifView(getContext());
        mLoadingGif.setGif(R.drawable.cp_cloud_loading);
        mProgressText = new TextView(getContext());
        mProgressText.setTextColor(Color.WHITE);
        mProgressText.setGravity(Gravity.CENTER);
        column.addView(mLoadingGif);
        column.addView(mProgressText);
        // The column fills the width, wraps its height, and is centred inside this view.
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void notifyLoadingProgress(float value, int secondaryProgress) {
        // Only secondaryProgress is shown, as a whole percentage; for example, 42 displays 42%.
        // The float value is ignored.
        mProgressText.setText(secondaryProgress + "%");
    }

    @Override
    public void notifyStartLoading() {
        // The black background is set at start, not in the constructor.
        setBackgroundColor(Color.BLACK);
        mLoadingGif.play();
    }

    @Override
    public void notifyEndLoading() {
        // Only the label is cleared. The animation keeps running until notifyStopLoading pauses
        // it.
        mProgressText.setText("");
    }

    @Override
    public void notifyStopLoading() {
        mLoadingGif.pause();
    }
}
