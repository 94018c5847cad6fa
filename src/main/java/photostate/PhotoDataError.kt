/*
 * An error message for the user, with how long its toast shows.
 */
package photostate

import toast.ToastLength

class PhotoDataError(@JvmField val text: String, @JvmField val length: ToastLength)
