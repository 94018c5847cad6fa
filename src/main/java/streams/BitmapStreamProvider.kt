package streams

import java.io.InputStream

/** Gives the bytes of a photo; each call opens a fresh stream, which the caller closes. */
interface BitmapStreamProvider {
    fun open(): InputStream?
}
