/*
 * Runs the collapse animation of the mini control bar. Over 500 ms, barView fades from alpha 1 to
 * 0.2 while its layout width shrinks from bar.barWidth to 0, and then it is set GONE. At the same
 * time iconView blinks out and back in over two 300 ms steps, switching to the control image at
 * the midpoint. barWidth is read as it stands, whereas ExpandBarRunnable measures it when it is
 * still unset.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.sq.sdk.cloudgame.Log;
import com.galravex.telribex.R;

public class CollapseBarRunnable implements Runnable {
	public final CloudGameCtlBarMini bar;

	public CollapseBarRunnable(CloudGameCtlBarMini bar) {
		this.bar = bar;
	}

	@Override
	public void run() {
		Log.i("CloudGameCtlBarMini", "width  is " + bar.barWidth);
		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(bar.barView, "alpha", 1.0f, 0.2f);
		// Each update writes the animated int into the layout width and reassigns the params so
		// the new width takes effect.
		ValueAnimator widthAnim = ValueAnimator.ofInt(bar.barWidth, 0);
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
		// The listener sits on the set, so it fires once both parallel animations have ended,
		// hiding the bar at width 0.
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation, boolean isReverse) {
				super.onAnimationEnd(animation, isReverse);
				bar.barView.setVisibility(View.GONE);
			}
		});
		animatorSet.play(alphaAnim).with(widthAnim);
		animatorSet.setDuration(500);

		animatorSet.start();


		AnimatorSet animatorSet2 = new AnimatorSet();
		ObjectAnimator alphaAnim2 = ObjectAnimator.ofFloat(bar.iconView, "alpha", 1.0f, 0f);
		alphaAnim2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation, boolean isReverse) {
				super.onAnimationEnd(animation, isReverse);
				// The image is swapped while the icon is fully transparent, before alphaAnim3
				// fades it back in.
				bar.iconView.setImageResource(R.drawable.unisdk_float_menu_control);
			}
		});
		ObjectAnimator alphaAnim3 = ObjectAnimator.ofFloat(bar.iconView, "alpha", 0.0f, 1.0f);
		animatorSet2.play(alphaAnim2).before(alphaAnim3);
		// The set's duration applies to each step, so the blink takes 300 ms out and 300 ms in,
		// 600 ms in total.
		animatorSet2.setDuration(300L);

		animatorSet2.start();
	}
}
