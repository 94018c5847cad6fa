package result

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Starts an intent for a fragment under one request code and hands the matching result to the
 * callback waiting for it.
 */
class ActivityResultDispatcher(private val requestCode: Int) {
    private var callback: ((resultCode: Int, data: Intent?) -> Unit)? = null

    fun start(fragment: Fragment, intent: Intent, callback: (resultCode: Int, data: Intent?) -> Unit) {
        this.callback = callback
        fragment.startActivityForResult(intent, requestCode)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, extra: Any?) {
        if (requestCode != this.requestCode) return
        val waiting = callback ?: return
        callback = null
        waiting(resultCode, data)
    }

    fun dispose() {
        callback = null
    }
}
