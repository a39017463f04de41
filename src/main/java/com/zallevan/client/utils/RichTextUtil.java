/*
 * Turns an HTML string into styled text for a TextView, loading inline images through an
 * HtmlImageGetter and giving every link its own click handler. setHtml drives it. buildRichText
 * first releases any image getter that an earlier call left in the view's tag under TAG_KEY,
 * stores a new getter there, then parses the HTML and wraps each URLSpan. clearRichText is the
 * matching teardown: call it when the view is discarded so the stored getter is released.
 */
package com.zallevan.client.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.core.R;
import androidx.core.text.HtmlCompat;

import com.zallevan.client.utils.rich.HtmlImageGetter;

/**
 * <h1>富文本Util</h1>
 */
public class RichTextUtil {
    /**
     * Key of the view tag that holds the view's current HtmlImageGetter; buildRichText writes it
     * and clearRichText reads and clears it.
     */
    private static final int TAG_KEY = R.id.text;

    /**
     * Adds a ClickableSpan over exactly the start, end and flags of the given URLSpan, which stays
     * in the builder.
     */
    private static void makeClickable(SpannableStringBuilder builder, final URLSpan span) {
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        int flags = builder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String url = span.getURL();
                Context context = view.getContext();
                try {
                    // Both branches start an ACTION_VIEW intent on the parsed URL. A link whose
                    // scheme no installed app handles, such as "tel:" on a device without a
                    // dialer, ends in the catch below, and the click then does nothing.
                    if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    } else {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
                    }
                } catch (ActivityNotFoundException e) {
                    // No installed app can open this link.
                }
            }

            public void updateDrawState(TextPaint ds) {
                // Links are drawn blue with no underline, replacing the default link look.
                ds.setUnderlineText(false);
                ds.setColor(Color.BLUE);
            }
        };
        builder.setSpan(clickable, start, end, flags);
    }

    /**
     * 加载富文本
     *
     * @param textView 需要显示富文本的控件
     * @param html     HTML
     */
    public static void setHtml(TextView textView, String html) {
        if (textView == null) {
            return;
        }
        textView.setText(buildRichText(textView, html));
        // A transparent highlight hides the tint that LinkMovementMethod paints over a pressed
        // link. The movement method is what routes touches to the clickable spans at all.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * 清除富文本，释放资源，避免内存泄漏
     *
     * @param textView 富文本主体
     */
    public static void clearRichText(TextView textView) {
        if (textView == null) {
            return;
        }
        Object tag = textView.getTag(TAG_KEY);
        if (tag instanceof HtmlImageGetter) {
            ((HtmlImageGetter) tag).release();
        }
        textView.setTag(TAG_KEY, null);
    }

    private static CharSequence buildRichText(TextView textView, String html) {
        // Releasing the old getter before tagging a new one keeps a single live getter per view
        // when setHtml is called repeatedly on the same view.
        clearRichText(textView);
        HtmlImageGetter imageGetter = new HtmlImageGetter(textView);
        textView.setTag(TAG_KEY, imageGetter);
        // preload runs before fromHtml, which asks the getter for each img tag while it parses.
        imageGetter.preload(html);

        CharSequence sequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, null);
        int end = sequence.length();

        SpannableStringBuilder builder = new SpannableStringBuilder(sequence);
        // The range 0 to the full length collects every link span that the parser created.
        URLSpan[] urlSpans = builder.getSpans(0, end, URLSpan.class);
        for (URLSpan urlclick : urlSpans) {
            makeClickable(builder, urlclick);
        }
        return builder;
    }
}
