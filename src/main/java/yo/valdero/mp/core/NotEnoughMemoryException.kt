/*
 * An unchecked exception that only carries the message it is given.
 */
package yo.valdero.mp.core

class NotEnoughMemoryException(message: String) : RuntimeException(message)
