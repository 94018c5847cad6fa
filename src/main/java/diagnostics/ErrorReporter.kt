package diagnostics

import logging.Logger

/**
 * Reports caught exceptions with the extras put since the last report. No crash service is
 * in the app, so a report goes to the log.
 */
object ErrorReporter {
    private const val TAG = "ErrorReporter"
    private val extras = LinkedHashMap<String, Any?>()

    @JvmStatic
    fun setExtra(key: String, value: Any?) {
        synchronized(extras) { extras[key] = value }
    }

    @JvmStatic
    fun putString(key: String, value: String?) = setExtra(key, value)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = setExtra(key, value)

    @JvmStatic
    fun putInt(key: String, value: Int) = setExtra(key, value)

    @JvmStatic
    fun reportException(e: Throwable) {
        val text = synchronized(extras) {
            val s = extras.toString()
            extras.clear()
            s
        }
        Logger.error(TAG, "%s, extras=%s\n%s", e, text, android.util.Log.getStackTraceString(e))
    }
}
