package core

object MemoryInfo {
    /** The heap still free, in MB: the most the heap may grow to, less what is in use. */
    @JvmStatic
    fun getAvailableMemoryMb(): Double {
        val runtime = Runtime.getRuntime()
        val used = runtime.totalMemory() - runtime.freeMemory()
        return (runtime.maxMemory() - used) / (1024.0 * 1024.0)
    }
}
