package rs.lib.mp.event

/**
 * Hands each dispatched value to its listeners; one added with addOnce is heard once, then dropped.
 */
class Signal<T> {
    private val listeners = ArrayList<EventListener<T>>()
    private val onceListeners = HashSet<EventListener<T>>()

    fun add(listener: EventListener<T>) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun addOnce(listener: EventListener<T>) {
        add(listener)
        onceListeners.add(listener)
    }

    fun remove(listener: EventListener<T>) {
        listeners.remove(listener)
        onceListeners.remove(listener)
    }

    fun dispatch(value: T) {
        for (listener in ArrayList(listeners)) {
            if (onceListeners.remove(listener)) listeners.remove(listener)
            listener.onEvent(value)
        }
    }
}
