package yo.lib.mp.model.landscape;

/** A view of a landscape; its manifest is the landscape manifest's default view. */
public class LandscapeViewInfo {
    private final LandscapeInfo info;

    LandscapeViewInfo(LandscapeInfo info) {
        this.info = info;
    }

    public LandscapeViewManifest getManifest() {
        return info.getManifest().getDefaultView();
    }
}
