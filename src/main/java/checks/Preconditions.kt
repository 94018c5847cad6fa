package checks

import diagnostics.BuildInfo

/**
 * A failed check throws only in debug builds; release builds go on and report the failure
 * themselves.
 */
object Preconditions {
    @JvmStatic
    fun checkState(condition: Boolean, message: String) {
        if (!condition && BuildInfo.debug) {
            throw IllegalStateException(message)
        }
    }

    @JvmStatic
    fun checkFalse(condition: Boolean, message: String) {
        checkState(!condition, message)
    }

    @JvmStatic
    fun contains(array: Array<String>, value: String): Boolean {
        return array.contains(value)
    }
}
