/*
 * Converts epoch milliseconds to local-time values: the start of their day, via java.time on API
 * 26+ or Calendar before, and a formatted string.
 */
package sdk.common

import android.os.Build
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date

object DateUtil {
    val TAG = DateUtil::class.java.simpleName

    /**
     * Both branches use the default time zone of the device.
     */
    fun startOfDay(time: Long): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val instant = Instant.ofEpochMilli(time)
            val zoneId = ZoneId.systemDefault()
            val localDateTime = LocalDateTime.ofInstant(instant, zoneId)
            // truncatedTo(DAYS) zeroes hour, minute, second and nanosecond, so 14:30:05.250
            // becomes 00:00:00.000 of the same date.
            val startOfDayLocal = localDateTime.truncatedTo(ChronoUnit.DAYS)
            val startOfDayInZone = startOfDayLocal.atZone(zoneId).toInstant()
            startOfDayInZone.toEpochMilli()
        } else {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = time
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.timeInMillis
        }
    }

    fun formatTime(time:Long):String{
        return try {
            // A new formatter is built per call with the default locale and zone; any failure
            // returns an empty string.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            return sdf.format(Date(time))
        }catch (e:Exception){
            e.printStackTrace()
            ""
        }
    }
}
