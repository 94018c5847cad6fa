package yo.lib.mp.model

object Disk {
    /** The app's folder name under external storage. */
    @JvmStatic
    fun getStoragePath(): String = "landscape-editor"
}
