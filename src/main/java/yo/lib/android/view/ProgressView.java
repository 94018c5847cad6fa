package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The screen's progress overlay; its layout gives the bar and the text. */
public class ProgressView extends FrameLayout {
    public ProgressView(Context context) {
        super(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
