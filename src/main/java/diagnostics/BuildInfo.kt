package diagnostics

object BuildInfo {
    /**
     * False in the app: failed checks are then reported instead of thrown.
     */
    @JvmField
    var debug = false
}
