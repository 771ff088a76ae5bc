package com.taltator.flitrack.vts.extra

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Dates as the server takes them, and day bounds of a calendar.
 */
class DateUtils {
    companion object {
        /** The server's form "dd-MM-yyyy HH:mm:ss", in the calendar's own time zone. */
        @JvmStatic
        fun formatDate(calendar: Calendar): String {
            // Locale.ENGLISH keeps the digits and separators in the form the server reads,
            // whatever the app's language.
            val format = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH)
            // Without this the format uses the device's default zone, and a calendar in another
            // zone would be written with the wrong clock time.
            format.timeZone = calendar.timeZone
            return format.format(calendar.time)
        }

        /** Moves the calendar to 00:00:00.000 of its day. */
        @JvmStatic
        fun setStartOfDay(calendar: Calendar) {
            // Only the fields below the day change: a calendar at 14:20:05.300 becomes
            // 00:00:00.000 of the same day, in the same zone.
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
        }

        /** Moves the calendar to 23:59:59.999 of its day. */
        @JvmStatic
        fun setEndOfDay(calendar: Calendar) {
            // Together with setStartOfDay this bounds a whole day inclusively; the 999 ms keep a
            // reading from the day's last second inside the range.
            calendar[Calendar.HOUR_OF_DAY] = 23
            calendar[Calendar.MINUTE] = 59
            calendar[Calendar.SECOND] = 59
            calendar[Calendar.MILLISECOND] = 999
        }
    }
}
