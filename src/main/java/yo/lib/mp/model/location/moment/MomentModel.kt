package yo.lib.mp.model.location.moment

/**
 * The moment's place and day; whoever makes it gives the day's sun times.
 */
class MomentModel(val day: MomentDay)

class MomentDay(val sunRiseSetTime: SunRiseSetTime?)

/**
 * Sunrise and sunset in seconds since 1970 in the place's local time (their UTC fields are the
 * local clock); 0 means none that day.
 */
class SunRiseSetTime(val sunrise: Long, val sunset: Long)
