/*
 * Saves a landscape as a zip document in the MY folder of DocumentStorage. save first writes the
 * zip through writeZip into a new document with a timestamp prefix. It then renames the current
 * document aside, gives the new document the computed name and deletes the renamed old one.
 * Finally it points photoData.documentUri at the new document. The photo comes from
 * photoData.bytes if present, else from the picked URI, else from photo.jpg inside a local copy of
 * the current document. That copy is made before any rename, because the write reads from it.
 */
package photo.storage

import diagnostics.BuildInfo
import diagnostics.ErrorReporter
import files.DocumentStorage
import androidx.documentfile.provider.DocumentFile
import logging.Logger
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.ZipFile
import photo.PhotoData
import photo.PhotoLandscapeHelper
import streams.BitmapStreamProvider
import streams.ByteArrayStreamProvider
import streams.UriStreamProvider
import streams.ZipEntryStreamProvider
import storagemodel.Storage
import stream.StreamUtils

class DocumentStorageSaver(photoData: PhotoData, nameOverride: String?) : StorageSaver(photoData, "DocumentStorageSaver", nameOverride) {

    private val currentDocument by lazy {
        // A picked photo has no stored document, so there is nothing to rename or delete
        // afterwards.
        if (photoData.isPicked) return@lazy null
        val uri = checkNotNull(photoData.documentUri)
        val document = DocumentFile.fromSingleUri(context, uri) ?: throw IOException("Failed to open document")
        val name = document.name ?: throw IOException("Failed get document name")
        // The lookup is by name in the MY directory. It yields null when no document there has
        // that name, and then renameCurrentDocument and the final delete in save both do nothing.
        myDirectory.findFile(name)
    }

    /**
     * Copies the current document byte for byte into a local file before it is renamed or deleted.
     * Any earlier file at that path is deleted first, and the finally block closes all three
     * handles even when the copy throws.
     */
    private val backupFile by lazy {
        val fileName = computeFileName()
        val file = storageHelper.getFile(fileName, 5)
        file.parentFile?.mkdirs()
        file.delete()
        val output = file.outputStream()
        val fd = context.contentResolver.openFileDescriptor(checkNotNull(photoData.documentUri), "r") ?: throw IOException("Failed to open FD")
        val input = FileInputStream(fd.fileDescriptor)
        Logger.debug(logTag, "backupPreviousDocument: to %s", file.absolutePath)
        try {
            StreamUtils.copy(input, output)
        } finally {
            input.close()
            output.close()
            fd.close()
        }
        file
    }

    private val myDirectory by lazy {
        DocumentStorage.getInstance().getDirectory(Storage.Folder.MY) ?: throw IOException("Unable to open my directory")
    }

    /**
     * The millis prefix keeps the temporary name apart from the final one: millis 123 and name "x"
     * give "123_x". Being lazy, every use within one save refers to the same created document.
     */
    private val newTempDocument by lazy {
        val name = computeFileName()
        val fileName = System.currentTimeMillis().toString() + "_" + name
        myDirectory.findFile(fileName)?.delete()
        myDirectory.createFile("application/yowindow", fileName) ?: throw IOException("Failed to create document $fileName")
    }

    @Throws(IOException::class)
    private fun createPhotoStream(): BitmapStreamProvider {
        // A ZipFile is opened on the backup copy and handed to the provider still open, so that
        // the photo entry can be read during writeZip.
        if (photoData.isPicked) {
            return UriStreamProvider(context, checkNotNull(photoData.uri))
        }
        val file = backupFile
        val zipFile = ZipFile(file.absolutePath)
        val prevZipPhotoEntry = zipFile.getEntry("photo.jpg")
        return ZipEntryStreamProvider(prevZipPhotoEntry, zipFile)
    }

    /**
     * Appends the current millis to move the document off its name, so "x" becomes "x.123". The
     * result of renameTo is not checked here.
     */
    private fun renameCurrentDocument() {
        val document = currentDocument ?: return

        val currentName = document.name
        if (currentName != null) {
            val newName = currentName + "." + System.currentTimeMillis()
            Logger.debug(logTag, "renameCurrentDocument: -> %s", newName)
            document.renameTo(newName)
        }
    }

    private fun renameTempDocumentToCurrent() {
        val fileName = computeFileName()
        val existingDocument = myDirectory.findFile(fileName)
        // The computed name can still be occupied, for example when the earlier rename did not
        // take effect. The occupant is moved aside before the rename and deleted after it. Each
        // check throws IllegalStateException on a failed rename, and save catches it.
        if (existingDocument != null) { // filename is already taken
            Logger.debug(logTag, "renameTempDocumentToCurrent: $fileName file already exists")
            check(existingDocument.renameTo("$fileName.${System.currentTimeMillis()}"))
            check(newTempDocument.renameTo(fileName))
            existingDocument.delete()
        } else {
            check(newTempDocument.renameTo(fileName))
        }
        Logger.log(logTag, "renameTempDocumentToCurrent: -> ${newTempDocument.uri}")
        photoData.documentUri = newTempDocument.uri
    }

    /**
     * A non-null nameOverride, passed through toSafeName, takes priority over the name derived
     * from landscapeInfo.
     */
    private fun computeFileName(): String {
        val landscapeInfo = checkNotNull(landscapeInfo)
        val nameOverride = nameOverride?.let { PhotoLandscapeHelper.toSafeName(it) }
        return nameOverride ?: PhotoLandscapeHelper.getFileNameForInfo(landscapeInfo)
    }

    /**
     * Returns null whether it succeeds or fails. Failures are reported in release builds and
     * rethrown as Error in debug builds.
     */
    override fun save(): String? {
        Logger.log(logTag, "save")
        try {
            // saving to temp
            Logger.log(logTag, "save: writing to %s", newTempDocument.uri)
            val bytes = photoData.bytes
            val photoBitmapStreamProvider = bytes?.let { ByteArrayStreamProvider(it) } ?: createPhotoStream()
            val fileOutputStream = context.contentResolver.openOutputStream(newTempDocument.uri)
                ?: throw IOException("Failed to open OutputStream")
            Logger.debug(logTag, "save: using photo bytes stream $photoBitmapStreamProvider")
            writeZip(fileOutputStream, photoBitmapStreamProvider)
            fileOutputStream.flush()
            fileOutputStream.close()
            // The rename steps run only after the zip has been fully written and closed, so a
            // failed write leaves the current document in place.
            renameCurrentDocument()
            renameTempDocumentToCurrent()
            // currentDocument now refers to the previous document under its timestamped name, so
            // deleting it removes the old version.
            currentDocument?.let {
                Logger.debug(logTag, "save: removing previous file")
                it.delete()
            }
            deleteSavedFile()
            saved = true
        } catch (e: Exception) {
            Logger.debug(logTag, "save: error - ${e.message}")
            e.printStackTrace()
            val exception = RuntimeException("Error saving landscape", e)
            if (!BuildInfo.debug) {
                ErrorReporter.setExtra("photoData", photoData.toString())
                ErrorReporter.reportException(exception)
            }
            if (BuildInfo.debug) {
                throw Error(exception)
            }
        }
        return null
    }

}
