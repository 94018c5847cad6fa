package storagemodel

object Storage {
    /**
     * The landscape folders inside the granted document tree, by their display names there.
     */
    enum class Folder(val displayName: String) {
        MY("My landscapes")
    }
}
