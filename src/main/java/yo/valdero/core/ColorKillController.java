package yo.valdero.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/**
 * Pen strokes of the sky eraser, in photo coordinates. A red stroke (pen type 1) marks the part of
 * the color kill mask to remove; a blue stroke (pen type 2) marks an area removed as it is. The
 * strokes kept by {@link #takeStroke()} wait for a commit, which writes them with
 * {@link #applyColorKill(Canvas, Bitmap, Bitmap)}.
 */
public class ColorKillController
{
	private static final String TAG = "ColorKillController";

	private static final int RED = 0xFFFF0000;
	private static final int BLUE = 0xFF0000FF;

	/** A finished stroke and the paint it is drawn with */
	public static class StrokeRecord
	{
		public final Path path = new Path();
		/**
		 * Red strokes paint with SRC_ATOP, so drawn onto a mask they only colour its pixels.
		 */
		public final Paint paint;

		StrokeRecord(Paint paint)
		{
			this.paint = paint;
		}

		boolean isRed()
		{
			return paint.getColor() == RED;
		}
	}

	public interface ActionListener
	{
		/** A stroke starts; the mask canvas should be bound to the current mask */
		void onRefreshRequested();

		/** The stroke being drawn has ended */
		void onPathFinished();
	}

	private final DrawingView view;
	private final List<StrokeRecord> strokes = new ArrayList<StrokeRecord>();
	/** The stroke being drawn, or the one just finished */
	private StrokeRecord current;
	private boolean inProgress;
	private int penType = 1;
	private ActionListener actionListener;

	/** A stroke paint without its transfer mode, for drawing into an empty buffer */
	private final Paint plainPaint = new Paint();
	/**
	 * Keeps the destination only where the drawn mask has any pixel, at full opacity: the colour
	 * filter turns every non-transparent mask pixel opaque.
	 */
	private final Paint maskInPaint = new Paint();

	public ColorKillController(DrawingView view)
	{
		this.view = view;
		ColorMatrix opaqueAlpha = new ColorMatrix(new float[] {
			0, 0, 0, 0, 0,
			0, 0, 0, 0, 0,
			0, 0, 0, 0, 0,
			0, 0, 0, 255, 0 });
		maskInPaint.setColorFilter(new ColorMatrixColorFilter(opaqueAlpha));
		maskInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	/**
	 * Draws a stroke with the current pen.
	 * 
	 * @param x Photo x of the touch
	 * @param y Photo y of the touch
	 * @return Whether the event belonged to a stroke
	 */
	public boolean onTouch(MotionEvent event, float x, float y)
	{
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			current = new StrokeRecord(createPaint());
			current.path.moveTo(x, y);
			inProgress = true;
			actionListener.onRefreshRequested();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!inProgress)
			{
				return false;
			}
			current.path.lineTo(x, y);
			return true;
		case MotionEvent.ACTION_UP:
			if (!inProgress)
			{
				return false;
			}
			current.path.lineTo(x, y);
			inProgress = false;
			actionListener.onPathFinished();
			return true;
		default:
			return false;
		}
	}

	private Paint createPaint()
	{
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(view.getPenStrokeWidth());
		if (penType == 2)
		{
			paint.setColor(BLUE);
		}
		else
		{
			paint.setColor(RED);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		}
		return paint;
	}

	/** Whether a stroke is being drawn */
	public boolean isInProgress()
	{
		return inProgress;
	}

	/** Whether kept strokes wait for a commit */
	public boolean isActive()
	{
		return !strokes.isEmpty();
	}

	/**
	 * Keeps the stroke just finished for the commit.
	 * 
	 * @return The stroke
	 */
	public StrokeRecord takeStroke()
	{
		strokes.add(current);
		return current;
	}

	/** Drops the current stroke and the kept ones */
	public void clearPath()
	{
		current = null;
		strokes.clear();
	}

	/** Drops the stroke just finished, also when it was kept */
	public void rejectPath()
	{
		strokes.remove(current);
		current = null;
	}

	/** Drops the last kept stroke */
	public void cancelStroke()
	{
		if (!strokes.isEmpty())
		{
			strokes.remove(strokes.size() - 1);
		}
	}

	/** Draws the stroke just finished onto the mask canvas */
	public void drawMask(Canvas canvas)
	{
		canvas.drawPath(current.path, current.paint);
	}

	/** Draws the kept strokes again */
	public void redraw(Canvas canvas)
	{
		for (StrokeRecord stroke : strokes)
		{
			canvas.drawPath(stroke.path, stroke.paint);
		}
	}

	/** Draws the stroke being drawn */
	public void drawStrokes(Canvas canvas)
	{
		if (current != null)
		{
			canvas.drawPath(current.path, current.paint);
		}
	}

	/**
	 * Preview of a red stroke being drawn: the part of it over the mask, in red.
	 * 
	 * @param canvas A photo-sized canvas, cleared as the stroke began
	 * @param mask The color kill mask
	 */
	public void drawColorKill(Canvas canvas, Bitmap mask)
	{
		if (current == null || !current.isRed())
		{
			return;
		}
		// The stroke is opaque, so drawing it again over the last preview gives the same pixels.
		drawPlain(canvas, current);
		canvas.drawBitmap(mask, 0, 0, maskInPaint);
	}

	/**
	 * Writes what the kept strokes kill: the red strokes where they cover the mask, plus the blue
	 * strokes.
	 * 
	 * @param canvas The result mask canvas
	 * @param buffer A photo-sized scratch bitmap; its pixels are overwritten
	 * @param mask The color kill mask
	 */
	public void applyColorKill(Canvas canvas, Bitmap buffer, Bitmap mask)
	{
		Logger.debug(TAG, "applyColorKill: strokes=%d", strokes.size());
		buffer.eraseColor(0);
		Canvas bufferCanvas = new Canvas(buffer);
		for (StrokeRecord stroke : strokes)
		{
			if (stroke.isRed())
			{
				drawPlain(bufferCanvas, stroke);
			}
		}
		bufferCanvas.drawBitmap(mask, 0, 0, maskInPaint);
		canvas.drawBitmap(buffer, 0, 0, null);

		for (StrokeRecord stroke : strokes)
		{
			if (!stroke.isRed())
			{
				canvas.drawPath(stroke.path, stroke.paint);
			}
		}
	}

	private void drawPlain(Canvas canvas, StrokeRecord stroke)
	{
		plainPaint.set(stroke.paint);
		plainPaint.setXfermode(null);
		canvas.drawPath(stroke.path, plainPaint);
	}

	/**
	 * @return The total length of the kept red strokes, in photo pixels
	 */
	public int getRedPathLength()
	{
		PathMeasure measure = new PathMeasure();
		float length = 0;
		for (StrokeRecord stroke : strokes)
		{
			if (stroke.isRed())
			{
				measure.setPath(stroke.path, false);
				length += measure.getLength();
			}
		}
		return (int) length;
	}

	/**
	 * @param penType 1 - red, 2 - blue
	 */
	public void setPenType(int penType)
	{
		this.penType = penType;
	}

	public int getPenType()
	{
		return penType;
	}

	/** Drops every stroke */
	public void clearAll()
	{
		reset();
		clearPath();
	}

	/** Abandons a stroke in progress, e.g. when it turns into a pinch; kept strokes stay */
	public void reset()
	{
		current = null;
		inProgress = false;
	}

	public void setActionListener(ActionListener listener)
	{
		this.actionListener = listener;
	}
}
