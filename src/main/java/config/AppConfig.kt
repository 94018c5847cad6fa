package config

import android.os.Build

object AppConfig {
    /**
     * From Android 10 storage needs no runtime permission.
     */
    @JvmField
    var skipPermissionRequest: Boolean = Build.VERSION.SDK_INT >= 29

    /**
     * Plain files below Android 10, documents from it.
     */
    @JvmField
    var saveMode: SaveMode = if (Build.VERSION.SDK_INT >= 29) SaveMode.DOCUMENT else SaveMode.DIRECT
}

/**
 * DIRECT: landscapes are plain files (FileStorageSaver); DOCUMENT: documents in the granted tree
 * (DocumentStorageSaver).
 */
enum class SaveMode {
    DIRECT, DOCUMENT;

    fun isDirect(): Boolean = this == DIRECT
}
