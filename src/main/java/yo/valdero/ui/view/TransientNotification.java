/*
 * A FrameLayout with two style methods that set its background to one of two colour resources, one
 * for error hints and one for normal ones. The view keeps no state of its own, so the style
 * applied last wins.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import yo.app.R;

/** A hint shown over the editor; an error hint has its own background colour. */
public class TransientNotification extends FrameLayout {
    public TransientNotification(Context context) {
        super(context);
    }

    public TransientNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The colour is looked up through the view's context on each call.
     */
    public void applyErrorStyle() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.notification_error_background));
    }

    public void applyNormalStyle() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.notification_normal_background));
    }
}
