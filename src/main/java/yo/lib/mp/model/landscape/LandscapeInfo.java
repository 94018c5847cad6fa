package yo.lib.mp.model.landscape;

import android.net.Uri;

/**
 * A landscape: its id (the uri of its file or document, or "#temp" for a new one) and its manifest.
 */
public class LandscapeInfo {
    private final String id;
    private LandscapeManifest manifest = new LandscapeManifest();
    private final LandscapeViewInfo defaultView = new LandscapeViewInfo(this);

    public LandscapeInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }

    /** The file path when the id is a file: uri, else null. */
    public String getLocalPath() {
        return id.startsWith("file:") ? Uri.parse(id).getPath() : null;
    }

    public boolean isContentUri() {
        return id.startsWith("content:");
    }

    public LandscapeViewInfo getDefaultView() {
        return defaultView;
    }

    @Override
    public String toString() {
        return "LandscapeInfo(" + id + ")";
    }
}
