package viewmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import config.AppConfig
import i18n.Translator
import logging.Logger
import photo.PhotoData
import photo.storage.DocumentStorageSaver
import photo.storage.FileStorageSaver
import photostate.PhotoDataError
import rs.lib.mp.event.Signal
import toast.ToastLength
import java.util.concurrent.Executors

/**
 * Shared by the editor's fragments: saves the landscape off the main thread and tells the bound
 * fragment the outcome.
 */
class PhotoViewModel : ViewModel() {
    /** True when a save starts, false when it ends or is cancelled. */
    @JvmField
    val progressEvent = Signal<Boolean>()

    @JvmField
    var onError: ((PhotoDataError) -> Unit)? = null

    @JvmField
    var onLandscapeUpdated: ((Boolean) -> Unit)? = null

    @JvmField
    var onSaveLandscape: (() -> Unit)? = null

    /** Set by the activity once loaded. */
    @JvmField
    var photoData: PhotoData? = null

    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The running save whose result is still wanted; touched on the main thread only. */
    private var currentSave: Any? = null

    fun onLandscapeSaved() {
        val data = checkNotNull(photoData)
        val save = Any()
        currentSave = save
        progressEvent.dispatch(true)
        executor.execute {
            val saved = try {
                val saver = if (AppConfig.saveMode.isDirect()) FileStorageSaver(data, null) else DocumentStorageSaver(data, null)
                saver.save()
                saver.saved
            } catch (e: Throwable) {
                // Debug builds throw Error from the savers.
                Logger.error(LOG_TAG, "onLandscapeSaved: %s", e)
                false
            }
            mainHandler.post { onSaveFinished(save, saved) }
        }
    }

    private fun onSaveFinished(save: Any, saved: Boolean) {
        if (currentSave !== save) return
        currentSave = null
        progressEvent.dispatch(false)
        if (saved) {
            onLandscapeUpdated?.invoke(true)
        } else {
            onError?.invoke(PhotoDataError(Translator.get("Failed to save the landscape"), ToastLength.LONG))
        }
    }

    fun isCancellable(): Boolean = currentSave != null

    /** The running save's result is dropped. */
    fun cancel() {
        if (currentSave == null) return
        currentSave = null
        progressEvent.dispatch(false)
    }

    override fun onCleared() {
        executor.shutdown()
    }

    companion object {
        private const val LOG_TAG = "PhotoViewModel"
    }
}
