/*
 * Logs a throwable's full stack trace as an error under the ExceptionLog tag.
 */
package diagnostics

import android.util.Log
import logging.Logger

object ExceptionLog {
    @JvmStatic
    fun log(e: Throwable) {
        Logger.error("ExceptionLog", "%s", Log.getStackTraceString(e))
    }
}
