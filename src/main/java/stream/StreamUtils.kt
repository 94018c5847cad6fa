package stream

import java.io.InputStream
import java.io.OutputStream

object StreamUtils {
    /**
     * Copies what is left of [input] to [output]; closes neither.
     */
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream) {
        input.copyTo(output)
    }
}
