/*
 * Builds localized label-plus-value strings for a moment's sunrise, sunset and day length. Each
 * reads the day's sun rise/set time, throwing IllegalStateException if it is null, and shows the
 * translated, lowercased "Absent" text when a time is missing.
 */
package yo.lib.mp.model.location.moment

import time.HourFormatter
import time.TimeFormatter
import time.TimeUtil
import host.Host
import i18n.Translator

object MomentModelUtil {
    @JvmStatic
    fun formatSunrise(momentModel: MomentModel): String {
        val sunRiseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
        val sunRiseSeconds = sunRiseSetTime.sunrise
        var timeText: String
        // A zero value is treated as no sunrise; the sunset method uses the same check.
        if (sunRiseSeconds != 0L) {
            timeText = TimeFormatter.format(Host.getInstance().getContext(), sunRiseSeconds, false, true, false)
        } else {
            timeText = Translator.get("Absent").lowercase()
        }

        return Translator.get("Sunrise") + " " + timeText
    }

    @JvmStatic
    fun formatSunset(momentModel: MomentModel): String {
        val sunRiseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
        val sunSetSeconds = sunRiseSetTime.sunset
        var timeText: String
        if (sunSetSeconds != 0L) {
            timeText = TimeFormatter.format(Host.getInstance().getContext(), sunSetSeconds, false, true, false)
        } else {
            timeText = Translator.get("Absent").lowercase()
        }

        return Translator.get("Sunset") + " " + timeText
    }

    @JvmStatic
    fun formatDayLength(momentModel: MomentModel): String {
        var s = Translator.get("Day Length")
        val sunRiseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
        val rise = sunRiseSetTime.sunrise
        val set = sunRiseSetTime.sunset
        val lengthText: String
        // Unlike the other two methods, absence here is decided by TimeUtil.isAbsent rather than a
        // zero check.
        if (!TimeUtil.isAbsent(rise) && !TimeUtil.isAbsent(set)) {
            // Only hours and minutes count, so seconds are dropped from the length.
            val riseMinutes = (TimeUtil.hours(rise) * 60).toFloat() + TimeUtil.minutes(rise)
            val setMinutes = (TimeUtil.hours(set) * 60).toFloat() + TimeUtil.minutes(set)
            val dayMinutes = 1440f
            // wrap around midnight when sunset falls on the next day
            val lengthMinutes = (setMinutes + dayMinutes - riseMinutes) % dayMinutes
            lengthText = HourFormatter.formatHours(lengthMinutes / 60f)
        } else {
            lengthText = Translator.get("Absent").lowercase()
        }

        s += " " + lengthText
        return s
    }
}
