/*
 * Each open starts a new stream at the array's first byte, so the photo can be read again and
 * again.
 */
package streams

import java.io.ByteArrayInputStream
import java.io.InputStream

/** Photo bytes held in memory. */
class ByteArrayStreamProvider(private val bytes: ByteArray) : BitmapStreamProvider {
    override fun open(): InputStream? = ByteArrayInputStream(bytes)

    override fun toString() = "ByteArrayStreamProvider(${bytes.size} bytes)"
}
