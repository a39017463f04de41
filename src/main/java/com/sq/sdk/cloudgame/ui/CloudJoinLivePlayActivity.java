package com.sq.sdk.cloudgame.ui;

import android.os.Bundle;
import android.view.View;

/**
 * 加入他人直播（joinCloudGame 且 isJoinUseLivePlayUI）：竖屏观看，只有同屏头像栏，不显示悬浮菜单；
 * 退出走返回键。
 */
public class CloudJoinLivePlayActivity extends CloudPlayerActivity {

    public CloudJoinLivePlayActivity() {
        TAG = "CloudJoinLivePlayActivity";
    }

    @Override
    public void initViews(Bundle extras) {
        super.initViews(extras);
        // Viewers of a live room have no device menu.
        controlPanel.setVisibility(View.GONE);
        if (controlBarMini != null) {
            controlBarMini.setVisibility(View.GONE);
        }
    }
}
