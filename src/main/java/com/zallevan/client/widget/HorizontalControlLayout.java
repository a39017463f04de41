package com.zallevan.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 播放页的横向悬浮菜单. The first child is the handle: a tap on it expands or collapses the
 * menu. The other children (share, hold, root, quit ...) show only while expanded, and their
 * clicks go to the hosting activity when it listens for clicks. The stream profile (fps, rtt)
 * is shown at the end while expanded, or always when the layout declares no children.
 */
public class HorizontalControlLayout extends LinearLayout {
    private boolean expanded;
    private TextView profileView;

    public HorizontalControlLayout(Context context) {
        this(context, null);
    }

    public HorizontalControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        profileView = new TextView(getContext());
        profileView.setTextColor(Color.WHITE);
        addView(profileView);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (i == 0 && child != profileView) {
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (expanded) {
                            collapse();
                        } else {
                            expand();
                        }
                    }
                });
            } else if (child != profileView && getContext() instanceof OnClickListener) {
                child.setOnClickListener((OnClickListener) getContext());
            }
        }
        applyExpanded();
    }

    private void applyExpanded() {
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        applyExpanded();
    }

    public void collapse() {
        expanded = false;
        applyExpanded();
    }

    public void setProfile(String profile) {
        if (profileView != null) {
            profileView.setText(profile);
        }
    }
}
