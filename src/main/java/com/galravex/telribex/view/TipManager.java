/*
 * Shows a small text or image tip in a non-focusable PopupWindow over an Activity's decor view,
 * sliding in from the button side while fading in. showTip reuses the current views when the type
 * matches and they still exist, otherwise it inflates new ones. It then styles them from
 * TipConfig, loads images with Glide, and shows the popup at 0,0. updateTipPosition then moves the
 * popup beside the floating button and records the side, which sets the slide direction of later
 * animations. hideTip slides out and clears all views at the end, unless a newer tip replaced the
 * view during the animation.
 */
package com.galravex.telribex.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravex.telribex.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;


public class TipManager {

    public enum TipType {
        TEXT,    // 纯文本
        IMAGE    // 图片
    }
    /**
     * Used for inflation, as the decor-view anchor, and for its application context in Glide.
     */
    private final Activity activity;
    /**
     * Set when views are inflated and cleared only when a hide animation ends, not when the popup
     * itself dismisses.
     */
    private boolean isShown = false;
    private TipType currentType = null;

    private PopupWindow popupWindow;
    private View tipView;
    private ImageView tipImageView;
    private TextView tipTextView;
    /**
     * Written only by updateTipPosition. It decides which way the show and hide animations slide.
     */
    private boolean isLeft = true;
    private TipConfig tipConfig = new TipConfig();

    private OnTipClickListener onTipClickListener;

    /**
     * Text size, color, padding and max width are read only during inflation, so they apply to
     * tips inflated after this call. Background and image settings are read on every showTip.
     */
    public void setTipConfig(TipConfig config) {
        this.tipConfig = config;
    }

    public TipManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Dismisses any previous popup first, so at most one tip window is up. isShown becomes true
     * here, even though showAtLocation runs later.
     */
    private void inflateTipView(TipType type) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        if (type == TipType.TEXT) {
            tipView = LayoutInflater.from(activity).inflate(R.layout.tip_bubble_layout, null);
            tipTextView = tipView.findViewById(R.id.tipText);

            tipTextView.setMaxWidth(tipConfig.maxTextWidth);
            tipTextView.setEllipsize(TextUtils.TruncateAt.END);
            tipTextView.setLines(1);
            tipTextView.setTextColor(tipConfig.textColor);
            tipTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tipConfig.textSizeSp);
            tipView.setPadding(tipConfig.textViewPaddingH,
                    tipConfig.textViewPaddingV,
                    tipConfig.textViewPaddingH,
                    tipConfig.textViewPaddingV);

        } else {
            tipView = LayoutInflater.from(activity).inflate(R.layout.tip_image_layout, null);
            tipImageView = tipView.findViewById(R.id.tipsImage);
        }

        tipView.setOnClickListener(v -> {
            if (onTipClickListener != null) {
                onTipClickListener.onTipClick();
            }
        });

        // Wraps the content. Clipping is disabled so the popup may extend past the screen edge.
        // Non-focusable, so the Activity keeps input focus.
        popupWindow = new PopupWindow(tipView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setClippingEnabled(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(null);
        isShown = true;
        currentType = type;
    }

    public void hideTip() {
        animateHideTip();
    }

    private void animateShowTip() {
        // Does nothing when no tip view exists.
        if (tipView == null) return;
        tipView.animate().cancel();
        tipView.setAlpha(0f);
        tipView.setTranslationX(0f);

        // Posted because getWidth() is 0 until layout. For example, a 120px view on the left
        // starts at -120 and slides to 0 over 250ms.
        tipView.post(() -> {
            int startX = isLeft ? -tipView.getWidth() : tipView.getWidth();
            tipView.setTranslationX(startX);

            tipView.animate()
                    .translationX(0f)
                    .alpha(1f)
                    .setDuration(250)
                    .start();
        });
    }

    private void animateHideTip() {
        // A no-op when there is no tip.
        if (tipView != null && popupWindow != null) {
            tipView.animate().cancel();

            // Captured so the end action can tell whether this view is still the current tip.
            final View hidingView = tipView;
            int endX = isLeft ? -tipView.getWidth() : tipView.getWidth();
            tipView.animate()
                    .translationX(endX)
                    .alpha(0f)
                    .setDuration(250)
                    .withEndAction(() -> {
                        // If showTip inflated a new view during the 250ms animation, this end
                        // action stops here and leaves the new tip untouched.
                        if (tipView != hidingView) return;
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        isShown     = false;
                        currentType = null;
                        popupWindow = null;
                        tipView = null;
                        tipTextView = null;
                        tipImageView =null;
                    })
                    .start();
        }
    }

    public void showTip(String content, TipType type) {
        // The type is compared, and both views are checked because a finished hide nulls them.
        if (currentType != type || tipView == null || popupWindow == null) {
            inflateTipView(type);
        }

        if (type == TipType.TEXT&&tipTextView != null) {
            tipTextView.setText(content);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(tipConfig.backgroundColor);
            bg.setCornerRadius(tipConfig.cornerRadius);

            // 边框
            bg.setStroke((int) tipConfig.borderWidth, tipConfig.borderColor);

            tipView.setBackground(bg);
        } else if (type == TipType.IMAGE&&tipImageView != null) {
            // 背景设置
            if(tipConfig.imageBackgroundColor != Color.TRANSPARENT) {
                // With the default transparent color, the image keeps the layout's own background.
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(tipConfig.imageBackgroundColor);
                bg.setCornerRadius(tipConfig.cornerRadius);
                bg.setStroke((int) tipConfig.borderWidth, tipConfig.borderColor);
                tipView.setBackground(bg);
            }

            // content must be non-null for image tips. The check ignores case, so "a.GIF" loads as
            // a GIF.
            if (content.toLowerCase().endsWith(".gif")) {
                Glide.with(activity.getApplicationContext()).asGif()
                        .load(content)
                        .override(tipConfig.imageWidth, tipConfig.imageHeight)
                        .into(tipImageView);
            } else {
                // Other images fade in over 300ms through a DrawableImageViewTarget.
                Glide.with(activity.getApplicationContext())
                        .load(content)
                        .override(tipConfig.imageWidth, tipConfig.imageHeight)
                        .transition(DrawableTransitionOptions.withCrossFade(300))
                        .into(new DrawableImageViewTarget(tipImageView));
            }
        }

        View decor = activity.getWindow().getDecorView();
        // Shows at 0,0. updateTipPosition is what places the tip beside the button.
        popupWindow.showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
        animateShowTip();

    }

    // 动态更新位置
    public void updateTipPosition(int x, int y, boolean isLeftSide, int bubbleWidth) {
        // Ignored until a tip has been inflated, and again after a hide finishes.
        if (!isShown || popupWindow == null || tipView == null) return;

        isLeft = isLeftSide;
        // measure(0, 0) uses unspecified specs, giving the content's natural width. Example on the
        // left: x=20, bubbleWidth=60, margin=8, so targetX=88. On the right: x=1000, width=120,
        // margin=8, so targetX=872.
        tipView.measure(0, 0);
        int width = tipView.getMeasuredWidth();
        int margin = isLeft ? tipConfig.marginLeft : tipConfig.marginRight;

        int targetX = isLeft ? x + bubbleWidth + margin : x - width - margin;
        int targetY = y - tipConfig.marginBottom;

        // Shows the popup again if it is not showing. Otherwise it moves it, with -1 keeping the
        // current size.
        if (!popupWindow.isShowing()) {
            View decor = activity.getWindow().getDecorView();
            popupWindow.showAtLocation(decor, Gravity.NO_GRAVITY, targetX, targetY);
        } else {
            popupWindow.update(targetX, targetY, -1, -1);
        }
    }

    public boolean isTipShown() {
        // Stays true while a hide animation runs, until its end action clears it.
        return isShown;
    }

    public void setOnTipClickListener(OnTipClickListener onTipClickListener) {
        this.onTipClickListener = onTipClickListener;
    }
}
