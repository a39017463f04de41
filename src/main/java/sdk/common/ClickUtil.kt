/*
 * Throttles taps: each method compares now with its own last call time, stored in a shared
 * companion object.
 */
package sdk.common

class ClickUtil {

    companion object ClickThrottle {
        private var lastShortClickTime = 0L
        private var lastLongClickTime = 0L

        fun isRepeatClick(): Boolean {
            val curClickTime = System.currentTimeMillis()
            // The timestamp updates even on a repeat, so taps every 1000 ms keep returning true.
            return (curClickTime - lastLongClickTime <= 1500L).also {
                lastLongClickTime = curClickTime
            }
        }

        fun isQuickClick(): Boolean {
            val curClickTime = System.currentTimeMillis()
            return (curClickTime - lastShortClickTime <= 500L).also {
                lastShortClickTime = curClickTime
            }
        }
    }
}
