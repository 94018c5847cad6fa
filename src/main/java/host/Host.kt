/*
 * setContext must run before any getContext call, because getContext throws IllegalStateException
 * while no context is stored.
 */
package host

import android.content.Context

/**
 * Holds the application context, set once by the start.
 */
class Host private constructor() {
    private var context: Context? = null

    fun getContext(): Context {
        return checkNotNull(context) { "Host context is not set" }
    }

    fun setContext(context: Context) {
        // Stores the application context rather than the one passed in, for all later callers.
        this.context = context.applicationContext
    }

    companion object {
        private val instance = Host()

        @JvmStatic
        fun getInstance(): Host {
            return instance
        }
    }
}
