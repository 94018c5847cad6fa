/*
 * A single-method listener that Signal calls with each dispatched value.
 */
package rs.lib.mp.event

fun interface EventListener<T> {
    fun onEvent(value: T)
}
