package capture

import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

/** What a camera or picker result gave. */
class CaptureResult {
    var isValid = false
    var isReady = false
    var uri: Uri? = null
    var landscapeInfo: LandscapeInfo? = null
}
