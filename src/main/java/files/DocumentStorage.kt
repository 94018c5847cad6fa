package files

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import host.Host
import logging.Logger
import storagemodel.Storage

/**
 * The landscape folders inside the document tree that the user granted. The tree uri is kept in
 * SharedPreferences.
 */
class DocumentStorage private constructor() {
    private val context: Context
        get() = Host.getInstance().getContext()

    private val preferences: SharedPreferences
        get() = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * The folder inside the granted tree, found or created; null while no tree is granted or the
     * folder can't be made.
     */
    fun getDirectory(folder: Storage.Folder): DocumentFile? {
        val treeUri = preferences.getString(KEY_TREE_URI, null) ?: return null
        val tree = DocumentFile.fromTreeUri(context, Uri.parse(treeUri)) ?: return null
        return tree.findFile(folder.displayName) ?: tree.createDirectory(folder.displayName)
    }

    fun setTreeUri(uri: Uri) {
        Logger.log(LOG_TAG, "setTreeUri: %s", uri)
        preferences.edit().putString(KEY_TREE_URI, uri.toString()).apply()
    }

    companion object {
        private const val LOG_TAG = "DocumentStorage"
        private const val PREFERENCES = "document_storage"
        private const val KEY_TREE_URI = "tree_uri"
        private val instance = DocumentStorage()

        @JvmStatic
        fun getInstance(): DocumentStorage {
            return instance
        }
    }
}
