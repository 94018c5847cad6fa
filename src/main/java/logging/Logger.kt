/*
 * Every method formats its message and then writes to android.util.Log at its level. Both log and
 * i write at info level.
 */
package logging

import android.util.Log

/**
 * The app's log: formats with String.format when arguments are given and writes to android.util.Log.
 */
object Logger {
    /**
     * Without arguments the text is used as is, so a % in it needs no escaping. With arguments,
     * String.format throws on a bad pattern.
     */
    private fun format(format: String, args: Array<out Any?>): String {
        return if (args.isEmpty()) format else String.format(format, *args)
    }

    @JvmStatic
    fun log(tag: String, format: String, vararg args: Any?) {
        Log.i(tag, format(format, args))
    }

    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) {
        Log.d(tag, format(format, args))
    }

    @JvmStatic
    fun i(tag: String, format: String, vararg args: Any?) {
        Log.i(tag, format(format, args))
    }

    @JvmStatic
    fun w(tag: String, format: String, vararg args: Any?) {
        Log.w(tag, format(format, args))
    }

    @JvmStatic
    fun error(tag: String, format: String, vararg args: Any?) {
        Log.e(tag, format(format, args))
    }
}
