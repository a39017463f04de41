package sdk.common

import android.util.Log

/**
 * The telribex SDK's logcat helper: d/debug/log at debug level, e/error at error level.
 */
object Logger2 {
    @JvmStatic
    fun d(tag: String, msg: String?) {
        Log.d(tag, msg.toString())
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
