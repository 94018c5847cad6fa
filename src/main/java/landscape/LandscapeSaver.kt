/*
 * start reports OK at once when the MY folder can be reached in the kept tree. Otherwise it opens
 * the system tree picker through the dispatcher. onTreeResult then takes a persistable grant for
 * the picked uri, keeps it through DocumentStorage and reports OK. A cancelled pick reports
 * CANCELLED instead.
 */
package landscape

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import files.DocumentStorage
import logging.Logger
import result.ActivityResultDispatcher
import rs.lib.mp.event.Signal
import storagemodel.Storage

/**
 * Makes sure a document folder is granted before a landscape is saved: asks the user for a
 * folder tree when none is kept yet.
 */
class LandscapeSaver(private val fragment: Fragment, private val dispatcher: ActivityResultDispatcher) {
    enum class Result { OK, CANCELLED }
    enum class Action { SAVE_LANDSCAPE }

    @JvmField
    val onResult = Signal<Result>()

    fun start(action: Action) {
        Logger.log(TAG, "start: %s", action)
        // getDirectory also creates a missing MY folder, so null means no tree is kept or the
        // folder can't be found or made.
        if (DocumentStorage.getInstance().getDirectory(Storage.Folder.MY) != null) {
            onResult.dispatch(Result.OK)
            return
        }
        // The picked tree arrives as the data of the result intent, and the dispatcher hands over
        // only this request's result.
        dispatcher.start(fragment, Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)) { resultCode, data ->
            onTreeResult(resultCode, data?.data)
        }
    }

    private fun onTreeResult(resultCode: Int, uri: Uri?) {
        // A cancelled picker and a result without a uri both count as CANCELLED.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            Logger.log(TAG, "onTreeResult: cancelled")
            onResult.dispatch(Result.CANCELLED)
            return
        }
        try {
            // Without a persistable grant, the tree access may not outlast the process. A failure
            // is only logged, and the uri is still kept.
            fragment.requireContext().contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: SecurityException) {
            Logger.w(TAG, "onTreeResult: no persistable permission for %s: %s", uri, e)
        }
        // Keeping the uri lets later start calls find the folder without asking again.
        DocumentStorage.getInstance().setTreeUri(uri)
        onResult.dispatch(Result.OK)
    }

    private companion object {
        const val TAG = "LandscapeSaver"
    }
}
