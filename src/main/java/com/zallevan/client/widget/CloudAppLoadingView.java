/*
 * Fills BaseStartLoadingView with a layout built in code: a horizontal progress bar above a white
 * percent label, centred. Returning 0 from getLayoutResId makes the base class skip inflation and
 * pass this view to findViews, which builds the views. Only the percent argument drives the
 * display, and the label is blanked at the end.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 默认播放页的加载视图: 一条横向进度条和百分比
 */
public class CloudAppLoadingView extends BaseStartLoadingView {
    private ProgressBar progressBar;
    private TextView progressText;

    public CloudAppLoadingView(Context context) {
        this(context, null);
    }

    public CloudAppLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloudAppLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutResId() {
        // 0 means nothing to inflate, so findViews builds the views itself.
        return 0;
    }

    @Override
    public void findViews(View rootView) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        // The third argument selects the horizontal style. Without it the bar would be the
        // indeterminate spinner.
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // A max of 100 matches the percent values, so 99 fills 99% of the bar.
        progressBar.setMax(100);
        progressText = new TextView(getContext());
        progressText.setTextColor(Color.WHITE);
        progressText.setGravity(Gravity.CENTER);
        column.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        column.addView(progressText);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void notifyLoadingProgress(float value, int secondaryProgress) {
        // The fraction in value is unused; the percent drives both the bar and the label.
        progressBar.setProgress(secondaryProgress);
        progressText.setText(secondaryProgress + "%");
    }

    @Override
    public void notifyStartLoading() {
        // Set on every start, because the base class sets no background.
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void notifyEndLoading() {
        progressText.setText("");
    }

    @Override
    public void notifyStopLoading() {
    }
}
