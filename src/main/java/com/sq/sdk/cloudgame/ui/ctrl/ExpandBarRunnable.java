/*
 * Runs the expand animation of the mini control bar, the reverse of CollapseBarRunnable: over 500
 * ms barView fades from alpha 0.2 to 1 while its layout width grows from 0 to bar.barWidth.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.sq.sdk.cloudgame.Log;

public class ExpandBarRunnable implements Runnable {
	public final CloudGameCtlBarMini bar;

	public ExpandBarRunnable(CloudGameCtlBarMini bar) {
		this.bar = bar;
	}

	@Override
	public void run() {
		// barWidth is measured from the view only while it is 0 or less. Later runs reuse the
		// stored value, so a bar that a collapse has shrunk to width 0 still expands to its
		// measured width.
		if (bar.barWidth <= 0) {
			bar.barWidth = bar.barView.getWidth();
		}
		Log.i("CloudGameCtlBarMini", "width  is " + bar.barWidth);
		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(bar.barView, "alpha", 0.2f, 1.0f);
		ValueAnimator widthAnim = ValueAnimator.ofInt(0, bar.barWidth);
		widthAnim.addUpdateListener(
				new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						ViewGroup.LayoutParams layoutParams = bar.barView.getLayoutParams();
						layoutParams.width = (int) animation.getAnimatedValue();
						bar.barView.setLayoutParams(layoutParams);
					}
				}
		);
		animatorSet.play(alphaAnim).with(widthAnim);
		animatorSet.setDuration(500);

		animatorSet.start();
		// Visibility is restored right after start, undoing the GONE set by the collapse. The
		// width animation begins at 0, so the bar grows in from nothing.
		bar.barView.setVisibility(View.VISIBLE);
	}
}
