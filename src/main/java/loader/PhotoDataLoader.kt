/*
 * startMigration first reports loading through the state live data. It then runs StorageMigration
 * on a worker thread. Back on the main thread it stores the entries, reports that loading ended
 * and dispatches onMigrationFinished. A migration that throws is logged and ends with an empty
 * map. Once dispose has run, the result is dropped.
 */
package loader

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import host.Host
import logging.Logger
import photostate.PhotoDataState
import rs.lib.mp.event.Signal
import storage.StorageMigration
import kotlin.concurrent.thread

/**
 * Runs the storage migration off the main thread, telling its state through the live data.
 */
class PhotoDataLoader {
    /** Dispatched on the main thread once the migration ends, with the migrated entries. */
    @JvmField
    val onMigrationFinished = Signal<Any>()

    private val handler = Handler(Looper.getMainLooper())
    private var stateLiveData: MutableLiveData<PhotoDataState>? = null
    private var migratedEntries: Map<String, StorageMigration.Entry> = emptyMap()
    private var disposed = false

    fun setStateLiveData(liveData: MutableLiveData<PhotoDataState>) {
        stateLiveData = liveData
    }

    fun getMigratedEntries(): Map<String, StorageMigration.Entry> = migratedEntries

    fun startMigration() {
        val context = Host.getInstance().getContext()
        // This is posted rather than set directly, so the live data is written on the main thread
        // wherever startMigration is called.
        handler.post { stateLiveData?.value = PhotoDataState(true) }
        thread(name = "StorageMigration") {
            // Any exception becomes an empty map, so the loading state still ends and listeners
            // still hear the finish.
            val entries = try {
                StorageMigration.migrate(context)
            } catch (e: Exception) {
                Logger.error(TAG, "startMigration: %s", e)
                emptyMap()
            }
            handler.post {
                // After dispose the migration has still run, but its entries reach neither the
                // fields nor any listener.
                if (disposed) return@post
                migratedEntries = entries
                stateLiveData?.value = PhotoDataState(false)
                onMigrationFinished.dispatch(entries)
            }
        }
    }

    fun dispose() {
        disposed = true
        stateLiveData = null
    }

    private companion object {
        const val TAG = "PhotoDataLoader"
    }
}
