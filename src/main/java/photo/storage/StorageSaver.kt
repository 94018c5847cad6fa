/*
 * Base for the savers that store a landscape as a zip of three entries: the manifest as
 * landscape.ywlj, the photo as photo.jpg and the mask as mask.png. It supplies lazily created
 * shared helpers and the writeZip routine. Subclasses implement save, set saved on success, and
 * call deleteSavedFile, which acts only when canDelete is true.
 */
package photo.storage

import android.graphics.Bitmap
import checks.Preconditions
import diagnostics.ErrorReporter
import host.Host
import core.IoUtils
import logging.Logger
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import photo.PhotoData
import photo.PhotoLandscapeHelper
import streams.BitmapStreamProvider
import rs.lib.mp.file.FileUtils
import yo.lib.mp.model.landscape.LandscapeInfo

abstract class StorageSaver(
    val photoData: PhotoData,
    val logTag: String,
    protected val nameOverride: String?
) {
    protected val context = Host.getInstance().getContext()

    protected val storageHelper: PhotoLandscapeHelper by lazy { PhotoLandscapeHelper(context) }

    /**
     * Throws IllegalStateException on first access if photoData.landscapeInfo is null.
     */
    protected val landscapeInfo: LandscapeInfo by lazy { checkNotNull(photoData.landscapeInfo) }
    @JvmField
    var saved = false

    /**
     * Must be set to true before save for deleteSavedFile to remove the source photo.
     */
    var canDelete = false

    abstract fun save(): String?

    protected fun createBlankBitmap(): Bitmap {
        val photoBitmap = checkNotNull(photoData.photo)
        val bitmap =
            Bitmap.createBitmap(photoBitmap.width, photoBitmap.height, Bitmap.Config.ARGB_8888)
                ?: throw Error("Failed to allocate buffer")
        // Every pixel becomes fully transparent. The blank mask has the photo's size and requires
        // photoData.photo to be non-null.
        bitmap.eraseColor(0)
        return bitmap
    }

    /**
     * Deletes the source at photoData.uri. A "file" scheme deletes the path, and a "content"
     * scheme goes through the ContentResolver, counting as deleted when more than zero rows go.
     * Any other or missing scheme returns false.
     */
    protected fun deleteSavedFile(): Boolean {
        if (!canDelete) return false
        val uri = checkNotNull(photoData.uri)
        var deleted = false
        val scheme = uri.scheme ?: ""
        if (scheme.startsWith("file")) {
            val path = uri.path ?: ""
            deleted = File(path).delete()
        } else if (scheme.startsWith("content")) {
            deleted = context.contentResolver.delete(uri, null, null) > 0
        }
        return deleted
    }

    @Throws(IOException::class)
    protected fun writeZip(fileOutputStream: OutputStream, photoBitmapStreamProvider: BitmapStreamProvider) {
        Logger.log(logTag, "writeToZip")
        val zipOutput = ZipOutputStream(BufferedOutputStream(fileOutputStream))
        try {
            zipOutput.setLevel(0)
            zipOutput.putNextEntry(ZipEntry("landscape.ywlj"))
            val manifest = landscapeInfo.manifest.serializeToString()
            FileUtils.writeString(zipOutput, manifest)
            zipOutput.flush()
            val crc = CRC32()

            val photoEntry = ZipEntry("photo.jpg")
            photoEntry.method = ZipEntry.STORED
            Logger.log(logTag, "writeToZip: writing photo blob entry ...")
            // Called before putNextEntry so that the entry's fields are set at the point
            // ZipOutputStream reads them.
            storageHelper.configurePhotoBlobZipEntry(photoBitmapStreamProvider, photoEntry)
            zipOutput.putNextEntry(photoEntry)
            storageHelper.writePhotoBlob(zipOutput, photoBitmapStreamProvider)

            val maskEntry = ZipEntry("mask.png")
            maskEntry.method = ZipEntry.STORED
            // The mask is compressed into memory first because its size and CRC must be known
            // before its entry starts. A blank bitmap created here is recycled afterwards, but
            // photoData.mask is not.
            val bitmap = photoData.mask ?: createBlankBitmap()
            bitmap.setHasAlpha(true)
            val bout = ByteArrayOutputStream()
            with(bitmap) {
                val result = compress(Bitmap.CompressFormat.PNG, 100, bout)
                Logger.log(logTag, "writeToZip: mask compressed=%b", result)
                bout.flush()
                Preconditions.checkState(result, "Mask compressing FAILED")
                if (!result) {
                    ErrorReporter.reportException(IllegalStateException("Failed to compress mask bitmap"))
                    throw IOException("Failed to compress mask bitmap")
                }
            }
            if (bitmap != photoData.mask) bitmap.recycle()
            // For a STORED entry, the size and compressed size are both the PNG byte count.
            maskEntry.size = bout.size().toLong()
            maskEntry.compressedSize = bout.size().toLong()
            val bytes = bout.toByteArray()
            crc.reset()
            crc.update(bytes)
            maskEntry.crc = crc.value

            zipOutput.putNextEntry(maskEntry)
            Logger.log(logTag, "writeToZip: writeToZip mask blob entry %d bytes ...", bytes.size)
            zipOutput.write(bytes, 0, bytes.size)
            zipOutput.flush()
            zipOutput.closeEntry()
        } finally {
            // Closing the zip stream also closes the wrapped buffered stream and the caller's
            // stream.
            IoUtils.closeQuietly(zipOutput)
        }
        Logger.log(logTag, "writeToZip: finished")
    }
}
