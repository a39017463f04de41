/*
 * Trampoline activity started by a home-screen shortcut. When the helper accepts the intent extras
 * as a shortcut launch, it forwards them to CloudPlayerActivity, and it closes itself either way.
 */
package com.sq.sdk.cloudgame.ui.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.ui.CloudPlayerActivity;

/**
 * 桌面快捷方式的落点：快捷方式带着缓存的启动参数和要打开的包名，直接拉起云机播放界面
 */
public class ShortcutTargetActivity extends Activity {
    private static final String TAG = "ShortcutTargetActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (ShortcutHelper.getInstance().checkIsShortcutLaunch(extras)) {
            Log.d(TAG, "shortcut launch " + extras.getString("pkgName"));
            Intent intent = new Intent(this, CloudPlayerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The shortcut extras are copied first, so the "method" value put next replaces any
            // "method" key they carried.
            intent.putExtras(extras);
            intent.putExtra("method", "start");
            startActivity(intent);
        }
        // The activity finishes in every case, so it never stays in the back stack.
        finish();
    }
}
