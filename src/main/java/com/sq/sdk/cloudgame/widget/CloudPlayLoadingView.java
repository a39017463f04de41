/*
 * Shows the cloud-play loading screen on top of BaseStartLoadingView: it supplies the layout,
 * looks up its child views in findViews, and reacts to the base class's progress and lifecycle
 * callbacks. The icon and the progress thumb each exist as a GIF view and a PNG view, and setting
 * a PNG hides the GIF counterpart. notifyLoadingProgress updates the bar and the percent text, and
 * slides each visible thumb along the bar. Setters do nothing while their view is null, but
 * notifyLoadingProgress dereferences the bar and the progress text directly, so it needs findViews
 * to have found them.
 */
package com.sq.sdk.cloudgame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallevan.client.widget.BaseStartLoadingView;
import com.zallevan.client.widget.GifView;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.LogHelper;
import com.galravex.telribex.R;

public class CloudPlayLoadingView extends BaseStartLoadingView {
    private final static String TAG = "CloudPlayLoadingView";

    private ProgressBar mLoadingProgressBar;
    private TextView mLoadingProgressText;
    private TextView mLoadingTipsText;
    private GifView mLoadingIconGif;
    private GifView mLoadingProgressThumbGif;
    private RCImageView mLoadingIconPng;
    private RCImageView mLoadingProgressThumbPng;

    public CloudPlayLoadingView(Context context) {
        this(context, null);
    }

    public CloudPlayLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloudPlayLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutResId() {
        // This layout must contain every id looked up in findViews; a missing id leaves that field
        // null.
        return R.layout.unisdk_view_cloudplay_loading;
    }

    @Override
    public void findViews(View rootView) {
        // The lookups go through this view's own findViewById, not through the rootView argument.
        mLoadingIconGif = findViewById(R.id.sq_cloudplayer_loading_view_gif_icon);
        mLoadingTipsText = findViewById(R.id.sq_cloudplayer_loading_view_tips);
        mLoadingProgressBar = findViewById(R.id.sq_cloudplayer_loading_view_progressbar);
        mLoadingProgressThumbGif = findViewById(R.id.sq_cloudplayer_loading_view_progress_gif_thumb);
        mLoadingProgressText = findViewById(R.id.sq_cloudplayer_loading_view_loading_progress_text);

        mLoadingIconPng = findViewById(R.id.sq_cloudplayer_loading_view_png_icon);
        mLoadingProgressThumbPng = findViewById(R.id.sq_cloudplayer_loading_view_progress_png_thumb);

        Log.d(TAG, "findViews done");

    }

    public void setLoadingTextSize(int textSize) {
        if (mLoadingTipsText != null) {
            // The size is applied in sp units, so it scales with the user's font setting.
            mLoadingTipsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    public void setLoadingTextColor(int colorId) {
        if (mLoadingTipsText != null) {
            Log.d(TAG, "setLoadingTextColor " + colorId);
            // colorId is a color resource id, resolved here through getResources(); it is not a
            // raw ARGB value.
            mLoadingTipsText.setTextColor(getResources().getColor(colorId));
        }
    }

    public void setLoadingGifIcon(int gifId) {
        if (mLoadingIconGif != null) {
            Log.d(TAG, "setLoadingIcon " + gifId);
            mLoadingIconGif.setGif(gifId);
        }
    }

    public void setLoadingPngIcon(int pngId) {
        if (mLoadingIconPng != null) {
            Log.d(TAG, "setLoadingIcon " + pngId);
            if (mLoadingIconGif != null) {
                // Hiding the GIF leaves the PNG visible. The PNG view's own visibility is never
                // changed here, so the layout decides whether it shows.
                mLoadingIconGif.setVisibility(GONE);
            }
            mLoadingIconPng.setImageResource(pngId);
        }
    }

    public void setLoadingProgressGifThumb(int gifId) {
        if (mLoadingProgressThumbGif != null) {
            Log.d(TAG, "setLoadingProgressThumb " + gifId);
            mLoadingProgressThumbGif.setGif(gifId);
        }
    }

    public void setLoadingProgressPngThumb(int pngId) {
        if (mLoadingProgressThumbPng != null) {
            Log.d(TAG, "setLoadingProgressThumb " + pngId);
            if (mLoadingProgressThumbGif != null) {
                mLoadingProgressThumbGif.setVisibility(GONE);
            }
            mLoadingProgressThumbPng.setImageResource(pngId);
        }
    }


    public void setLoadingText(String loadingTips) {
        if (mLoadingTipsText != null) {
            LogHelper.log("setLoadingText ", loadingTips, TAG);
            mLoadingTipsText.setText(loadingTips);
        }
    }

    public void setLoadingProgressText(String progress) {
        if (mLoadingProgressText != null) {
            LogHelper.log("setLoadingText ", progress, TAG);
            mLoadingProgressText.setText(progress);
        }
    }

    @Override
    public void notifyLoadingProgress(float value, int secondaryProgress) {

        // secondaryProgress drives both the main progress and the percent text. value is a
        // fraction of the bar's width, used only to position the thumbs.
        mLoadingProgressBar.setProgress(secondaryProgress);

        mLoadingProgressText.setText(secondaryProgress + "%");

        if (mLoadingProgressThumbGif != null && mLoadingProgressThumbGif.getVisibility() == View.VISIBLE) {
            // The thumb is centred on the progress point. For example, with a bar width of 600,
            // value 0.5 and a thumb width of 40, x = 300 - 20 = 280.
            int itemX = (int) (mLoadingProgressBar.getWidth() * value) - mLoadingProgressThumbGif.getWidth() / 2;
            if (itemX < 0) {
                // A negative x occurs near the start of the bar. The return exits the whole
                // method, so in that call the PNG thumb is not moved either.
                return;
            }
            mLoadingProgressThumbGif.setX(itemX);
        }

        if (mLoadingProgressThumbPng != null && mLoadingProgressThumbPng.getVisibility() == View.VISIBLE) {
            int itemX = (int) (mLoadingProgressBar.getWidth() * value) - mLoadingProgressThumbPng.getWidth() / 2;
            if (itemX < 0) {
                return;
            }
            mLoadingProgressThumbPng.setX(itemX);
        }

    }

    @Override
    public void notifyStartLoading() {
        if (mLoadingIconGif != null) {
            // The GIF icon is animated only between start (play) and stop (pause); the PNG icon
            // and the thumbs are not touched.
            mLoadingIconGif.play();
        }
    }

    @Override
    public void notifyEndLoading() {
        // End of loading only logs; nothing is paused or hidden here.
        Log.i(TAG, "===notifyEndLoading ====");
    }

    @Override
    public void notifyStopLoading() {

        if (mLoadingIconGif != null) {
            mLoadingIconGif.pause();
        }
    }
}
