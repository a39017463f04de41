package sdk.common

import android.graphics.Color

object ColorUtils {
    /** A "#RRGGBB"/"#AARRGGBB" or named colour; defaultColor when it is empty or malformed. */
    @JvmStatic
    fun parseColor(colorStr: String?, defaultColor: Int): Int {
        if (colorStr.isNullOrEmpty()) return defaultColor
        return try {
            Color.parseColor(colorStr)
        } catch (e: IllegalArgumentException) {
            Logger2.e("ColorUtils", "parseColor failed:$colorStr")
            defaultColor
        }
    }
}
