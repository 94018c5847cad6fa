package streams

import android.content.Context
import android.net.Uri
import media.ContentStreams
import java.io.InputStream
import java.util.zip.ZipInputStream

/** The entry named [entryName] of the zip archive at [uri]; null when the archive has none. */
class ContentUriStreamProvider(
    private val context: Context,
    private val uri: Uri,
    private val entryName: String
) : BitmapStreamProvider {
    override fun open(): InputStream? {
        val zis = ZipInputStream(ContentStreams.open(context, uri))
        var entry = zis.nextEntry
        while (entry != null) {
            if (entry.name == entryName) return zis
            entry = zis.nextEntry
        }
        zis.close()
        return null
    }

    override fun toString() = "ContentUriStreamProvider($uri, $entryName)"
}
