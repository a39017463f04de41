/*
 * Receives each touch together with the view it landed on; PlayerTouchListener extends it.
 */
package com.cylara.acsdk.player;

import android.view.MotionEvent;
import android.view.View;

public interface TouchCallback {
    void onTouch(View v, MotionEvent e);
}
