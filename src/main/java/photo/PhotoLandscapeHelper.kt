/*
 * Loads a landscape's photo and mask from one of three places (a picked or captured image URI,
 * another landscape's source, or a `.yla` zip archive) into a `PhotoData`, and sizes the decoded
 * bitmap to the memory the device has. `handleActivityResult` turns the camera or gallery result
 * into a `CaptureResult`; `loadPhotoOrLandscape` is the entry point that sends each source to
 * `readPhoto`. `readPhoto` chooses a power-of-two sample size, probes memory before decoding and
 * applies EXIF or manifest rotation. `createCameraChooserIntent` must run before a camera result
 * is handled, because it sets the `cameraUri` that the camera branch returns.
 */
package photo

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils

import core.IoUtils
import core.MemoryInfo

import streams.BitmapStreamProvider
import streams.ContentUriStreamProvider
import streams.UriStreamProvider
import streams.ZipEntryStreamProvider

import capture.CaptureResult

import logging.Logger

import i18n.Translator

import media.ContentStreams
import media.ExifReader

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

import diagnostics.BuildInfo
import diagnostics.ErrorReporter
import diagnostics.ExceptionLog

import rs.lib.mp.file.FileUtils
import rs.lib.mp.pixi.Dimension

import checks.Preconditions
import util.ScreenUtils

import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.valdero.mp.core.NotEnoughMemoryException

class PhotoLandscapeHelper(myContext: Context) {

    companion object {
        /**
         * Appends `.yla` to the name as given; a null base yields "null.yla" through string
         * templating.
         */
        fun toLandscapeFileName(baseName: String?): String {
            return "$baseName.yla"
        }

        @JvmStatic
        fun listLandscapeFiles(dir: File): List<File> {
            // `listFiles` returns null when `dir` is not a directory or cannot be read; that case
            // gives an empty list rather than an exception.
            val files = dir.listFiles() ?: return emptyList()
            val result = ArrayList<File>()
            var i = 0
            val n = files.size
            while (i < n) {
                val file = files[i]
                // Only regular files whose names end in `.yla` are kept, in the order `listFiles`
                // returns them; subdirectories are skipped even if their names match.
                if (file.isFile) {
                    val name = file.name
                    if (name.endsWith(".yla")) {
                        result.add(file)
                    }
                }
                i += 1
            }
            return result
        }

        fun getFileNameForInfo(li: LandscapeInfo): String {
            val baseName = li.manifest.name
            return toLandscapeFileName(baseName)
        }

        /** The landscape file name for [name]; characters a file name can't hold become `_`. */
        fun toSafeName(name: String): String {
            // For example "a/b:c" becomes "a_b_c.yla"; control characters 0x00–0x1f and 0x7f are
            // replaced as well.
            return toLandscapeFileName(name.replace(Regex("[/\\\\:*?\"<>|\\x00-\\x1f\\x7f]"), "_"))
        }

        fun queryCursor(context: Context, uri: Uri): Cursor? {
            var result: Cursor? = null
            try {
                // A `SecurityException` from the content resolver is swallowed, so callers get
                // null both when access is denied and when the provider returns no cursor.
                result = context.contentResolver.query(uri, null, null, null, null)
            } catch (e: SecurityException) { /*pass*/
            }

            return result
        }

        /**
         * Rounds a positive count to a power of two. For example, 5 gives log2 ≈ 2.32, so floor
         * gives 4 and roundUp gives 8; 1 gives 1, and zero or negative input gives 1.
         */
        fun computeSampleSize(source: Int, roundUp: Boolean): Int{
            return if (source <= 0){
                 1
            }
            else{
                val log2 = Math.log(source.toDouble()) / Math.log(2.0)
                val exponent = if (roundUp) Math.ceil(log2) else Math.floor(log2)
                Math.pow(2.0, exponent).toInt()
            }
        }
    }

    private val context: Context = myContext

    /**
     * Output file URI handed to camera apps by `createCameraChooserIntent`; `applyCameraResult`
     * returns it as the capture result.
     */
    private var cameraUri: Uri? = null

    /**
     * Multiplier that `estimateMemoryMb` applies to the raw bitmap bytes, standing for the extra
     * buffers held alongside the photo; it can be changed through `setMemoryFactor`.
     */
    private var memoryFactor = 7

    /**
     * When set, `readPhoto` decodes read-only photos to exactly this size and throws instead of
     * downsampling further when memory runs short.
     */
    private var targetSize: Dimension? = null

    /**
     * Probes the heap by allocating `neededMemory` bytes; an `OutOfMemoryError` reaches the
     * caller, which treats it as "not enough memory". On success the array is dropped and a
     * collection is requested.
     */
    private fun testMemoryAllocation(neededMemory: Long) {
        val test = ByteArray((neededMemory).toInt())
        Logger.i(TAG, "testMemoryAllocation: testing OK.")
        System.gc()
    }

    /**
     * Decodes one entry of an open zip file; a null decode result becomes an `IOException`, and
     * the entry stream is closed on both paths.
     */
    @Throws(IOException::class)
    private fun decodeZipEntry(entry: ZipEntry, file: ZipFile): Bitmap {
        var inputStream: InputStream? = null
        val bitmap: Bitmap
        try {
            inputStream = file.getInputStream(entry)
            bitmap = BitmapFactory.decodeStream(inputStream) ?: throw IOException("Problem decoding stream " + "for ${entry.name}")
        } finally {
            if (inputStream != null) {
                IoUtils.closeQuietly(inputStream)
            }
        }
        return bitmap
    }

    /**
     * Adds the media store orientation of the photo's URI to the extra `rotation` and wraps at
     * 360, so 270 + 180 gives 90.
     */
    private fun getRotationDegrees(photoData: PhotoData, rotation: Int): Int {
        val exifOrientation = this.readExifOrientation(photoData.uri)
        return (exifOrientation + rotation) % 360
    }

    /**
     * Estimates the needed memory in Mb, presuming 4 bytes per pixel.
     */
    private fun estimateMemoryMb(imageWidth: Int, imageHeight: Int): Int {
        // For example, 4000×3000 gives 48,000,000 bytes; with the default factor 7 that is
        // 336,000,000 bytes, which integer division turns into 320 Mb.
        val result = imageWidth * imageHeight * 4
        return result * this.memoryFactor / 1024 / 1024
    }

    /**
     * Adds a 20 % reserve, rounded up, before comparing: 100 Mb needed requires at least 120 Mb
     * available.
     */
    private fun hasEnoughMemory(neededMb: Long): Boolean {
        val reserveMb = Math.ceil((neededMb * 0.2f).toDouble()).roundToLong()
        val neededWithReserveMb = neededMb + reserveMb
        val availableMemoryMb = MemoryInfo.getAvailableMemoryMb().roundToLong()
        return availableMemoryMb >= neededWithReserveMb
    }

    private val TAG = "PhotoLandscapeHelper"

    /**
     * A null intent counts as a camera result, since camera apps writing to `EXTRA_OUTPUT` may
     * return no data.
     */
    private fun isImageCaptureIntent(data: Intent?): Boolean {
        if (data == null) {
            return true
        }
        return MediaStore.ACTION_IMAGE_CAPTURE == data.action
    }

    private fun hasSameSize(photo: Bitmap, mask: Bitmap): Boolean {
        return photo.width == mask.width && photo.height == mask.height
    }

    /**
     * PNG sources carry their own mask in the alpha channel, so they take a separate path; other
     * images are only decoded into `photoData.photo`.
     */
    private fun loadDataFromSource(photoData: PhotoData) {
        val uri = photoData.uri ?: throw IllegalStateException("Required value was null.")
        val dataType = context.contentResolver.getType(uri)
        Logger.i(TAG, "loadDataFromSource: dataType=%s", dataType)
        val isPngSource = this.isPngSource(photoData)
        if (isPngSource) {
            loadDataFromPngSource(photoData)
        } else {
            val photo = this.readPhoto(photoData, UriStreamProvider(context, uri), 0)
            photoData.photo = photo
        }
    }

    private fun loadDataFromPngSource(photoData: PhotoData) {
        var bitmap: Bitmap? = null
        try {
            Logger.i(TAG, "loadDataFromPngSource: reading image ...")
            val uri = photoData.uri ?: throw IllegalStateException("Required value was null.")
            bitmap =
                this.readPhoto(photoData, UriStreamProvider(context, uri), 0)
            photoData.photo = bitmap
            Logger.i(TAG, "loadDataFromPngSource: generating mask and horizon level detection")
            // The mask starts as a mutable ARGB copy of the photo so that its size matches
            // exactly; all of its pixels are overwritten below.
            val mask = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            val count = bitmap.height * bitmap.width
            val pixels = IntArray(count)
            val maskPixels = IntArray(count)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val red = Color.rgb(255, 0, 0)
            var horizonLevel: Int = -1
            // Pixels that are not fully opaque become red in the mask and opaque ones become fully
            // transparent (0).
            for (i in 0 until count) {
                val alpha= Color.alpha(pixels[i])
                if (alpha < 255) {
                    maskPixels[i] = red
                    // Tracks the lowest row that holds any transparency: with width 100, pixel
                    // index 250 lies in row 2.
                    horizonLevel = max(horizonLevel, i / bitmap.width)
                } else {
                    maskPixels[i] = 0
                }
            }
            // The manifest is copied, changed and assigned back instead of being edited in place;
            // an image with no transparent pixel leaves the horizon untouched.
            if (horizonLevel >= 0) {
                val landscapeInfo = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
                val newManifest = landscapeInfo.manifest.copy()
                val view = newManifest.defaultView
                view.setHorizonLevel(horizonLevel)
                landscapeInfo.manifest = newManifest
            }
            mask.setPixels(maskPixels, 0, mask.width, 0, 0, mask.width, mask.height)
            photoData.mask = mask
        } finally {
            IoUtils.closeQuietly(null)
        }
        Logger.i(TAG, "loadDataFromPngSource: finished")
    }

    /**
     * The MIME type is checked first; when it does not mention png, the last path segment must end
     * in ".png", ignoring case.
     */
    private fun isPngSource(photoData: PhotoData): Boolean {
        val uri = photoData.uri ?: throw IllegalStateException("Required value was null.")
        val type = context.contentResolver.getType(uri)
        if (type?.lowercase(Locale.getDefault())?.contains("png") == true) {
            return true
        }
        if (photoData.uri == null) {
            return false
        }
        val name = uri.lastPathSegment
        val ext = name?.lowercase(Locale.getDefault())?.endsWith(".png")
        return ext == true
    }

    /**
     * Reads `photo.jpg` from inside the source landscape's archive, applying that landscape's
     * stored manifest rotation.
     */
    private fun loadFromSourceLandscape(photoData: PhotoData) {
        Logger.i(TAG, "loadFromSourceLandscape: source photoData=%s", photoData.source)
        val sourceLi = photoData.source?.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val landscapeUri = Uri.parse(sourceLi.id)
        photoData.photo = this.readPhoto(
            photoData,
            ContentUriStreamProvider(context, landscapeUri, "photo.jpg"),
            sourceLi.defaultView.manifest.rotation
        )
    }

    /**
     * Only request code 100 with `RESULT_OK` produces a valid result; anything else returns a
     * default `CaptureResult`.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent): CaptureResult{
        val result = CaptureResult()
        if (resultCode != Activity.RESULT_OK || requestCode != 100) {
            return result
        }
        result.isValid = true
        // Camera results carry the file URI prepared earlier, while gallery picks carry their own
        // URI in `intent.data`.
        if (this.isImageCaptureIntent(intent)) {
            applyCameraResult(result)
        } else {
            val uri = intent.data
            if (uri == null) {
                result.isValid = false
                return result
            }

            val path = uri.path ?: throw IllegalStateException("Required value was null.")

            // Picked `.yla` landscape files are not imported here; the check runs against the
            // debug build flag and the result is marked invalid.
            if (path.endsWith("yla")) {
                Preconditions.checkState(!BuildInfo.debug, "NOT implemented")
                result.isValid = false
                return result
            }
            applyPickedUri(uri, result)
        }

        return result
    }

    private fun applyCameraResult(result: CaptureResult) {
        result.uri = cameraUri
        result.isReady = true
    }

    /**
     * A picked image gets a temporary `#temp` landscape of type "picture", with outline blur
     * requested on its default view.
     */
    private fun applyPickedUri(uri: Uri, result: CaptureResult) {
        val li = LandscapeInfo("#temp")
        val manifest = LandscapeManifest()
        manifest.setType("picture")
        manifest.defaultView.setOutlineBlurRequired(true)
        li.manifest = manifest
        result.isReady = true
        result.landscapeInfo = li
        result.uri = uri
        val string = uri.toString()
        if (TextUtils.isEmpty(uri.scheme) && string.startsWith("/")) {
            result.uri = Uri.parse("file://$string")
        }
        return
    }

    /**
     * Reads data entry from a zip archive using content uri
     */
    @Throws(IOException::class)
    private fun readZipEntryBitmap(landscapeUri: Uri, entryName: String): Bitmap? {
        // Streams through the archive without random access; the result is null when no entry has
        // the requested name, and the stream is closed in every case.
        var bitmap: Bitmap? = null
        val zis = ZipInputStream(ContentStreams.open(context, landscapeUri))
        try {
            var entry: ZipEntry?
            entry = zis.getNextEntry()
            while (entry != null) {
                if (entry.getName() == entryName) {
                    bitmap = BitmapFactory.decodeStream(zis)
                }
                zis.closeEntry()
                entry = zis.getNextEntry()
            }
        } finally {
            zis.close()
        }
        return bitmap
    }

    /**
     * Decodes the photo bytes into a bitmap. When editing (not read-only), `photoData.mask` must
     * already be set, because its size is the target. The method also fills in raw size, sample
     * size, bytes and the edit flags on `photoData`.
     */
    private fun readPhoto(photoData: PhotoData, provider: BitmapStreamProvider, angle: Int): Bitmap {
        val editing = !photoData.isReadOnly
        var stream: InputStream? = null
        val strictSize = this.targetSize != null
        Logger.i(
            TAG,
            "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s",
            angle,
            editing,
            strictSize,
            provider,
            photoData
        )
        // The whole image is buffered in memory and kept on `photoData.bytes`, because it is
        // decoded twice: first for bounds, then sampled.
        val bytes = FileUtils.readBytes(provider.open() ?: throw IllegalStateException("Required value was null."))
        photoData.bytes = bytes
        var rotate = this.getRotationDegrees(photoData, angle)
        val o = BitmapFactory.Options()
        o.inJustDecodeBounds = true
        // A bounds-only decode allocates no pixels; it only fills `outWidth` and `outHeight`,
        // which are negative when the data cannot be decoded.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        if (o.outWidth < 0 || o.outHeight < 0) {
            throw IOException("Can't decoding image")
        }
        // Screen size is the default target; an editing session uses the mask size instead, and a
        // read-only load with `targetSize` set uses that size.
        val metrics = ScreenUtils.getScreenSize(context)
        var destWidth = metrics[0]
        var destHeight = metrics[1]
        if (editing) {
            val mask = photoData.mask ?: throw IllegalStateException("Required value was null.")
            destWidth = mask.width
            destHeight = mask.height
        } else if (strictSize) {
            val size = this.targetSize ?: throw IllegalStateException("Required value was null.")
            destWidth = size.width.toInt()
            destHeight = size.height.toInt()
        }
        Logger.i(TAG, "readPhoto: destination width=%d, height=%d", destWidth, destHeight)
        Logger.i(TAG, "readPhoto: raw image width=%d, height=%d ", o.outWidth, o.outHeight)
        photoData.rawWidth = o.outWidth
        photoData.rawHeight = o.outHeight
        // The EXIF orientation inside the bytes is read only when neither the media store nor the
        // caller supplied a rotation, and never for http or https URIs.
        if (rotate == 0) {
            val uri = photoData.uri
            if (uri == null || !uri.scheme.equals("http", true) && !uri.scheme.equals("https", true)) {
                stream = ByteArrayInputStream(bytes)
                rotate = ExifReader.readRotation(stream)
            }
        }
        // For 90° or 270° the raw dimensions are swapped, so scaling is computed on the upright
        // image.
        if (rotate % 180 != 0) {
            val temp = photoData.rawWidth
            photoData.rawWidth = photoData.rawHeight
            photoData.rawHeight = temp
        }
        var scale: Float
        if (editing) {
            scale = photoData.rawWidth.toFloat() / destWidth.toFloat()
            // Scales just below an integer are snapped up: 3996 / 1000 = 3.996 lies within 0.01 of
            // 4, so the scale becomes 4.
            if (Math.ceil(scale.toDouble()) - scale < 0.01) {
                scale = Math.ceil(scale.toDouble()).toFloat()
                Logger.i(TAG, "readPhoto: rounding scale factor to %f", scale)
            }
        } else {
            // Read-only loads fit the long side to the short screen side: max(4000, 3000) /
            // min(1080, 1920) ≈ 3.70, floor 3, which gives sample size 2.
            scale = max(photoData.rawWidth, photoData.rawHeight).toFloat() / min(destWidth, destHeight).toFloat()
        }
        var sampleSize = computeSampleSize(Math.floor(scale.toDouble()).roundToInt(), false)
        // Tries sample sizes that double each time (for example 2, 4, 8, 16) until the probe
        // allocation succeeds; 32 ends the loop and fails below.
        while (sampleSize <= 16) {
            Logger.i(TAG, "readPhoto: sample size %d", sampleSize)
            // Memory is estimated on the sampled dimensions, and the same 20 % reserve as in
            // `hasEnoughMemory` is added before probing.
            val neededMb = this.estimateMemoryMb(photoData.rawWidth / sampleSize, photoData.rawHeight / sampleSize)
            val neededWithReserveMb = neededMb + Math.ceil((neededMb * 0.2f).toDouble()).roundToInt()
            val availableMemoryMb = MemoryInfo.getAvailableMemoryMb().roundToLong()
            Logger.i(
                TAG,
                "readPhoto: testing memory capability. Required %d Mb, available %d Mb",
                neededWithReserveMb,
                availableMemoryMb
            )
            try {
                // neededWithReserveMb is converted to bytes for the probe allocation.
                this.testMemoryAllocation(1024L * 1024L * neededWithReserveMb)
                break
            } catch (e: OutOfMemoryError) {
            }
            Logger.i(TAG, "testMemoryAllocation: testing FAILED")
            // Read-only loads trade resolution for memory unless a strict size is required, in
            // which case they fail at once.
            if (!editing) {
                if (strictSize) {
                    Logger.w(
                        TAG,
                        "readPhoto: not enough memory for strict size photo and all needed buffers"
                    )
                    throw NotEnoughMemoryException("Not enough memory")
                }
                sampleSize *= 2
            } else {
                // Editing keeps the mask-matching sample size and instead limits features. A
                // 1000×750 sampled image gives a 2 Mb mask, so crop needs 6 Mb and horizon edit
                // needs 8 Mb free.
                photoData.isMaskEditEnabled = false
                val maskSize = (photoData.rawWidth / sampleSize * (photoData.rawHeight / sampleSize) * 4 / 1024 / 1024).toLong()
                photoData.isCropEditAllowed = this.hasEnoughMemory(maskSize * 3)
                photoData.isHorizonEditAllowed = this.hasEnoughMemory(maskSize * 2 + 4)
                Logger.w(
                    TAG,
                    "readPhoto: disabling mask edit, cropEdit=%b, horizonEdit=%b",
                    photoData.isCropEditAllowed,
                    photoData.isHorizonEditAllowed
                )
                break
            }
        }
        // Reached only after doubling past 16, which happens only for read-only loads without a
        // strict size.
        if (sampleSize > 16) {
            Logger.w(TAG, "readPhoto: max sample size reached!")
            throw NotEnoughMemoryException("Not enough memory")
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        photoData.sampleSize = sampleSize
        var readPhoto: Bitmap? = null
        try {
            readPhoto = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            readPhoto ?: throw IOException("Can't load photo")
            // The rotated copy replaces the decoded bitmap, which is recycled right away to
            // release its pixels before the method returns.
            if (rotate != 0) {
                val matrix = Matrix()
                matrix.setRotate(rotate.toFloat())
                val newBitmap = Bitmap.createBitmap(readPhoto, 0, 0, readPhoto.width, readPhoto.height, matrix, false)
                readPhoto.recycle()
                readPhoto = newBitmap
            }
        } catch (e: OutOfMemoryError) {
            // On out-of-memory the partly built bitmap is recycled before the error is rethrown,
            // so its pixels are not held until collection.
            if (readPhoto != null) {
                readPhoto.recycle()
            }
            throw e
        }


        if (readPhoto == null){
            throw IllegalStateException("Required value was null.")
        }

        Logger.i(
            TAG,
            "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d",
            readPhoto.width,
            readPhoto.height,
            rotate,
            photoData.sampleSize
        )
        // A photo that does not match its mask is fatal in debug builds and only reported in
        // release builds; the photo is returned either way.
        val mask = photoData.mask
        if (mask != null) {
            if (!hasSameSize(readPhoto, mask)) {
                Logger.w(TAG, "Photo size differs from mask")
                val e = RuntimeException("Photo size differs from mask")
                if (BuildInfo.debug) {
                    throw e
                } else {
                    ErrorReporter.reportException(e)
                }
            }
        }
        return readPhoto
    }

    /**
     * Copies the provider's stream into `outputStream` in 8 KiB chunks and flushes it. The input
     * is closed here, but the output is left open for the caller.
     */
    @Throws(IOException::class)
    fun writePhotoBlob(outputStream: OutputStream, bitmapStreamProvider: BitmapStreamProvider) {
        Logger.i(TAG, "writePhotoBlob")
        val bytes = ByteArray(8 * 1024)
        var input: InputStream? = null
        try {
            input = bitmapStreamProvider.open()
            if (input == null) {
                throw IOException("writePhotoBlob: problem openning stream")
            }
            var n = -1
            var written = 0L
            do {
                n = input.read(bytes)
                if (n == -1) break
                outputStream.write(bytes, 0, n)
                written += n.toLong()
            } while (true)
            outputStream.flush()
            Logger.i(TAG, "writePhotoBlob: %d bytes written", written)
        } finally {
            IoUtils.closeQuietly(input)
        }
    }

    /**
     * Reads the blob once to count bytes and compute a CRC32, which is the data `ZipOutputStream`
     * needs in advance for an uncompressed (STORED) entry.
     */
    @Throws(IOException::class)
    fun configurePhotoBlobZipEntry(
        bitmapStreamProvider: BitmapStreamProvider,
        zipEntry: ZipEntry
    ) {

        Logger.i(TAG, "configurePhotoBlobZipEntry")
        val crc32 = CRC32()
        val bytes = ByteArray(8 * 1024)
        var input: InputStream? = null
        var readCount: Long = -1
        var n = -1
        try {
            input = bitmapStreamProvider.open()
            if (input == null) {
                throw IOException("configurePhotoBlobZipEntry: problem opennig stream")
            }
            readCount = 0
            do {
                n = input.read(bytes)
                if (n == -1) break
                readCount += n.toLong()
                crc32.update(bytes, 0, n)
            } while (true)
        } finally {
            IoUtils.closeQuietly(input)
        }

        // Size and compressed size are set equal, since the bytes are stored as they are; an empty
        // stream gives 0 for both.
        zipEntry.size = readCount
        zipEntry.compressedSize = readCount
        zipEntry.crc = crc32.getValue()
    }

    /**
     * Returns a new rotated bitmap and leaves the source alone; the caller decides whether to
     * recycle the source.
     */
    fun rotateBitmap(bitmap: Bitmap, deg: Int): Bitmap {
        val m = Matrix()
        // Angles are wrapped, so 450 turns by 90; negative values keep their sign and turn the
        // other way.
        m.setRotate((deg % 360).toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, false)
    }

    /**
     * Reads the photo and the mask of photoData, either from its source uri, from its source landscape
     * or from the landscape file.
     */
    @Throws(IOException::class)
    fun loadPhotoOrLandscape(photoData: PhotoData): PhotoData {
        // Sources are tried in a fixed order: a direct URI first, then a source landscape, then
        // the landscape's own archive.
        Logger.i(TAG, "loadPhotoOrLandscape: photoData=%s", photoData)
        if (photoData.uri != null) {
            this.loadDataFromSource(photoData)
        } else {
            if (photoData.source != null) {
                this.loadFromSourceLandscape(photoData)
            } else {
                var inputStream: InputStream? = null
                var zipFile: ZipFile? = null
                try {
                    val li = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
                    val landscapeUri = Uri.parse(li.id)
                    // Content-URI landscapes are read as zip streams, while local landscapes are
                    // opened as a `ZipFile` by path.
                    if (li.isContentUri) {
                        // The mask is loaded before the photo, because an editing `readPhoto`
                        // sizes the photo to the mask; a mask the caller already set is reused.
                        if (photoData.mask == null) {
                            Logger.i(TAG, "loadPhotoOrLandscape: reading mask ...")
                            val mask = this.readZipEntryBitmap(landscapeUri, "mask.png")
                            photoData.mask = mask
                            if (mask == null) {
                                throw IOException(String.format("loadPhotoOrLandscape: problem loading mask"))
                            }
                            Logger.i(TAG, "loadPhotoOrLandscape: loaded mask %d x %d", mask.width, mask.height)
                        }
                        photoData.photo = readPhoto(photoData, ContentUriStreamProvider(context, landscapeUri, "photo.jpg"), 0)

                    } else {
                        // `getEntry` is looked up by exact name, so the archive must hold
                        // `mask.png` and `photo.jpg` at its root.
                        val localPath = li.getLocalPath() ?: throw IllegalStateException("Required value was null.")
                        zipFile = ZipFile(localPath)
                        if (photoData.mask == null) {
                            Logger.i(TAG, "loadPhotoOrLandscape: reading mask ...")
                            var entry = zipFile.getEntry("mask.png")
                            val mask = this.decodeZipEntry(entry, zipFile)
                            photoData.mask = mask
                            Logger.i(TAG, "loadPhotoOrLandscape: loaded mask %d x %d", mask.width, mask.height)
                        }
                        val entry = zipFile.getEntry("photo.jpg")
                        inputStream = zipFile.getInputStream(entry)
                        photoData.photo = this.readPhoto(photoData, ZipEntryStreamProvider(entry, zipFile), 0)
                    }
                } catch (e: Throwable) {
                    // On any failure a mask loaded or passed in is recycled and cleared, so
                    // `photoData` never keeps a mask without its photo; the error is then
                    // rethrown.
                    ExceptionLog.log(e)
                    if (photoData.mask != null) {
                        photoData.mask!!.recycle()
                        photoData.mask = null
                    }
                    throw e
                } finally {
                    IoUtils.closeQuietly(inputStream)
                    IoUtils.closeQuietly(zipFile)
                }
            }
        }
        return photoData
    }

    /**
     * Null restores screen-based sizing; a non-null size makes read-only loads strict.
     */
    fun setTargetSize(size: Dimension?) {
        this.targetSize = size
    }

    /**
     * Takes effect on the next `readPhoto`; a higher value asks for more memory per pixel and so
     * may lead to larger sample sizes.
     */
    fun setMemoryFactor(value: Int) {
        this.memoryFactor = value
    }

    /**
     * Returns 0 when the URI is null, the query is denied or empty, or the provider has no
     * "orientation" column.
     */
    fun readExifOrientation(uri: Uri?): Int {
        if (uri == null) {
            return 0
        }
        val cursor = queryCursor(this.context, uri)
        var result = 0
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read; the cursor is closed whether or not a value was
                // found.
                val index = cursor.getColumnIndex("orientation")
                if (index != -1) {
                    result = cursor.getInt(index)
                }
            }
            cursor.close()
        }
        return result
    }

    /**
     * When there is need to start new photo capture
     */
    @Throws(Exception::class)
    fun createCameraChooserIntent(): Intent {
        /*
         ensuring external dir
        */
        val captureDir = File(
            Environment.getExternalStorageDirectory().toString() +
                File.separator + Disk.getStoragePath() + "/camera" + File.separator
        )
        // The result of `mkdirs` is ignored; a directory that already exists is fine.
        captureDir.mkdirs()
        /*
         create photo uri
        */
        val fileName = UUID.randomUUID().toString() + ".jpg"
        // A random UUID name keeps each capture from overwriting an earlier one, and the field
        // keeps the URI for `handleActivityResult`.
        cameraUri = Uri.fromFile(File(captureDir, fileName))
        /*
         requests for camera
        */
        val cameraIntents = ArrayList<Intent>()
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val packageManager = context.packageManager ?: throw Exception("Can't find package manager")
        val listCam = packageManager.queryIntentActivities(captureIntent, 0)
        // Builds one explicit intent per installed camera activity, each told to write to
        // `cameraUri`; entries without activity info are skipped.
        for (res in listCam)  {
            val activityInfo = res.activityInfo ?: continue
            val packageName = activityInfo.packageName
            val intent = Intent(captureIntent).setComponent(ComponentName(res.activityInfo.packageName, res.activityInfo.name)).setPackage(packageName).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
            cameraIntents.add(intent)
        }
        /*
         request pick
        */
        val selectionIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The gallery pick intent is the chooser's main target, and the camera intents are added
        // as extra initial choices.
        val chooser = Intent.createChooser(selectionIntent, Translator.get("Select source"))
        /*
         return all it
        */
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray<Parcelable>())
        // The caller must start this intent with request code 100 for `handleActivityResult` to
        // accept the result.
        return chooser
    }

    /**
     * A null `fileName` yields the directory itself as the `File`.
     */
    fun getFile(fileName: String?, folderType: Int): File {
        val dir = this.getDirectory(folderType)
        return File(dir, fileName)
    }

    /**
     * Types 3, 4 and 5 map to cache directories; any other value maps to the shared "landscape"
     * folder on external storage.
     */
    fun getDirectory(type: Int): String{
        val result =
            when (type) {
                3 ->
                    File(context.cacheDir.absolutePath, ".thumbnails").absolutePath
                // Imported landscapes fall back to internal cache when external cache is
                // unavailable; type 5 has no fallback.
                4 ->
                    File(context.externalCacheDir ?: context.cacheDir, "imported_landscapes").absolutePath
                5 ->
                    File(context.externalCacheDir, ".landscapes_temp").absolutePath
                else -> {
                    val sd = Environment.getExternalStorageDirectory().toString()
                    sd + File.separator + Disk.getStoragePath() + File.separator + "landscape"
                }
            }
        return result
    }

    /**
     * Returns the name without extension. If "Park.yla" exists it tries "Park_2", then "Park_3",
     * and so on; the first free name is returned.
     */
    fun findAvailableName(name: String, folderType: Int): String {
        var index = 1
        var result = name
        val baseFileName: String = toLandscapeFileName(name)
        var landscapeFile = File(this.getDirectory(folderType), baseFileName)
        // Each probe rebuilds the directory path, so the check is done against the current state
        // of storage at each step.
        while (landscapeFile.exists()) {
            index++
            result = name + "_" + index
            val fileName = toLandscapeFileName(result)
            landscapeFile = File(this.getDirectory(folderType), fileName)
        }
        return result
    }
}
