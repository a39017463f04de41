package sdk.common

import android.util.Log

/**
 * The telribex SDK's logcat helper: d/debug/log at debug level, only while logging is enabled
 * (SDKTelriBexManager.setEnableLog), and e/error at error level, always.
 */
object Logger2 {
    /** Debug logging on/off; also gates the request payload log in HttpRequestHelper. */
    @JvmField
    var debug = false

    var enableLog: Boolean
        get() = debug
        set(value) {
            debug = value
        }

    @JvmStatic
    fun d(tag: String, msg: String?) {
        if (debug) Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun debug(tag: String, msg: String?) = d(tag, msg)

    @JvmStatic
    fun log(tag: String, msg: String?) = d(tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String?) {
        Log.e(tag, msg.toString())
    }

    @JvmStatic
    fun error(tag: String, msg: String?) = e(tag, msg)
}
