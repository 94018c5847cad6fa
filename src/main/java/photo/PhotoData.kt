package photo

import android.graphics.Bitmap
import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A photo being edited: the picked photo or an opened landscape, with what was loaded for it.
 */
class PhotoData {
    @JvmField var landscapeInfo: LandscapeInfo? = null
    /** The picked photo; null for an opened landscape. */
    @JvmField var uri: Uri? = null
    /** The landscape document, when the landscape is one. */
    @JvmField var documentUri: Uri? = null
    /** The PhotoData whose landscape gives the photo. */
    @JvmField var source: PhotoData? = null
    @JvmField var photo: Bitmap? = null
    @JvmField var mask: Bitmap? = null
    /** The bytes of the photo file. */
    @JvmField var bytes: ByteArray? = null
    @JvmField var rawWidth = 0
    @JvmField var rawHeight = 0
    @JvmField var sampleSize = 1
    /** True for a new photo; false for an opened landscape, whose photo is sized to its mask. */
    @JvmField var isReadOnly = true
    @JvmField var isMaskEditEnabled = true
    @JvmField var isCropEditAllowed = true
    @JvmField var isHorizonEditAllowed = true

    val isPicked: Boolean
        get() = uri != null

    /** True when the photo was recycled. */
    fun isStale(): Boolean = photo?.isRecycled == true

    override fun toString(): String {
        return "PhotoData(id=${landscapeInfo?.id}, uri=$uri, documentUri=$documentUri, " +
            "source=${source?.landscapeInfo?.id}, photo=${photo?.let { "${it.width}x${it.height}" }}, " +
            "mask=${mask?.let { "${it.width}x${it.height}" }}, bytes=${bytes?.size}, " +
            "raw=${rawWidth}x$rawHeight, sampleSize=$sampleSize, readOnly=$isReadOnly, " +
            "maskEdit=$isMaskEditEnabled, cropEdit=$isCropEditAllowed, horizonEdit=$isHorizonEditAllowed)"
    }
}
