/*
 * Holds one view's horizon level, outline blur flag and rotation, with package-private copy and
 * JSON conversion for LandscapeManifest to use.
 */
package yo.lib.mp.model.landscape;

import org.json.JSONException;
import org.json.JSONObject;

/** The settings of a landscape view. A horizon level of -1 means none. */
public class LandscapeViewManifest {
    private int horizonLevel = -1;
    private boolean outlineBlurRequired;
    private int rotation;

    public int getHorizonLevel() {
        return horizonLevel;
    }

    public void setHorizonLevel(int horizonLevel) {
        this.horizonLevel = horizonLevel;
    }

    public void setOutlineBlurRequired(boolean outlineBlurRequired) {
        this.outlineBlurRequired = outlineBlurRequired;
    }

    /** The photo's rotation in degrees. */
    public int getRotation() {
        return rotation;
    }

    LandscapeViewManifest copy() {
        // Every field is a primitive, so this copy shares no state with the source.
        LandscapeViewManifest result = new LandscapeViewManifest();
        result.horizonLevel = horizonLevel;
        result.outlineBlurRequired = outlineBlurRequired;
        result.rotation = rotation;
        return result;
    }

    JSONObject toJson() throws JSONException {
        // All three keys are always written, so a horizonLevel of -1 is stored as -1 rather than
        // left out.
        return new JSONObject()
                .put("horizonLevel", horizonLevel)
                .put("outlineBlurRequired", outlineBlurRequired)
                .put("rotation", rotation);
    }

    static LandscapeViewManifest fromJson(JSONObject json) {
        LandscapeViewManifest result = new LandscapeViewManifest();
        // A missing horizonLevel reads as -1, the same none a new instance starts with. A missing
        // blur flag reads as false and a missing rotation as 0, matching the field defaults.
        result.horizonLevel = json.optInt("horizonLevel", -1);
        result.outlineBlurRequired = json.optBoolean("outlineBlurRequired");
        result.rotation = json.optInt("rotation");
        return result;
    }
}
