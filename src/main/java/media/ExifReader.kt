package media

import android.media.ExifInterface
import java.io.IOException
import java.io.InputStream

object ExifReader {
    /** The clockwise rotation in degrees that the image's EXIF orientation asks for; 0 when none (mirrorings are not turned). */
    @JvmStatic
    @Throws(IOException::class)
    fun readRotation(input: InputStream): Int {
        return when (ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}
