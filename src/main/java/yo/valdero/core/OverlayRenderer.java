package yo.valdero.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * Draws the outline of the pen brush where the finger is, in photo coordinates.
 */
public class OverlayRenderer
{
	private final DrawingView view;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean visible;
	private float x;
	private float y;
	/** Photo-to-screen scale, so the outline stays 1dp wide on screen */
	private float scale = 1;

	public OverlayRenderer(DrawingView view)
	{
		this.view = view;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFFFFFFF);
	}

	/**
	 * @param canvas A canvas already transformed to photo coordinates
	 */
	public void draw(Canvas canvas)
	{
		if (!visible || !view.isPenBrush())
		{
			return;
		}
		paint.setStrokeWidth(view.getResources().getDisplayMetrics().density / scale);
		canvas.drawCircle(x, y, view.getPenStrokeWidth() / 2, paint);
	}

	/**
	 * @param x Photo x of the touch
	 * @param y Photo y of the touch
	 */
	public void onTouch(MotionEvent event, float x, float y)
	{
		int action = event.getActionMasked();
		visible = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
		this.x = x;
		this.y = y;
	}

	public void setScale(float scale)
	{
		this.scale = scale;
	}

	/** A circle looks the same at any rotation, so nothing changes */
	public void setRotation(int rotation)
	{
	}

	public void onPhotoChanged()
	{
		visible = false;
	}

	public void reset()
	{
		visible = false;
	}

	public void release()
	{
		visible = false;
	}
}
