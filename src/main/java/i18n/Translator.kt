package i18n

/**
 * English is the only language: a key is its English text.
 */
object Translator {
    @JvmStatic
    fun get(key: String): String {
        return key
    }
}
