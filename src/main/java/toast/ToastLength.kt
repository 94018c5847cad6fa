/*
 * Maps the app's two toast lengths to Toast durations; every value other than LONG gives the short
 * one.
 */
package toast

import android.widget.Toast

enum class ToastLength {
    SHORT, LONG;

    companion object {
        @JvmStatic
        fun toDuration(length: ToastLength): Int {
            return if (length == LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        }
    }
}
