package rs.lib.mp.file

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileUtils {
    /** Reads [input] to its end and closes it. */
    @JvmStatic
    @Throws(IOException::class)
    fun readBytes(input: InputStream): ByteArray {
        return input.use { it.readBytes() }
    }

    /** Writes [text] as UTF-8; [output] stays open. */
    @JvmStatic
    @Throws(IOException::class)
    fun writeString(output: OutputStream, text: String) {
        output.write(text.toByteArray(Charsets.UTF_8))
    }
}
