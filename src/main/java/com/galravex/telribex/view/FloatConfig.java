/*
 * Holds the settings for a floating button: size in pixels, side, vertical position, scale and
 * alpha for the normal and collapsed states, auto-collapse delay, icon URL and hidden flag. The
 * Builder writes into a single FloatConfig, and build() returns that same instance. fromBean maps
 * a login-result bean onto the Builder and substitutes a default for each null field.
 */
package com.galravex.telribex.view;

import com.galravex.telribex.bean.SDKLoginResultBean;

import sdk.common.DensityUtils;

public class FloatConfig {

    /**
     * Stored in pixels. The default of 54dp is converted when the object is constructed.
     */
    public int size = DensityUtils.dpToPx(54f);
    public boolean isLeft = true; // true left，false right
    public float position = 0.1f; // 0-1，默认 0.1

    public float highlightScale = 1.0f;  // 正常状态缩放系数 *100%
    public float collapseScale =  1.0f;  // 收起状态缩放系数
    public float collapsedVisibleScale = 0.5f; // 收缩左移比例 0~1

    public float highlightAlpha = 1.0f; // 正常
    public float collapseAlpha = 0.5f; // 收起
    public long autoCollapseDelayMillis = 3000; // 自动收起延迟 ms

    public String iconUrl ;
    public boolean isHide;

    public static final class Builder {
        /**
         * Every setter writes into this one instance, so calling a setter after build() still
         * changes the config that was already returned.
         */
        private final FloatConfig config;

        public Builder() {
            this.config = new FloatConfig();
        }

        public Builder autoCollapseDelayMillis(long autoCollapseDelayMillis) {
            this.config.autoCollapseDelayMillis = autoCollapseDelayMillis;
            return this;
        }

        public FloatConfig build() {
            return this.config;
        }

        public Builder collapseAlpha(float collapseAlpha) {
            this.config.collapseAlpha = collapseAlpha;
            return this;
        }

        public Builder collapseScale(float collapseScale) {
            this.config.collapseScale = collapseScale;
            return this;
        }

        public Builder collapsedVisibleScale(float collapsedVisibleScale) {
            this.config.collapsedVisibleScale = collapsedVisibleScale;
            return this;
        }

        public Builder highlightAlpha(float highlightAlpha) {
            this.config.highlightAlpha = highlightAlpha;
            return this;
        }

        public Builder highlightScale(float highlightScale) {
            this.config.highlightScale = highlightScale;
            return this;
        }

        public Builder iconUrl(String iconUrl) {
            this.config.iconUrl = iconUrl;
            return this;
        }

        public Builder isHide(boolean isHide) {
            this.config.isHide = isHide;
            return this;
        }

        public Builder isLeft(boolean isLeft) {
            this.config.isLeft = isLeft;
            return this;
        }

        public Builder position(float position) {
            this.config.position = position;
            return this;
        }

        /**
         * Takes dp and converts to pixels. For example, size(60) stores dpToPx(60), so passing a
         * pixel value would scale it twice.
         */
        public Builder size(int size) {
            this.config.size = DensityUtils.dpToPx(size);
            return this;
        }
    }


    public static FloatConfig fromBean(SDKLoginResultBean.FloatConfigBean bean) {
        // A null bean gives the field defaults: 54dp, left side, null iconUrl.
        if (bean == null) return new FloatConfig();

        // A missing bean size falls back to 60dp, not 54dp. isLeft and isHide are true only for
        // Boolean.TRUE, so a null isLeft puts the button on the right. A null icon URL becomes "".
        return new Builder()
                .size(bean.getInitSize() != null ? bean.getInitSize().intValue() : 60)
                .isLeft(Boolean.TRUE.equals(bean.isLeft()))
                .position(bean.getPosition() != null ? bean.getPosition().floatValue() : 0.1f)
                .highlightScale(bean.getHighLightScale() != null ? bean.getHighLightScale().floatValue() : 1.0f)
                .collapseScale(bean.getCollapseScale() != null ? bean.getCollapseScale().floatValue() : 1.0f)
                .collapsedVisibleScale(bean.getCollapsedVisibleScale() != null ? bean.getCollapsedVisibleScale().floatValue() : 0.5f)
                .highlightAlpha(bean.getHighLightAlpha() != null ? bean.getHighLightAlpha().floatValue() : 1.0f)
                .collapseAlpha(bean.getCollapseAlpha() != null ? bean.getCollapseAlpha().floatValue() : 0.5f)
                .autoCollapseDelayMillis(bean.getAutoCollapseDelayMillis() != null ? bean.getAutoCollapseDelayMillis().intValue() : 3000L)
                .iconUrl(bean.getIconUrl() != null ? bean.getIconUrl() : "")
                .isHide(Boolean.TRUE.equals(bean.isHide()))
                .build();
    }
}
