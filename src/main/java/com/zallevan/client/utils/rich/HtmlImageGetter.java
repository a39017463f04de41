/*
 * Gives HTML parsing drawables that start empty and fill in later. getDrawable hands out one
 * WrapperDrawable per source, kept in holders, and starts a Glide load into the matching
 * ImageHolder only the first time it sees that source. preload runs the same path for each img src
 * that IMG_SRC finds, so loads start before parsing. When a load arrives, ImageHolder sizes the
 * image to the TextView's content width and sets the text again. release clears the loads and
 * drops the view, and results that come later are ignored.
 */
package com.zallevan.client.utils.rich;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the images of an HTML text shown in a TextView. Each image first takes no room and is
 * drawn once Glide has it, scaled down to the view's width; the text is then laid out again.
 */
public class HtmlImageGetter implements Html.ImageGetter {
    /**
     * Captures the src value inside single or double quotes. An unquoted src is not matched, so
     * its load starts only when parsing asks for it.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"]",
            Pattern.CASE_INSENSITIVE);
    private TextView textView;
    /**
     * Keyed by the source string, so a repeated src shares one holder, one load and one wrapper.
     */
    private final Map<String, ImageHolder> holders = new HashMap<>();

    public HtmlImageGetter(TextView textView) {
        this.textView = textView;
    }

    /**
     * Starts loading every image of the html before it is parsed.
     */
    public void preload(String html) {
        if (TextUtils.isEmpty(html)) {
            return;
        }
        Matcher matcher = IMG_SRC.matcher(html);
        while (matcher.find()) {
            getDrawable(matcher.group(1));
        }
    }

    @Override
    public Drawable getDrawable(String source) {
        ImageHolder holder = holders.get(source);
        if (holder == null) {
            holder = new ImageHolder();
            holders.put(source, holder);
            // After release, or for an empty source, a holder is still made but nothing loads, so
            // its wrapper stays empty with zero bounds.
            if (textView != null && !TextUtils.isEmpty(source)) {
                Glide.with(textView).load(source).into(holder);
            }
        }
        // The same wrapper is returned each time. Its bounds start at zero, so the image takes no
        // room until onResourceReady sets them.
        return holder.wrapper;
    }

    /**
     * Stops the loads and lets go of the view.
     */
    public void release() {
        if (textView != null) {
            for (ImageHolder holder : holders.values()) {
                Glide.with(textView).clear(holder);
            }
        }
        holders.clear();
        textView = null;
    }

    private final class ImageHolder extends CustomTarget<Drawable> {
        final WrapperDrawable wrapper = new WrapperDrawable();

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            // Read once into a local because release sets the field to null.
            TextView view = textView;
            if (view == null) {
                return;
            }
            int width = resource.getIntrinsicWidth();
            int height = resource.getIntrinsicHeight();
            int maxWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            // Keeps the aspect ratio: a 1200x600 image in a view with 300 px of content width
            // becomes 300x150. Before layout, maxWidth is 0 or less, and the intrinsic size is
            // used as it is.
            if (maxWidth > 0 && width > maxWidth) {
                // Multiplying before dividing keeps the integer height accurate.
                height = height * maxWidth / width;
                width = maxWidth;
            }
            resource.setBounds(0, 0, width, height);
            // The wrapper's bounds decide the space the image takes in the text, and the inner
            // drawable's bounds decide how it draws inside that space.
            wrapper.drawable = resource;
            wrapper.setBounds(0, 0, width, height);
            // Setting the same text again makes the view measure the new image sizes.
            view.setText(view.getText());
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            // Only the image reference is dropped, so the wrapper draws nothing while keeping its
            // last bounds.
            wrapper.drawable = null;
        }
    }

    private static final class WrapperDrawable extends Drawable {
        Drawable drawable;

        @Override
        public void draw(@NonNull Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable android.graphics.ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because the wrapper may draw nothing at all.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
