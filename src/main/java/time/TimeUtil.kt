package time

/**
 * Times are seconds since 1970 whose UTC fields are the local clock; 0 is no time.
 */
object TimeUtil {
    @JvmStatic
    fun isAbsent(t: Long): Boolean = t == 0L

    @JvmStatic
    fun hours(t: Long): Int = Math.floorMod(t / 3600, 24L).toInt()

    @JvmStatic
    fun minutes(t: Long): Int = Math.floorMod(t / 60, 60L).toInt()

    @JvmStatic
    fun seconds(t: Long): Int = Math.floorMod(t, 60L).toInt()
}
