/*
 * Holds a landscape's name, type and default view settings, and turns them to and from JSON.
 * serializeToString nests the view through LandscapeViewManifest.toJson, and parse reads it back.
 * When the defaultView key is absent, parse keeps the blank view a new instance starts with. copy
 * also copies the view, so editing a copy leaves the source alone.
 */
package yo.lib.mp.model.landscape;

import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

/** A landscape's manifest, kept as JSON in the landscape.ywlj entry of its archive. */
public class LandscapeManifest {
    private String name;
    private String type;
    private LandscapeViewManifest defaultView = new LandscapeViewManifest();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LandscapeViewManifest getDefaultView() {
        return defaultView;
    }

    /** A deep copy. */
    public LandscapeManifest copy() {
        LandscapeManifest result = new LandscapeManifest();
        result.name = name;
        result.type = type;
        // Without this copy, both manifests would share one view, and a change to the copy's
        // horizon or rotation would show up in the original.
        result.defaultView = defaultView.copy();
        return result;
    }

    public String serializeToString() {
        try {
            return new JSONObject()
                    .put("name", name)
                    .put("type", type)
                    .put("defaultView", defaultView.toJson())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads back what serializeToString wrote. */
    public static LandscapeManifest parse(String json) throws IOException {
        try {
            JSONObject o = new JSONObject(json);
            LandscapeManifest result = new LandscapeManifest();
            // org.json's put drops a key whose value is null, and optString with a null fallback
            // reads a missing key as null, so a null name or type survives a round trip.
            result.name = o.optString("name", null);
            result.type = o.optString("type", null);
            JSONObject view = o.optJSONObject("defaultView");
            if (view != null) {
                result.defaultView = LandscapeViewManifest.fromJson(view);
            }
            return result;
        } catch (JSONException e) {
            // Malformed JSON is reported as IOException, which ValdeRoActivity.onCreate already
            // handles by finishing the screen.
            throw new IOException("Bad landscape manifest", e);
        }
    }
}
