package time

import android.content.Context
import android.text.format.DateFormat
import java.util.Locale

object TimeFormatter {
    /**
     * Formats the clock time of t, e.g. "06:30", or "6:30 AM" when the device is not on
     * 24-hour time and force24 is false.
     */
    @JvmStatic
    fun format(context: Context, t: Long, showSeconds: Boolean, showMinutes: Boolean, force24: Boolean): String {
        val is24 = force24 || DateFormat.is24HourFormat(context)
        val hours = TimeUtil.hours(t)
        val sb = StringBuilder()
        if (is24) {
            sb.append(String.format(Locale.US, "%02d", hours))
        } else {
            sb.append(if (hours % 12 == 0) 12 else hours % 12)
        }
        if (showMinutes) sb.append(String.format(Locale.US, ":%02d", TimeUtil.minutes(t)))
        if (showSeconds) sb.append(String.format(Locale.US, ":%02d", TimeUtil.seconds(t)))
        if (!is24) sb.append(if (hours < 12) " AM" else " PM")
        return sb.toString()
    }
}
