package yo.valdero.core;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;

import rs.lib.mp.event.EventListener;

/**
 * Pinch zoom and two-finger pan. The gesture is measured on the first two pointers: the change of
 * their distance zooms about their midpoint, and the move of the midpoint pans.
 */
public class TouchTransformer
{
	/** Given the zoom delta of each step, in screen coordinates */
	public EventListener<Matrix> onMatrixChanged;
	/** Given the pan delta of each step, in screen coordinates */
	public EventListener<Matrix> onMatrixRelayChanged;

	/** Photo-to-screen scale of the fitted photo */
	private float baseScale = 1;
	/** The smallest photo-to-screen scale a pinch may reach */
	private float limitScale;
	/** Zoom of the gesture on top of the base scale */
	private float zoom = 1;

	/** Whether focus and span hold the previous step of the gesture */
	private boolean tracking;
	private float focusX;
	private float focusY;
	private float span;

	/**
	 * @param context The view's context. The gesture is computed from the pointers, so nothing is
	 *        read from it.
	 */
	public TouchTransformer(Context context)
	{
	}

	/**
	 * Feeds the event to the gesture.
	 * 
	 * @return Whether two or more pointers are down
	 */
	public boolean isMultiTouch(MotionEvent event)
	{
		if (event.getPointerCount() < 2)
		{
			tracking = false;
			return false;
		}

		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		float newFocusX = (x0 + x1) / 2;
		float newFocusY = (y0 + y1) / 2;
		float newSpan = (float) Math.hypot(x1 - x0, y1 - y0);

		int action = event.getActionMasked();
		if (tracking && action == MotionEvent.ACTION_MOVE)
		{
			step(newFocusX, newFocusY, newSpan);
		}

		// A pointer going up changes which pointers come first, so the gesture is measured afresh
		// from the next event.
		tracking = action != MotionEvent.ACTION_POINTER_UP;
		focusX = newFocusX;
		focusY = newFocusY;
		span = newSpan;
		return true;
	}

	private void step(float newFocusX, float newFocusY, float newSpan)
	{
		if (span > 0 && newSpan > 0)
		{
			float newZoom = Math.max(zoom * newSpan / span, limitScale / baseScale);
			float factor = newZoom / zoom;
			zoom = newZoom;
			if (factor != 1)
			{
				Matrix delta = new Matrix();
				delta.setScale(factor, factor, focusX, focusY);
				onMatrixChanged.onEvent(delta);
			}
		}

		if (newFocusX != focusX || newFocusY != focusY)
		{
			Matrix delta = new Matrix();
			delta.setTranslate(newFocusX - focusX, newFocusY - focusY);
			onMatrixRelayChanged.onEvent(delta);
		}
	}

	/** Back to no zoom, for a new photo */
	public void reset()
	{
		zoom = 1;
		tracking = false;
	}

	/**
	 * @param scale Photo-to-screen scale of the fitted photo
	 */
	public void setBaseScale(float scale)
	{
		baseScale = scale;
	}

	/**
	 * Sets the zoom limit: the photo-to-screen scale below which a pinch does not shrink the photo.
	 */
	public void setMaxScale(float scale)
	{
		limitScale = scale;
	}

	/**
	 * @return The current photo-to-screen scale
	 */
	public float getScale()
	{
		return baseScale * zoom;
	}
}
