package statusbar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class StatusBarHelper {
    private StatusBarHelper() {
    }

    /**
     * A dark status bar gets light icons; otherwise the bar is light with dark icons.
     */
    public static void apply(Activity activity, ViewGroup root, boolean dark, boolean unusedFlag) {
        int flags = root.getSystemUiVisibility();
        if (dark) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        root.setSystemUiVisibility(flags);
    }
}
