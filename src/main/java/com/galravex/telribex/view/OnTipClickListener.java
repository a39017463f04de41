/*
 * Implemented by callers that react when the user taps that tip.
 */
package com.galravex.telribex.view;

/**
 * 悬浮球旁提示的点击回调
 */
public interface OnTipClickListener {
    void onTipClick();
}
