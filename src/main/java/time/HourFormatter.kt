package time

import java.util.Locale
import kotlin.math.roundToInt

object HourFormatter {
    /**
     * A length in hours as hours and minutes, e.g. 11.75 gives "11:45".
     */
    @JvmStatic
    fun formatHours(hours: Float): String {
        val minutes = (hours * 60).roundToInt()
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60)
    }
}
