/*
 * Gives the current PhotoData, or requests one and delivers it to a callback.
 */
package holder;

import photo.PhotoData;
import rs.lib.mp.event.EventListener;

public interface PhotoDataHolder {
    PhotoData getPhotoData();

    void requestPhotoData(int forcedOrientation, boolean useCache, EventListener<PhotoData> callback);
}
