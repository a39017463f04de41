package com.galravex.security

import android.app.Activity

/**
 * The stand-alone init answer (易盾单独接入): as InitSecurityCallback on the game Activity, with
 * HTProtect started off the main thread when isOutMainInit is set, else on the UI thread.
 */
internal class InitSecurityOutMainCallback(
    private val isOutMainInit: Boolean,
    private val gameActivity: Activity
) : InitSecurityCallback(gameActivity) {

    override fun runInit(init: Runnable) {
        if (isOutMainInit) {
            Thread(init).start()
        } else {
            gameActivity.runOnUiThread(init)
        }
    }
}
