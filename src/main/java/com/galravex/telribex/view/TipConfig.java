/*
 * Holds the styling for a tip bubble: padding, max width, text color and size, background, border,
 * corner radius, and the fixed image size and image background. Dimension setters convert dp to
 * pixels when called, while textSizeSp stays in sp. The color setters parse strings through
 * ColorUtils.parseColor, each passing the field's own default color as the fallback. The Builder
 * fills one instance and build() returns it. TipManager reads these fields when it inflates and
 * shows a tip.
 */
package com.galravex.telribex.view;

import android.graphics.Color;

import sdk.common.ColorUtils;
import sdk.common.DensityUtils;

public class TipConfig {
    // 通用类型
    public int type = 0;
    public String content = "";

    /**
     * Pixels. TipManager uses marginLeft when the tip sits on the left, marginRight otherwise, and
     * subtracts marginBottom from the y position.
     */
    public int marginLeft = 0;
    public int marginRight = 0;
    public int marginBottom = 0;

    // 文字样式

    public int textViewPaddingH = DensityUtils.dpToPx(4f);
    public int textViewPaddingV = DensityUtils.dpToPx(2f);;
    /**
     * TipManager also forces a single line with end ellipsis, so longer text is cut off at this
     * width.
     */
    public int maxTextWidth = DensityUtils.dpToPx(100f);
    public int textColor    = Color.WHITE;
    public float textSizeSp = 14f;
    public int backgroundColor = Color.BLACK; // 默认黑色背景
    public int borderColor = Color.TRANSPARENT; // 默认透明边框
    public float borderWidth = 0f; // 边框宽度
    /**
     * Also rounds the image background when one is drawn.
     */
    public float cornerRadius = DensityUtils.dpToPx(8f);; // 圆角半径，默认 8dp


    // 图片样式，固定宽高
    public int imageWidth = DensityUtils.dpToPx(50f);;
    public  int imageHeight = DensityUtils.dpToPx(30f);;
    /**
     * TipManager draws an image background only when this differs from Color.TRANSPARENT.
     */
    public int imageBackgroundColor = Color.TRANSPARENT; // 默认透明背景

    public static class Builder {


        /**
         * Created with the field defaults, which every setter then overwrites one at a time.
         */
        private final TipConfig config = new TipConfig();

        public Builder backgroundColor(String colorStr) {
            config.backgroundColor = ColorUtils.parseColor(colorStr, Color.BLACK);
            return this;
        }

        public Builder borderColor(String colorStr) {
            config.borderColor = ColorUtils.parseColor(colorStr, Color.TRANSPARENT);
            return this;
        }

        /**
         * Stored as a pixel float. TipManager truncates it to int when setting the stroke.
         */
        public Builder borderWidth(float widthDp) {
            // 转成像素
            config.borderWidth = DensityUtils.dpToPx(widthDp);
            return this;
        }

        public TipConfig build() {
            return config;
        }

        public Builder content(String content) {
            config.content = content;
            return this;
        }

        public Builder cornerRadius(float radiusDp) {
            config.cornerRadius = DensityUtils.dpToPx(radiusDp);
            return this;
        }

        public Builder imageBackgroundColor(String colorStr) {
            config.imageBackgroundColor = ColorUtils.parseColor(colorStr, Color.TRANSPARENT);
            return this;
        }

        /**
         * Both dimensions are converted from dp. TipManager passes them to Glide as the override
         * size.
         */
        public Builder imageSize(int width, int height) {
            config.imageWidth = DensityUtils.dpToPx(width);
            config.imageHeight = DensityUtils.dpToPx(height);
            return this;
        }

        public Builder marginBottom(int margin) {
            config.marginBottom = DensityUtils.dpToPx(margin);;
            return this;
        }

        public Builder marginLeft(int left) {
            config.marginLeft = DensityUtils.dpToPx(left);;
            return this;
        }

        public Builder marginRight(int right) {
            config.marginRight = DensityUtils.dpToPx(right);;
            return this;
        }

        public Builder maxTextWidth(int width) {
            config.maxTextWidth = DensityUtils.dpToPx(width);
            return this;
        }

        public Builder textColor(String colorStr) {
            config.textColor = ColorUtils.parseColor(colorStr, Color.WHITE);
            return this;
        }

        /**
         * Kept in sp with no conversion. TipManager applies it with COMPLEX_UNIT_SP.
         */
        public Builder textSizeSp(float textSizeSp) {
            config.textSizeSp = textSizeSp;
            return this;
        }

        public Builder textViewPaddingH(int paddingH) {
            config.textViewPaddingH = DensityUtils.dpToPx(paddingH);;
            return this;
        }

        public Builder textViewPaddingV(int paddingV) {
            config.textViewPaddingV = DensityUtils.dpToPx(paddingV);;
            return this;
        }
    }
}
