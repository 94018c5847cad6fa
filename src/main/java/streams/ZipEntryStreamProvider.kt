/*
 * Each open gets a new stream of the entry from the zip file. The zip file must stay open while
 * the stream is read, and this class never closes it.
 */
package streams

import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/** An entry of an open zip file. */
class ZipEntryStreamProvider(private val entry: ZipEntry, private val zipFile: ZipFile) : BitmapStreamProvider {
    override fun open(): InputStream? = zipFile.getInputStream(entry)

    override fun toString() = "ZipEntryStreamProvider(${zipFile.name}!${entry.name})"
}
