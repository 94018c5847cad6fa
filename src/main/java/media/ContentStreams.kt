package media

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream

object ContentStreams {
    /** Opens [uri] for reading; throws IOException when the provider gives no stream. */
    @JvmStatic
    @Throws(IOException::class)
    fun open(context: Context, uri: Uri): InputStream {
        return context.contentResolver.openInputStream(uri) ?: throw IOException("Can't open $uri")
    }
}
