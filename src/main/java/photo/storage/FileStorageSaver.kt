/*
 * Saves a landscape as a zip file in local storage. save writes the zip into a temporary file,
 * then renames the current file, if any, to a ".old" backup. Next it renames the temporary file to
 * the target path and deletes the backup and the source photo. It returns the target's absolute
 * path on success and null when a step fails. If the target name is taken, save first changes the
 * landscape's manifest name, and the recomputed target path follows that change.
 */
package photo.storage

import diagnostics.BuildInfo
import diagnostics.ErrorReporter
import logging.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import photo.PhotoData
import photo.PhotoLandscapeHelper
import streams.BitmapStreamProvider
import streams.ByteArrayStreamProvider
import streams.UriStreamProvider
import streams.ZipEntryStreamProvider

class FileStorageSaver(photoData: PhotoData, nameOverride: String?) : StorageSaver(photoData, "FileStorageSaver", nameOverride) {

    /**
     * Null when landscapeInfo has no localPath. The backup, the thumbnail deletion and the photo
     * fallback then have no existing file to work from.
     */
    private val localFile by lazy { landscapeInfo.localPath?.let { File(it) } }

    /**
     * The backup path is the current path plus ".old": "/a/b" becomes "/a/b.old".
     */
    private val backupFile by lazy { localFile?.let { File(it.absolutePath + ".old") } }

    /**
     * A leftover temporary file is deleted first. check throws if that deletion fails, and save
     * catches the exception.
     */
    private val tempFile by lazy {
        val nameOverride = nameOverride?.let { PhotoLandscapeHelper.toSafeName(it) }
        val name = nameOverride ?: PhotoLandscapeHelper.getFileNameForInfo(landscapeInfo)
        val tempFile = storageHelper.getFile(name, 5)
        if (tempFile.exists()) {
            Logger.debug(logTag, "save: removing previous temp file")
            check(tempFile.delete())
        }
        tempFile
    }

    /**
     * Returns true when there is no current file to back up. It returns false when the rename
     * fails, and save then returns null before promoting the temporary file.
     */
    private fun backupCurrentFile(): Boolean {
        val file = localFile ?: return true

        val backupFile = backupFile ?: return false
        Logger.debug(logTag, "backupCurrentLandscapeFile: ${backupFile.absolutePath}")
        return if (file.renameTo(backupFile)) true
        else {
            Logger.debug(logTag, "save: Can't save old file: ${targetFile}")
            false
        }
    }

    @Throws(IOException::class)
    private fun createPhotoStream(): BitmapStreamProvider {
        // Being lazy, the null check on photoData.uri runs only for picked photos.
        val uri by lazy { checkNotNull(photoData.uri) }
        if (photoData.isPicked) return UriStreamProvider(context, uri)
        val localFile = localFile ?: throw IOException("Failed to open old file")
        val path = localFile.absolutePath
        val zipFile = ZipFile(path)
        val prevZipPhotoEntry = zipFile.getEntry("photo.jpg")
        return ZipEntryStreamProvider(prevZipPhotoEntry, zipFile)
    }

    /**
     * Recomputed on every access, so reads after save replaces the manifest see the updated
     * landscapeInfo.
     */
    private val targetFile: File
        get() {
            val nameOverride = nameOverride?.let { PhotoLandscapeHelper.toSafeName(it) }
            val name = nameOverride ?: PhotoLandscapeHelper.getFileNameForInfo(landscapeInfo)
            return storageHelper.getFile(name, 1)
        }

    private fun deleteOldThumbnail() {
        val oldFile = localFile ?: return
        val directory = storageHelper.getDirectory(3)
        // The thumbnail's name is the old file's name plus ".thumb_new2". A failed delete is only
        // logged.
        val oldThumbnail = File(directory, oldFile.name + ".thumb_new2")
        if (oldThumbnail.exists()) {
            Logger.debug(logTag, "save: deleting thumb %s", oldThumbnail.absolutePath)
            if (!oldThumbnail.delete()) {
                Logger.debug(logTag, "save: Can't delete existing thumbnail!")
            }
        }
    }

    override fun save(): String? {
        Logger.debug(logTag, "save")
        try {
            // preparing to save
            val parentFile = checkNotNull(targetFile.parentFile)
            parentFile.mkdirs()

            deleteOldThumbnail()

            checkNotNull(tempFile.parentFile).mkdirs()
            val bytes = photoData.bytes
            val photoBitmapStreamProvider = bytes?.let { ByteArrayStreamProvider(it) } ?: createPhotoStream()
            // writeZip closes this stream through the ZipOutputStream that wraps it.
            val fileOutputStream = FileOutputStream(tempFile)

            // saving to temp
            Logger.debug(logTag, "save: writing to %s", tempFile.absolutePath)
            Logger.debug(logTag, "save: using photo bytes stream $photoBitmapStreamProvider")
            writeZip(fileOutputStream, photoBitmapStreamProvider)

            // promoting
            if (!backupCurrentFile()) return null

            // The manifest is copied, renamed through findAvailableName and assigned back, which
            // changes what targetFile returns on later reads.
            if (targetFile.exists()) {
                Logger.debug(logTag, "save: file ${targetFile.name} already exists")
                val manifest = landscapeInfo.manifest.copy()
                val name = checkNotNull(manifest.name)
                manifest.name = storageHelper.findAvailableName(name, 1)
                landscapeInfo.manifest = manifest
            }
            Logger.debug(logTag, "save: renaming temp file to ${targetFile.absolutePath}")
            if (!tempFile.renameTo(targetFile)) {
                Logger.error(logTag, "save: moving temp new file to gallery FAILED!")
                return null
            }

            // clean upping
            backupFile?.let {
                Logger.debug(logTag, "save: removing previous file")
                it.delete()
            }
            deleteSavedFile()

            saved = true
            return targetFile.absolutePath
        } catch (e: Exception) {
            Logger.debug(logTag, "save: error - %s", e.message)
            e.printStackTrace()
            if (!BuildInfo.debug) {
                ErrorReporter.setExtra("photoData", photoData.toString())
                ErrorReporter.reportException(e)
            }
            if (BuildInfo.debug) {
                throw Error(e)
            }
            return null
        }
    }
}
