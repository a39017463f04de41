/*
 * Builds a one-view screen, starts the SDK the way a host app would, and logs every answer both on
 * screen and to standard output. onCreate calls CloudSdkSuper.onAppCreate before CloudSdk.init.
 * The activity itself is passed as the init listener, so onInitResult, onMessage and init's own
 * return value all end up in show.
 */
package com.sq.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.CloudSdkSuper;
import com.sq.sdk.cloudgame.ISdkInitListener;
import com.sq.sdk.cloudgame.SdkConfig;

/**
 * The host's part, and no more: the Application's onAppCreate call, then CloudSdk.init with an SdkConfig,
 * showing and printing what the SDK answers through its ISdkInitListener.
 */
public class ExampleActivity extends Activity implements ISdkInitListener {

    private TextView answer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created and set as the content view before init, so show has a view to append to when a
        // listener answer arrives.
        answer = new TextView(this);
        setContentView(answer);
        CloudSdkSuper.onAppCreate(getApplication(), false);
        SdkConfig config = new SdkConfig.Builder(SdkConfig.CloudEnv.NEWTEST)
                .setEnableLog(true)
                .setSdkInitListener(this)
                .create();
        boolean inited = CloudSdk.getInstance().init(this, config);
        show("init returned " + inited);
    }

    @Override
    public void onInitResult(int code, String message) {
        show("onInitResult " + code + " " + message);
    }

    @Override
    public boolean onMessage(int code, String message) {
        show("onMessage " + code + " " + message);
        // Answers true for every message, whatever its code.
        return true;
    }

    private void show(String line) {
        answer.append(line + "\n");
        System.out.println("[example] " + line);
    }
}
