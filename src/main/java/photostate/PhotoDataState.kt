/*
 * Whether loading runs; PhotoDataLoader posts true at start, false at end.
 */
package photostate

class PhotoDataState(@JvmField val loading: Boolean)
