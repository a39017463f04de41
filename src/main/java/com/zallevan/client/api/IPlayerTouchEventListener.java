package com.zallevan.client.api;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Receives the key and touch events of the player view.
 */
public interface IPlayerTouchEventListener {

    void onKey(View view, KeyEvent keyEvent);

    void onTouch(View view, MotionEvent motionEvent);
}
