package storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import files.DocumentStorage
import logging.Logger
import photo.PhotoLandscapeHelper
import storagemodel.Storage
import java.io.File
import java.io.IOException

/**
 * Moves the landscapes of the legacy folder into the MY document folder.
 */
object StorageMigration {
    private const val TAG = "StorageMigration"

    /** A moved landscape: the old file (now deleted) and its new document. */
    class Entry(@JvmField val source: File, @JvmField val target: DocumentFile)

    private fun legacyFiles(context: Context): List<File> {
        return PhotoLandscapeHelper.listLandscapeFiles(File(PhotoLandscapeHelper(context).getDirectory(1)))
    }

    @JvmStatic
    fun isMigrationNeeded(context: Context): Boolean = legacyFiles(context).isNotEmpty()

    /** Copies each legacy file into the MY folder and deletes it; keyed by the file's landscape id. */
    @JvmStatic
    @Throws(IOException::class)
    fun migrate(context: Context): Map<String, Entry> {
        val result = HashMap<String, Entry>()
        val files = legacyFiles(context)
        if (files.isEmpty()) return result
        val dir = DocumentStorage.getInstance().getDirectory(Storage.Folder.MY)
            ?: throw IOException("No MY folder")
        for (file in files) {
            val target = dir.createFile("application/yowindow", file.name)
                ?: throw IOException("Failed to create document ${file.name}")
            val output = context.contentResolver.openOutputStream(target.uri)
                ?: throw IOException("Failed to open ${target.uri}")
            output.use { out -> file.inputStream().use { it.copyTo(out) } }
            file.delete()
            Logger.log(TAG, "migrate: %s -> %s", file.absolutePath, target.uri)
            result[Uri.fromFile(file).toString()] = Entry(file, target)
        }
        return result
    }
}
