/*
 * Captures the activity's decor view into a bitmap and blurs it. getBlurScreenshot draws the
 * window on the UI thread, with one view hidden for the capture, then hands the bitmap to
 * blurBitmap. blurBitmap scales a copy and runs boxBlur twice, rows then columns, which together
 * average roughly a square of side 2·radius+1 around each pixel. The listener runs on the UI
 * thread with the result, or with null.
 */
package com.zallevan.client.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * 截取当前界面并做模糊处理 (box blur, 先按比例缩小以加快计算)
 */
public final class BlurHelper {

    public interface BlurScreenshotListener {
        void onBlurScreenshot(Bitmap bitmap);
    }

    private BlurHelper() {
    }

    /**
     * ignoredView is hidden while the screen is drawn, so it does not appear in the result. The
     * listener gets null when the window has no size yet.
     */
    public static void getBlurScreenshot(final Activity activity, final View ignoredView, final float scaleFactor,
                                         final float blurRadius, final BlurScreenshotListener listener) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View decor = activity.getWindow().getDecorView();
                // Before the first layout the decor view has no size, and a bitmap of 0 width
                // cannot be created.
                if (decor.getWidth() == 0 || decor.getHeight() == 0) {
                    listener.onBlurScreenshot(null);
                    return;
                }
                // The old visibility is restored exactly, so a view that was GONE stays GONE.
                int visibility = ignoredView == null ? View.VISIBLE : ignoredView.getVisibility();
                if (ignoredView != null) {
                    // INVISIBLE keeps the layout unchanged, so everything else is drawn where it
                    // normally sits.
                    ignoredView.setVisibility(View.INVISIBLE);
                }
                Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(screen));
                if (ignoredView != null) {
                    ignoredView.setVisibility(visibility);
                }
                listener.onBlurScreenshot(blurBitmap(activity, screen, blurRadius, scaleFactor));
            }
        });
    }

    /**
     * Returns a new bitmap, scaled by scale (0..1] and blurred with the given radius in pixels of
     * the scaled image; src is left unchanged.
     */
    public static Bitmap blurBitmap(Context context, Bitmap src, float blurRadius, float scale) {
        // Example: 1080x1920 at scale 0.25 gives 270x480. The floor of 1 stops a tiny scale from
        // giving a size of 0.
        int width = Math.max(1, Math.round(src.getWidth() * scale));
        int height = Math.max(1, Math.round(src.getHeight() * scale));
        // copy gives a mutable ARGB_8888 bitmap, so setPixels can write into it and src stays
        // untouched.
        Bitmap out = Bitmap.createScaledBitmap(src, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int radius = Math.max(0, Math.round(blurRadius));
        // A radius that rounds to 0 or below returns the scaled bitmap without blurring.
        if (radius == 0) {
            return out;
        }
        int[] pixels = new int[width * height];
        out.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] tmp = new int[pixels.length];
        // The horizontal pass writes into tmp, and the vertical pass reads tmp back into pixels.
        boxBlur(pixels, tmp, width, height, radius, true);
        boxBlur(tmp, pixels, width, height, radius, false);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    // One pass of a box blur along rows (horizontal) or columns, averaging each channel.
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clamped to the line, so edge pixels average fewer samples: with
                // radius 2, index 0 averages indices 0 to 2, a count of 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[horizontal ? line * width + k : k * width + line];
                    // The unsigned shift keeps an alpha of 255 from turning negative.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                // Integer division truncates each channel, so results can fall slightly below the
                // true mean.
                out[horizontal ? line * width + i : i * width + line] =
                        (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
