package streams

import android.content.Context
import android.net.Uri
import java.io.InputStream

/** The photo at a content: or file: uri. */
class UriStreamProvider(private val context: Context, private val uri: Uri) : BitmapStreamProvider {
    override fun open(): InputStream? = context.contentResolver.openInputStream(uri)

    override fun toString() = "UriStreamProvider($uri)"
}
