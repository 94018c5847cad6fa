package yo.valdero.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import bitmaps.BitmapUtils;
import checks.Preconditions;
import logging.Logger;
import diagnostics.ErrorReporter;
import scaling.ScaleUtils;
import yo.app.R;

/**
 * Full screen Custom Drawing View.
 * 
 * <p>
 * One can use the following algorithm to initialize it:
 * 
 * <pre>
 * mDrawingView.setContext(Context)
 * mDrawingView.setPhoto(Bitmap, Bitmap);
 * setTouchEnabled(true);
 * </pre>
 */
public class DrawingView extends View
{
	private static final String TAG = "DrawingView";

	// Undo task flag
	private boolean undoInProgress;

	// Undo callback
	private ColorKillUiCallback colorKillUiCallback;

	@Keep
	public static enum State {
		/** User can do simple painting untill selects certain action */
		SIMPLE_EDIT,
		/** Use selects centered pixel to detect sky color mask */
		SELECT_SKY_PIXEL,
		/**
		 * User selects a blue area for certain latter color substitution. Red
		 * areas (sky mask) are available too.
		 */
		PAINT_OVER_AREA,
		/** Color Eraser */
		COLOR_ERASER
	};

	/** The type of Brush pen */
	@Keep
	public static enum BrushType {
		/** Sky color pixel selection */
		YELLOW_PEN,
		/** Sky color mask repairing */
		RED_PEN,
		/** Blue area color substitution */
		BLUE_PEN,
		/** Smart Eraser */
		SMART_ERASER
	};

	/*
	 * Overlay rendering
	 */

	private OverlayRenderer overlayRenderer;

	/*
	 * Touch / pinch zoom
	 */
	private TouchTransformer touchTransformer;

	private Context context;
	private Insets margins = new Insets(0, 0, 0, 0);
	/** Photo bitmap */
	private Bitmap photo;
	/**
	 * Internal buffer used during prerendering to chache a photo and a user's
	 * editing results.
	 */
	private Bitmap drawCache;
	/** Matrix to transform coordinates for <strong>drawing</strong> */
	private Matrix matrix = new Matrix();
	/** Inverted matrix for <strong>touch</strong> coordinates transformations */
	private Matrix invertedMatrix = new Matrix();
	/** Paint of a transparent overlay that indicates selection */
	private Paint bluePaint;
	/** Paint of marking red pen */
	private Paint redPaint;

	/** Photo edging padding. 'x' shift component. */
	private int paddingX;
	/** Photo edging padding. 'y' shift component. */
	private int paddingY;
	private Paint photoPaint;

	private final ColorKillController colorKillController = new ColorKillController(this);

	private MaskManager maskManager;

	private final int backgroundColor;

	private Paint editorPaint;

	private Paint drawCachePaint;

	private Bitmap editorCache;
	private Canvas editorCanvas;

	/** Bitmap for Colorkill result mask */
	private Bitmap resultMask = null;
	/** Canvas for Colorkill result mask */
	private Canvas resultCanvas = null;
	/** Canvas for Colorkill mask */
	private Canvas maskCanvas = new Canvas();
	/** Paint for saving in result mask */
	private Paint bufferPaint = new Paint();

	private Paint maskPaint;

	private Canvas drawCacheCanvas;

	private boolean photoLoaded = false;

	/**
	 * Internal buffer for color kill mechanism. It is distinct from any other
	 * buffer and is obligatory during color kill preview rendering
	 */
	private Bitmap colorKillBitmap;
	/**
	 * A canvas linked to a {@link #colorKillBitmap}
	 */
	private Canvas colorKillCanvas;
	private BrushType brushType;
	/** The width of the photo */
	private int photoWidth;
	/** The height of the photo */
	private int photoHeight;
	/** Rotation of photo to compensate screen orientation */
	private int rotation;
	/**
	 * A rough rectangle to detect a photo area. It does NOT consider rotation.
	 */
	private RectF photoRect;
	/**
	 * Callback to enable events from a hosting application. NOT intended for
	 * reflecting current state but for delivering special events instead.
	 */
	private OnEditEventListener editEventListener;

	/** Current editing state */
	private State state = State.SIMPLE_EDIT;

	/** Color Kill mode */
	private int colorKillerMode = 2;

	private boolean touchEnabled = true;

	private boolean firstTouch = true;

	private int colorKillCounter = 0;

	/* Undo/Redo section */

	private static class UndoRecord
	{
		UndoRecordType type;
		/**
		 * Encoded result mask from before this record, or null when none was saved.
		 */
		byte[] savedBuffer;
		int colorKillId;
		/**
		 * Label of the marker path: "blue" or "red"
		 */
		public String tag = "";
		/**
		 * Set only for blue strokes made without a color kill mask. drawMarkerPaths uses it to
		 * replay them.
		 */
		public ColorKillController.StrokeRecord path;

		@Override
		public String toString()
		{
			return super.toString()
					+ String.format(Locale.US, ": type=%s, id=%d, tag=%s", type, colorKillId, tag);
		};
	}

	private List<UndoRecord> undoStack = new LinkedList<UndoRecord>();
	private byte[] savedRedBuffer;

	private byte[] originalMaskBytes;

	/**
	 * Creates the view with no default style.
	 * 
	 * @param context The context
	 * @param attrs View attribute set
	 */
	public DrawingView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Utility class to inset rectangle edges.
	 */
	private class Insets
	{
		int left, right, top, bottom;

		public Insets(int left, int top, int right, int bottom)
		{
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
	}

	/** Clears photo from memory */
	public void recycle()
	{
		Logger.debug(TAG, "recycle");
		// Touch is disabled and photoLoaded is cleared so onDraw and handleTouch ignore the view
		// once the buffers are recycled. The photo bitmap is not recycled here.
		touchEnabled = false;

		if (maskManager != null)
		{
			maskManager.release();
			maskManager = null;
		}

		BitmapUtils.recycleBitmap(editorCache);
		editorCache = null;

		if (editorCanvas != null)
		{
			editorCanvas.setBitmap(null);
			editorCanvas = null;
		}

		BitmapUtils.recycleBitmap(resultMask);
		resultMask = null;

		if (resultCanvas != null)
		{
			resultCanvas.setBitmap(null);
			resultCanvas = null;
		}

		if (overlayRenderer != null)
		{
			overlayRenderer.release();
			overlayRenderer = null;
		}

		if (drawCache != null)
		{
			// The canvas is detached before its bitmap is recycled.
			drawCacheCanvas.setBitmap(null);
			BitmapUtils.recycleBitmap(drawCache);

			drawCache = null;
		}

		if (colorKillBitmap != null)
		{
			BitmapUtils.recycleBitmap(colorKillBitmap);
			colorKillCanvas.setBitmap(null);
			colorKillBitmap = null;
		}
		photoLoaded = false;
	}

	/** Resets all user actions to the original mask state */
	public void resetChanges()
	{
		Logger.debug(TAG, "resetChanges");
		// maskManager is null after recycle(), so this is only valid while a photo is set.
		maskManager.discardChanges();
		colorKillController.clearAll();
		undoStack.clear();
		savedRedBuffer = originalMaskBytes;

		if (originalMaskBytes != null)
		{
			BitmapUtils.recycleBitmap(resultMask);
			// The mask decoded from setPhoto's bytes replaces the current one, and the result
			// canvas is rebound to it.
			resultMask = BitmapUtils.decodeBitmap(originalMaskBytes);
			resultCanvas.setBitmap(resultMask);
		}
		else
		{
			BitmapUtils.recycleBitmap(resultMask);
			resultMask = BitmapUtils.createBlankBitmap(photoWidth, photoHeight);
			resultCanvas.setBitmap(resultMask);
		}
	}

	/** Start to replaces red areas with blue */
	public void startBluePen()
	{
		setState(State.PAINT_OVER_AREA);
		setBrushType(BrushType.BLUE_PEN);
		buildDrawCache();
	}

	/** Switches to the red pen */
	public void startRedPen()
	{
		// The red pen changes the state only when leaving sky pixel selection; any other state is
		// kept.
		if (state == State.SELECT_SKY_PIXEL)
		{
			setState(State.PAINT_OVER_AREA);
		}
		setBrushType(BrushType.RED_PEN);
		buildDrawCache();
	}

	/** Start a color kill for a certain pixel */
	public void startColorKillPixel()
	{
		Logger.debug(TAG, "startColorKillPixel");
		// Every record made during this color kill session gets this id, so commitColorKill can
		// pop them together.
		colorKillCounter++;
		setBrushType(BrushType.YELLOW_PEN);
		buildDrawCache();
	}

	/** Whether a color kill mask exists */
	public boolean hasColorKillMask()
	{
		return maskManager.getMask() != null;
	}

	/**
	 * Sets inner margins for logical photo rectangle. The photo will be
	 * inscribed inside the rect to enable custom GUI (buttons etc)
	 * 
	 * @param left A margin for left
	 * @param top A margin for top
	 * @param right A margin for right
	 * @param bottom A margin for bottom
	 */
	public void setMargins(int left, int top, int right, int bottom)
	{
		margins = new Insets(left, top, right, bottom);
	}

	/**
	 * @param photo Current photo
	 * @param mask The initial mask. NOTE: Can be NULL
	 */
	public void setPhoto(Bitmap photo, Bitmap mask)
	{
		Logger.debug(TAG, "setPhoto: %s", photo);
		matrix = new Matrix();
		invertedMatrix = new Matrix();

		touchTransformer.reset();

		photoHeight = photo.getHeight();
		photoWidth = photo.getWidth();

		resultMask = BitmapUtils.createBlankBitmap(photoWidth, photoHeight);
		resultCanvas = new Canvas(resultMask);

		if (mask != null)
		{
			Matrix maskScale = new Matrix();

			// The mask is scaled uniformly by the width ratio alone. Example: photo width 2000 and
			// mask width 500 give a scale of 4 on both axes.
			if (photoWidth != mask.getWidth())
			{
				float dscale = (float) photoWidth / mask.getWidth();
				maskScale.setScale(dscale, dscale);
				Logger.debug(TAG, "setPhoto: scaling mask by %f", dscale);
			}

			resultCanvas.drawBitmap(mask, maskScale, null);

			// The passed mask is recycled here, so the caller must not use it after this call.
			mask.recycle();

			originalMaskBytes = BitmapUtils.encodeBitmap(resultMask);
			// The original mask's encoded bytes become the first buffer an undo can restore.
			savedRedBuffer = originalMaskBytes;
		}

		drawCache = BitmapUtils.copyBitmap(photo);
		drawCacheCanvas = new Canvas(drawCache);

		ScaleUtils.initMatrix(matrix, rotation, photoWidth, photoHeight);

		int viewHeight = getHeight();
		int viewWidth = getWidth();
		int width = photo.getWidth();
		int height = photo.getHeight();
		photoRect = new RectF(0, 0, width, height);
		// A rotation of 90 or 270 degrees swaps width and height before fitting into the view.
		if (rotation / 90 % 2 != 0)
		{
			int temp = height;
			height = width;
			width = temp;
		}
		float scale = ScaleUtils.calcScale(
			viewWidth - (margins.left + margins.right),
			viewHeight - (margins.top + margins.bottom),
			width,
			height);
		touchTransformer.setBaseScale(scale);

		matrix.postScale(scale, scale);
		int scaledWidth = (int) (width * scale);
		int scaledHeight = (int) (height * scale);
		// This centres the scaled photo. Example: view width 1080 and scaled width 1000 give an x
		// offset of 40.
		matrix.postTranslate((viewWidth - scaledWidth) / 2, (viewHeight - scaledHeight) / 2);
		matrix.invert(invertedMatrix);

		this.photo = photo;
		paddingX = 0;
		paddingY = 0;

		// The zoom limit is the scale that fits the photo into half the view in each direction.
		touchTransformer.setMaxScale(ScaleUtils.calcScale(viewWidth / 2, viewHeight / 2, width, height));

		maskManager.onPhotoSet();
		overlayRenderer.onPhotoChanged();

		Logger.debug(
			TAG,
			"setPhoto: w=%d, h=%d, rot=%d",
			width,
			height,
			rotation);

		photoLoaded = true;

		// Init internal buffers
		colorKillBitmap = BitmapUtils.createBlankBitmap(photoWidth, photoHeight);
		colorKillCanvas = new Canvas(colorKillBitmap);

		buildDrawCache();

		requestLayout();
		invalidate();
	}


	/**
	 * Undoes last editing actions.
	 */
	public void undo()
	{
		Logger.debug(TAG, "undo: stack %d", undoStack.size());
		if (undoStack.isEmpty())
		{
			if (colorKillUiCallback != null)
			{
				colorKillUiCallback.onUndoUnavailable();
			}
			return;
		}

		Preconditions.checkFalse(undoInProgress, "Undo is already in progress");
		if (undoInProgress)
		{
			ErrorReporter.reportException(new IllegalStateException("Undo is already in progress"));
			Logger.debug(TAG, "Undo is already in progress. Skipping ...");
			return;
		}
		undoInProgress = true;

		if (colorKillUiCallback != null)
		{
			colorKillUiCallback.onUndoStarted();
		}

		// The undo runs as a posted task on the mask manager's view. undoInProgress is cleared
		// only in onUndoFinished, which is posted back to this view. A request made in between is
		// reported and ignored.
		maskManager.getView().post(() -> runUndoTask());
	}

	/** Undo task */
	private void runUndoTask()
	{
		undoLast();
	}

	/**
	 * Rebinds the mask canvas to the current mask
	 */
	private void refreshMaskCanvas()
	{
		bindMaskCanvas();
	}

	private void bindMaskCanvas()
	{
		if (maskManager.getMask() != null)
		{
			maskCanvas.setBitmap(maskManager.getMask());
		}
	}

	/**
	 * Handles paint finish for each pen type and selected state
	 */
	private void onPathFinished()
	{
		Logger.debug(TAG, "onPathDrawingFinished");
		if (brushType == BrushType.RED_PEN && !maskManager.hasMask())
		{
			colorKillController.clearPath();
			if (colorKillUiCallback != null)
			{
				colorKillUiCallback.onPathRejected();
			}
		}
		else if (brushType == BrushType.BLUE_PEN && !maskManager.hasMask())
		{
			// Blue path has no mask
			ColorKillController.StrokeRecord strokePath = colorKillController.takeStroke();
			colorKillController.clearPath();

			UndoRecord r = new UndoRecord();
			r.type = UndoRecordType.MARKER_PATH;
			r.path = strokePath;
			r.tag = "blue";
			pushUndoRecord(r);
			// With no mask, the blue stroke goes straight into the result mask. Its stroke is kept
			// in the record so drawMarkerPaths can replay it after a buffer restore.
			resultCanvas.drawPath(strokePath.path, strokePath.paint);
		}
		else if (maskManager.hasMask())
		{
			ColorKillController.StrokeRecord stroke = colorKillController.takeStroke();

			// Blue strokes are accepted without checking the mask intersection
			boolean intersects = brushType == BrushType.BLUE_PEN
				|| pathIntersectsMask(stroke.path, stroke.paint, paddingX, paddingY);
			if (intersects)
			{
				UndoRecord r = new UndoRecord();
				r.type = UndoRecordType.MARKER_PATH;
				r.colorKillId = colorKillCounter;
				r.tag = brushType == BrushType.BLUE_PEN ? "blue" : "red";
				pushUndoRecord(r);
				// The committed stroke is drawn into the color kill mask. The mask is then merged
				// under existing editor pixels with DST_OVER.
				colorKillController.drawMask(maskCanvas);

				editorCanvas.drawBitmap(maskManager.getMask(), 0, 0, maskPaint);

				if (colorKillUiCallback != null)
				{
					colorKillUiCallback.onPathCommitted();
				}
			}
			else
			{
				if (brushType == BrushType.RED_PEN)
				{
					Logger.debug(
						TAG,
						"onPathDrawingFinished: skipping because path does NOT intersects with mask");

					colorKillController.rejectPath();
					if (colorKillUiCallback != null)
					{
						colorKillUiCallback.onPathRejected();
					}
				}
			}
		}
	}

	/**
	 * Removes the trailing undo records that belong to the current color kill
	 */
	private void popColorKillRecords()
	{
		Logger.debug(TAG, "popColorKillUndoRecords: stack size %d", undoStack.size());
		if (undoStack.isEmpty())
		{
			return;
		}

		// The scan stops at the first record with a different id, so older sessions below it are
		// never touched. Blue records pushed without a mask keep id 0, so once colorKillCounter is
		// 1 or more they are never popped.
		UndoRecord last = undoStack.get(undoStack.size() - 1);
		int counter = 0;
		while (last != null)
		{
			if (last.colorKillId == colorKillCounter)
			{
				counter++;

				undoStack.remove(undoStack.size() - 1);
				if (undoStack.isEmpty())
				{
					last = null;
				}
				else
				{
					last = undoStack.get(undoStack.size() - 1);
				}
			}
			else
			{
				last = null;
			}
		}

		Logger.debug(TAG, "popColorKillUndoRecords: popped %d records", counter);
	}

	/**
	 * Adds a new record to undo stack
	 * 
	 * @param record The record to push
	 */
	private void pushUndoRecord(UndoRecord record)
	{
		Logger.debug(TAG, "pushUndoRecord: %s", record);
		undoStack.add(record);
	}

	/**
	 * Flushes the mask and redraws the remaining strokes onto it
	 */
	private void rollbackMask()
	{
		if (!maskManager.hasMask())
		{
			return;
		}
		// The mask canvas is rebound after the flush, so the remaining strokes are redrawn onto
		// the bitmap getMask returns now.
		maskManager.flushMask();

		bindMaskCanvas();

		colorKillController.redraw(maskCanvas);
	}

	private void restoreRedBuffer()
	{
		Logger.debug(TAG, "restoreRedBuffer");
		long startTime = System.currentTimeMillis();
		resultMask.eraseColor(0x0);

		// With no saved buffer, the result mask stays fully transparent after the erase above. The
		// lock is never taken on this path.
		if (savedRedBuffer == null)
		{
			return;
		}

		// PERFORM BITMAP DECODE IN SYNCHRONIZED BLOCK
		bufferLock.block();
		bufferLock.close();
		BitmapUtils.recycleBitmap(resultMask);
		resultMask = BitmapUtils.decodeBitmap(savedRedBuffer);
		resultCanvas.setBitmap(resultMask);
		bufferLock.open();

		long finishTime = System.currentTimeMillis();
		Logger.debug(TAG, "restoreRedBuffer: finished in %d ms", (finishTime - startTime));
	}

	/**
	 * Saves current red buffer to the last Undo Record in the stack unless it
	 * is a mask record or already holds a buffer
	 */
	private void saveCurrentRedBuffer()
	{
		Logger.debug(TAG, "saveCurrentRedBuffer");
		if (undoStack.isEmpty())
		{
			return;
		}

		UndoRecord last = undoStack.get(undoStack.size() - 1);
		if (last.savedBuffer != null)
		{
			// Already saved
			return;
		}
		// Mask records are skipped. The last record takes the buffer saved before it, and
		// savedRedBuffer moves on to the current resultMask. Undoing that record can then restore
		// the state from before it.
		if (last.type != UndoRecordType.YELLOW_MASK && last.type != UndoRecordType.RED_MASK)
		{
			last.savedBuffer = savedRedBuffer;
			savedRedBuffer = BitmapUtils.encodeBitmap(resultMask);
			Logger.debug(TAG, "saveCurrentRedBuffer: finished");
		}
	}

	/**
	 * Default constructor
	 * 
	 * @param context The context
	 * @param attrs Initial attributes
	 * @param defStyle Default style
	 */
	public DrawingView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		backgroundColor =
			context.getResources().getBoolean(R.bool.isNightMode) ? 0x202124 : 0xffffff;
		initPaints();

		colorKillController.setActionListener(new ColorKillController.ActionListener()
		{
			@Override
			public void onRefreshRequested()
			{
				refreshMaskCanvas();
			}

			@Override
			public void onPathFinished()
			{
				DrawingView.this.onPathFinished();
			}
		});

		maskManager = new MaskManager(this);
		maskManager.setListener(new MaskManager.MaskListener()
		{
			@Override
			public void onMaskBuilt()
			{
				// The mask record carries the session id so commitColorKill removes it together
				// with the session's strokes.
				UndoRecord r = new UndoRecord();
				r.type = UndoRecordType.YELLOW_MASK;
				r.colorKillId = colorKillCounter;
				pushUndoRecord(r);

				buildDrawCache();
				DrawingView.this.invalidate();

				if (colorKillUiCallback != null)
				{
					colorKillUiCallback.onColorKillApplied();
				}

				if (colorKillUiCallback != null)
				{
					colorKillUiCallback.onMaskUpdated();
				}
			}

			@Override
			public void onMaskReset()
			{
				if (colorKillUiCallback != null)
				{
					colorKillUiCallback.onColorKillReset();
				}
			}

			@Override
			public void onMaskAboutToClear()
			{
				// The current result mask is encoded into the last record before the mask is
				// cleared.
				saveCurrentRedBuffer();
			}
		});

		overlayRenderer = new OverlayRenderer(this);
		touchTransformer = new TouchTransformer(context);
		touchTransformer.onMatrixChanged = delta -> postViewMatrix(delta);
		touchTransformer.onMatrixRelayChanged = delta -> postViewMatrixRelay(delta);
	}

	/*
	 * ---------- Public API ----------
	 */

	public Matrix getInvertedDrawMatrix()
	{
		return invertedMatrix;
	}

	public Bitmap getDrawCache()
	{
		return this.drawCache;
	}

	/**
	 * @return The photo currently hold by the drawing view. NOTE: The object
	 *         can be NULL
	 */
	public Bitmap getPhoto()
	{
		return photo;
	}

	public Bitmap getResultMask()
	{
		return resultMask;
	}

	/**
	 * @return The rotated preview of a photo. NOTE: The photo is NOT based on
	 *         the original one but on the preview
	 */
	public Bitmap getRotatedPhoto()
	{
		return rotateBitmap(photo);
	}

	public int getColorKillerMode()
	{
		return colorKillerMode;
	}

	/**
	 * Color used to display mask pixels
	 */
	public int getMaskColor()
	{
		// This is ARGB with alpha 0xB4, which is 180, the same alpha as the editor paints.
		return 0xB4_FF_FF_00;
	}

	public float getPhotoScale()
	{
		RectF postPhotoRect = new RectF(photoRect);
		matrix.mapRect(postPhotoRect);
		if (rotation / 90 % 2 != 0)
		{
			return photoWidth / postPhotoRect.height();
		}

		float sx = photoWidth / postPhotoRect.width();
		float sy = photoHeight / postPhotoRect.height();
		return Math.max(sx, sy);
	}

	public State getState()
	{
		return state;
	}

	public float getPenStrokeWidth()
	{
		return dpToPx(50f);
	}

	public boolean hasUndoRecords()
	{
		return !undoStack.isEmpty();
	}

	public boolean hasPhoto()
	{
		return photoLoaded;
	}

	public boolean isColorKillActive()
	{
		return colorKillController.isActive();
	}

	public boolean isPenBrush()
	{
		return brushType == BrushType.BLUE_PEN || brushType == BrushType.RED_PEN;
	}

	/**
	 * Returns a total length of all red strokes made with color kill!
	 */
	public int getColorKillRedPathLength()
	{
		return maskManager.hasMask() ? colorKillController.getRedPathLength() : 0;
	}

	public int getPaddingX()
	{
		return paddingX;
	}

	public int getPaddingY()
	{
		return paddingY;
	}

	public void setColorKillerUiCallback(ColorKillUiCallback listener)
	{
		this.colorKillUiCallback = listener;
	}

	public void setColorKillerMode(int mode)
	{
		this.colorKillerMode = mode;
	}

	/**
	 * Sets the context used for resource lookups
	 * 
	 * @param context The context
	 */
	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setOnEditEventListener(OnEditEventListener listener)
	{
		this.editEventListener = listener;
	}

	/**
	 * Sets a photo rotation
	 * 
	 * @param screenRotation A photo rotation
	 */
	public void setPhotoRotation(int screenRotation)
	{
		this.rotation = screenRotation;
		overlayRenderer.setRotation(this.rotation);
	}

	/**
	 * Replaces the result mask bitmap
	 * 
	 * @param mask A mask bitmap
	 */
	public void setResultMask(Bitmap mask)
	{
		this.resultMask = mask;
		resultCanvas.setBitmap(mask);
		// A null mask marks the photo as not loaded, so drawing and touch are skipped.
		if (mask == null)
		{
			this.photoLoaded = false;
		}
	}

	/**
	 * Sets a state to <code>SIMPLE_EDIT</code> and switches pen brush to
	 * {@link BrushType#RED_PEN}. Does NOT modify color kill mode
	 */
	public void resetToSimpleEdit()
	{
		setState(State.SIMPLE_EDIT);
		setBrushType(BrushType.RED_PEN);
	}

	/**
	 * Sets touch enable / disable state.
	 * 
	 * @param enabled Touch state
	 */
	public void setTouchEnabled(boolean enabled)
	{
		Logger.debug(TAG, "setTouchEnabled: %b", enabled);
		this.touchEnabled = enabled;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		Logger.debug(TAG, "onSizeChanged: w=%d, h=%d", w, h);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (!photoLoaded)
		{
			// Avoid drawing of recycled bitmaps
			return;
		}

		canvas.drawColor(backgroundColor);
		canvas.save();
		// The draw cache and overlay are both drawn in photo space through the same matrix.
		canvas.concat(matrix);
		canvas.drawBitmap(drawCache, paddingX, paddingY, drawCachePaint);
		overlayRenderer.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return handleTouch(event);
	}

	/**
	 * Sets the brush type and updates the state and pen type accordingly.
	 * 
	 * @param brushType The brush type to set
	 */
	public void setBrushType(BrushType brushType)
	{
		Logger.debug(TAG, "setBrushType: type=%s", brushType);

		invalidate();

		// Picking a red or blue pen leaves color eraser mode and returns to simple editing.
		if (state == State.COLOR_ERASER)
		{
			switch (brushType)
			{
			case RED_PEN:
			case BLUE_PEN:
				setState(State.SIMPLE_EDIT);
				break;
			default:
				break;
			}
		}

		// Pen types: 1 - red, 2 - blue
		switch (brushType)
		{
		case SMART_ERASER:
			throw new Error("NOT implemented");
		case RED_PEN:
			// Pen types are 1 for red and 2 for blue. Other code compares getPenType() against
			// these same numbers.
			colorKillController.setPenType(1);
			break;
		case BLUE_PEN:
			colorKillController.setPenType(2);
			break;
		case YELLOW_PEN:
			// The yellow pen only switches to sky pixel selection and keeps the previous pen type.
			setState(State.SELECT_SKY_PIXEL);
			break;
		}
		this.brushType = brushType;
		invalidate();
	}

	/**
	 * Changes actual state to the specified one
	 * 
	 * @param newState The state to set
	 */
	private void setState(State newState)
	{
		Logger.debug(TAG, "setState: state=%s, prev=%s", newState, this.state);
		this.state = newState;
	}

	/**
	 * Rotates bitmap to the value specified by {@link #setPhotoRotation(int)} method
	 * 
	 * @param src The bitmap to rotate
	 * @return A rotated bitmap. <strong>NOTE</strong> It has no relation to a
	 *         source bitmap and should be manually recycled by the client code
	 */
	private Bitmap rotateBitmap(Bitmap src)
	{
		int width = src.getWidth();
		int height = src.getHeight();
		if (rotation / 90 % 2 != 0)
		{
			int temp = height;
			height = width;
			width = temp;
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.eraseColor(0x00000000);

		Matrix rotationMatrix = new Matrix();
		rotationMatrix.setRotate(rotation);

		// The rotation turns the image around the origin. Each translate shifts it back into the
		// positive quadrant of the result bitmap.
		if (rotation == 90)
		{
			rotationMatrix.postTranslate(src.getHeight(), 0);
		}
		else if (rotation == 270)
		{
			rotationMatrix.postTranslate(0, src.getWidth());
		}
		else if (rotation == 180)
		{
			rotationMatrix.postTranslate(src.getWidth(), src.getHeight());
		}

		Canvas canvas = new Canvas(result);

		canvas.concat(rotationMatrix);

		Paint paint = new Paint();
		// With SRC_OUT the photo shows only where the result mask and color kill left the bitmap
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

		canvas.drawBitmap(this.resultMask, 0, 0, null);
		if (maskManager.getMask() != null)
		{
			// editorCache is used as scratch space here, so its previous contents are lost.
			editorCache.eraseColor(0);
			colorKillController.applyColorKill(canvas, editorCache, maskManager.getMask());
		}
		canvas.drawBitmap(src, 0, 0, paint);

		return result;
	}

	/**
	 * Converts density independed pizels to screen absolute pixels and
	 * compensates zoom
	 */
	private float dpToPx(float dp)
	{
		float density = context.getResources().getDisplayMetrics().density;
		// The result is divided by the current zoom so the pen keeps the same on-screen width.
		// Example: 50 dp at density 3 is 150 px, which becomes 75 photo pixels at zoom 2. It never
		// goes below 1.
		float px = dp * density;
		return Math.max(1, px / touchTransformer.getScale());
	}

	/**
	 * Receives all the touch input - single and multi touch
	 * 
	 * @param event A motion event
	 * @return <code>true</code> if this object declares that the check has
	 *         processed. I.e. no more actions should be made
	 */
	private boolean handleTouch(MotionEvent event)
	{
		if (!photoLoaded)
		{
			return false;
		}

		if (!touchEnabled)
		{
			return false;
		}


		// ----------------- Multitouch input
		if (touchTransformer.isMultiTouch(event))
		{
			// Only the first multi-touch event of a gesture resets the controllers. Any
			// single-touch event re-arms the flag for the next pinch.
			if (firstTouch)
			{
				beginTouchSession();
				firstTouch = false;
			}
			invalidate();
			return true;
		}

		firstTouch = true;

		// ----------------- Single touch input

		float[] points = new float[]{event.getX(), event.getY()};
		// Screen coordinates are mapped into photo space through the inverse of the draw matrix.
		// The padding is then taken off for mask lookups.
		invertedMatrix.mapPoints(points);
		float x = points[0];
		float y = points[1];
		float pureX = x - paddingX;
		float pureY = y - paddingY;

		overlayRenderer.setScale(touchTransformer.getScale());
		overlayRenderer.onTouch(event, x, y);

		if (state == State.SELECT_SKY_PIXEL)
		{
			maskManager.selectSkyPixel(event, pureX, pureY);
			return true;
		}

		// Red pen needs a mask to paint over
		if (state == State.PAINT_OVER_AREA && maskManager.getMask() == null && colorKillController.getPenType() == 1)
		{
			if (colorKillUiCallback != null)
			{
				colorKillUiCallback.onPathRejected();
			}
			return false;
		}

		if (editEventListener != null)
		{
			editEventListener.onTouchBegan();
		}

		if (!colorKillController.onTouch(event, x, y))
		{
			// Touch event not processed by Color Kill Controller
			return false;
		}

		// Color Kill event processed by ColorKillController

		if (!isPenBrush())
		{
			invalidate();
			return true;
		}

		// ------------------ Touch performed by pen brush

		int action = event.getAction();

		// DOWN and MOVE draw only the cheaper preview. Any other action rebuilds the whole draw
		// cache.
		if (colorKillController.isInProgress()
			&& (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE))
		{
			// Each new stroke starts with an empty preview buffer, so earlier previews do not add
			// up.
			if (action == MotionEvent.ACTION_DOWN)
			{
				colorKillBitmap.eraseColor(0);
			}

			drawColorKillPreview();
		}
		else
		{
			buildDrawCache();
		}
		invalidate();
		return true;
	}

	/**
	 * A bitmap lock object. This is critical for multi-threading that can
	 * happen between <code>Undo</code> bitmap and drawing of this image.
	 */
	private ConditionVariable bufferLock = new ConditionVariable(true);

	private void drawColorKillPreview()
	{
		// A recycled photo cannot be drawn, so the view state is attached to the report and the
		// frame is skipped.
		boolean photoRecycled = photo.isRecycled();
		if (photoRecycled)
		{
			Bitmap mask = maskManager.getMask();
			ErrorReporter.putBoolean("photoLoaded", photoLoaded);
			ErrorReporter.putString("brushType", brushType.name());
			ErrorReporter.putInt("penType", colorKillController.getPenType());
			ErrorReporter.putString("state", state.name());
			ErrorReporter.putString(
				"mask",
				mask == null ? "null" : mask.isRecycled() ? "recycled" : mask.toString());
			ErrorReporter.putString(
				"photo",
				photo == null ? "null" : photo.isRecycled() ? "recycled" : photo.toString());
			ErrorReporter.putInt("undoStackSize", undoStack.size());
			ErrorReporter.reportException(new IllegalStateException("Photo is NOT available"));
			return;
		}

		// Blue pen
		if(colorKillController.getPenType() == 2)
		{
			// Draw strokes to the editor cache and the result mask
			colorKillController.drawStrokes(editorCanvas);
			colorKillController.drawStrokes(resultCanvas);
			drawCacheCanvas.drawBitmap(photo, 0, 0, null);
			drawCacheCanvas.drawBitmap(editorCache, 0, 0, editorPaint);
		}

		Preconditions.checkState(
			colorKillController.getPenType() == 2 || maskManager.hasMask(),
			"Mask null");
		if (!maskManager.hasMask())
		{
			return;
		}

		Preconditions.checkState(
			!maskManager.getMask().isRecycled(),
			"Mask recycled");

		if (maskManager.getMask().isRecycled())
		{
			Bitmap mask = maskManager.getMask();
			ErrorReporter.putBoolean("photoLoaded", photoLoaded);
			ErrorReporter.putString("brushType", brushType.name());
			ErrorReporter.putInt("penType", colorKillController.getPenType());
			ErrorReporter.putString("state", state.name());
			ErrorReporter.putString(
				"mask",
				mask == null ? "null" : mask.isRecycled() ? "recycled" : mask.toString());
			ErrorReporter.putInt("undoStackSize", undoStack.size());
			ErrorReporter.reportException(new IllegalStateException("Color kill Mask is NOT available"));
			return;
		}
		// Makes a color kill
		colorKillController.drawColorKill(colorKillCanvas, maskManager.getMask());

		editorCanvas.drawBitmap(colorKillBitmap, 0, 0, null);

		// The draw cache is rebuilt as the photo plus the editor layer, in the same order as
		// buildDrawCache.
		drawCache.eraseColor(0);
		drawCacheCanvas.drawBitmap(photo, 0, 0, null);
		drawCacheCanvas.drawBitmap(editorCache, 0, 0, editorPaint);
	}

	private void beginTouchSession()
	{
		colorKillController.reset();
		maskManager.reset();
		overlayRenderer.reset();
		buildDrawCache();
	}

	private void buildDrawCache()
	{
		Logger.debug(TAG, "buildDrawCache");

		if (editorCache == null)
		{
			// This is created lazily from a copy of the photo, so it has the photo's size and
			// config. It runs even before the photoLoaded check, so a photo must already be set.
			editorCache = BitmapUtils.copyBitmap(photo);
			editorCanvas = new Canvas(editorCache);
		}

		if (!photoLoaded)
		{
			Logger.debug(TAG, "buildEditorCache: photo recycled or null!!!");
			return;
		}

		// The early return above happens before the lock is closed, so the gate is never left
		// closed on that path.
		editorCache.eraseColor(0);

		// Putting red mask to photo
		bufferLock.block();
		bufferLock.close();

		editorCanvas.drawBitmap(resultMask, 0, 0, null);
		Bitmap colorKillMask = maskManager.getMask();
		if (colorKillMask != null)
		{
			// The mask paint uses DST_OVER, so color kill mask pixels only fill the places where
			// resultMask left editorCache transparent.
			editorCanvas.drawBitmap(colorKillMask, 0, 0, maskPaint);
		}

		// Draw photo and editor cache to the drawCache bitmap
		drawCache.eraseColor(0);
		drawCacheCanvas.drawBitmap(photo, 0, 0, photoPaint);
		// The editor layer is drawn at alpha 180 of 255, about 71% opacity, over the full-opacity
		// photo.
		drawCacheCanvas.drawBitmap(editorCache, 0, 0, editorPaint);

		bufferLock.open();
	}

	/**
	 * Checks if a mask of actual red pixels intersects with a painted path
	 * (white-on-transparent)
	 * 
	 * @param path A path to check
	 * @param paint A Paint object that OWNS the path
	 * @return <code>true</code> if the path intersects the mask and
	 *         <code>false</code> otherwise
	 */
	private boolean pathIntersectsMask(Path path, Paint paint, int photoX, int photoY)
	{
		Bitmap mask = maskManager.getMask();
		RectF area = new RectF();
		float strokeWidth = paint.getStrokeWidth() / 2;
		path.computeBounds(area, true);
		// The bounds are widened by half the stroke width to cover the painted edge. Example:
		// width 50 and bounds (100,100)-(200,150) become (75,75)-(225,175).
		area.union(
			area.left - strokeWidth,
			area.top - strokeWidth,
			area.right + strokeWidth,
			area.bottom + strokeWidth);
		// This holds one int per mask pixel. A 4000x3000 mask needs 12,000,000 ints, which is
		// about 48 MB.
		int[] pixels = new int[mask.getWidth() * mask.getHeight()];
		mask.getPixels(pixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
		int startX = (int) (area.left) - photoX;
		int startY = (int) (area.top) - photoY;
		int endX = (int) (area.right) - photoX;
		int endY = (int) (area.bottom) - photoY;
		int x = startX;
		boolean result = false;
		while (x <= endX)
		{
			// Coordinates left of or above the mask are skipped, and the scan stops at the right
			// or bottom edge. Any non-zero pixel counts as a hit, including a fully transparent
			// coloured one.
			if (x >= 0)
			{
				if (x >= mask.getWidth())
				{
					break;
				}

				for (int y = startY; y <= endY; y++)
				{
					if (y >= 0)
					{
						if (y >= mask.getHeight())
						{
							break;
						}

						int index = x + y * mask.getWidth();
						if (pixels[index] != 0)
						{
							result = true;
							break;
						}
					}
				}
			}
			x++;
		}
		return result;
	}

	/** Commits changes made to the intermediate red mask */
	public void commitColorKill()
	{
		Logger.debug(TAG, "commitColorKill");
		long startTime = System.currentTimeMillis();
		resultMask.eraseColor(0);
		maskManager.flushMask();

		Bitmap drawBuffer;
		if (savedRedBuffer != null)
		{
			drawBuffer = BitmapUtils.decodeBitmap(savedRedBuffer);
			resultCanvas.drawBitmap(drawBuffer, 0, 0, null);
		}
		else
		{
			drawBuffer = colorKillBitmap;
			drawBuffer.eraseColor(0);
		}

		// This drops every trailing record tagged with the current colorKillCounter, including the
		// YELLOW_MASK pushed in onMaskBuilt. The single RED_MASK record pushed below then stands
		// for the whole color kill session.
		popColorKillRecords();
		drawMarkerPaths(resultCanvas);

		colorKillController.applyColorKill(resultCanvas, drawBuffer, maskManager.getMask());

		if (savedRedBuffer != null)
		{
			// Only the decoded copy is recycled. In the other branch drawBuffer is
			// colorKillBitmap, which the view keeps and reuses.
			BitmapUtils.recycleBitmap(drawBuffer);
		}
		maskManager.clearPending();
		colorKillController.clearPath();

		byte[] newRedBuffer = BitmapUtils.encodeBitmap(resultMask);

		UndoRecord r = new UndoRecord();
		r.type = UndoRecordType.RED_MASK;
		// The record keeps the buffer from before this commit, and savedRedBuffer then moves to
		// the new state. Undoing RED_MASK therefore goes back to the pre-commit result mask.
		r.savedBuffer = savedRedBuffer;
		r.colorKillId = colorKillCounter;
		pushUndoRecord(r);
		Logger.debug(TAG, "commitColorKill: pushed to stack. Stack size %d", undoStack.size());

		savedRedBuffer = newRedBuffer;

		resetToSimpleEdit();

		long finishTime = System.currentTimeMillis();
		Logger.debug(TAG, "commitColorKill: finished in %d ms", (finishTime - startTime));
	}

	/**
	 * Executes last undo action
	 */
	private void undoLast()
	{
		// Always called through undo(), which returns early on an empty stack, so remove() here
		// has a record to take. Each branch rebuilds resultMask from a saved encoded buffer and
		// then replays whatever the stack still holds on top of it.
		UndoRecord last = undoStack.remove(undoStack.size() - 1);
		Logger.debug(TAG, "undo: last record %s", last);
		switch (last.type)
		{
		case YELLOW_MASK:
			maskManager.undoYellow();
			restoreRedBuffer();
			drawMarkerPaths(resultCanvas);
			break;
		case MARKER_PATH:
			// A null path means the stroke was drawn against the color kill mask. The stroke is
			// cancelled, the mask is rebuilt from the remaining strokes, and those strokes are
			// replayed over the restored result mask.
			if (last.path == null)
			{
				// Undo current draw state and rollback
				// mask to the latest correct one
				colorKillController.cancelStroke();
				rollbackMask();
				restoreRedBuffer();
				colorKillController.redraw(resultCanvas);
			}
			else
			{
				if (last.savedBuffer != null)
				{
					savedRedBuffer = last.savedBuffer;
				}
				restoreRedBuffer();
				drawMarkerPaths(resultCanvas);
			}
			break;
		case RED_MASK:
			undoColorKillRecord(last);
			// Once the color kill is rolled back, blue strokes still on the stack must be painted
			// again over the restored buffer.
			if (!undoStack.isEmpty())
			{
				UndoRecord u = undoStack.get(undoStack.size() - 1);
				if (u.path != null)
				{
					drawMarkerPaths(resultCanvas);
				}
			}
			break;
		}
		post(() -> onUndoFinished());
	}

	private void onUndoFinished()
	{
		buildDrawCache();
		undoInProgress = false;
		if (colorKillUiCallback != null)
		{
			colorKillUiCallback.onUndoReset();
		}
		invalidate();
	}

	private void drawMarkerPaths(Canvas canvas)
	{
		// Draw all marker patches to flooded mask
		int startIndex = -1;
		// Find the start of the trailing run of marker path records
		if (!undoStack.isEmpty())
		{
			// Only blue strokes made without a mask store a path. This walk finds the lowest index
			// of the unbroken run of such records at the top of the stack. Example: if records 3,
			// 4 and 5 have paths and record 2 does not, paths 3 to 5 are redrawn.
			for (int i = undoStack.size() - 1; i >= 0; i--)
			{
				UndoRecord u = undoStack.get(i);
				if (u.path == null)
				{
					break;
				}
				startIndex = i;
			}
		}

		if (startIndex >= 0)
		{
			for (int j = startIndex; j < undoStack.size(); j++)
			{
				UndoRecord u = undoStack.get(j);
				canvas.drawPath(u.path.path, u.path.paint);
			}
		}
	}

	/**
	 * Restores a red mask layer
	 * 
	 * @param record The record to restore from
	 */
	public void undoColorKillRecord(UndoRecord record)
	{
		Logger.debug(TAG, "undoColorKillRecord");
		long startTime = System.currentTimeMillis();
		resultMask.eraseColor(0);

		if (record.savedBuffer != null)
		{
			bufferLock.block();
			bufferLock.close();
			BitmapUtils.recycleBitmap(resultMask);
			resultMask = BitmapUtils.decodeBitmap(record.savedBuffer);
			resultCanvas.setBitmap(resultMask);
			bufferLock.open();
		}

		savedRedBuffer = record.savedBuffer;

		// savedRedBuffer takes the record's buffer even when it is null. A later restore then
		// leaves the result mask empty.
		long finishTime = System.currentTimeMillis();
		Logger.debug(TAG, "undoRecord: finished in %d ms", (finishTime - startTime));
	}

	private void initPaints()
	{
		maskPaint = new Paint();
		// DST_OVER draws the mask beneath existing pixels, so colours already in the destination
		// stay on top.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		// setBrushType runs here, during construction, before maskManager, overlayRenderer and
		// touchTransformer are assigned. It must therefore only use colorKillController, which is
		// set up in its field initializer.
		setBrushType(BrushType.RED_PEN);

		photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		photoPaint.setAntiAlias(false);

		bluePaint = new Paint();
		bluePaint.setAlpha(180);
		bluePaint.setAntiAlias(false);

		redPaint = new Paint();
		redPaint.setAlpha(180);
		redPaint.setAntiAlias(false);
		// SRC_ATOP paints only where the destination already has pixels.
		redPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		bufferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

		editorPaint = new Paint();
		editorPaint.setAlpha(180);
		editorPaint.setAntiAlias(false);

		drawCachePaint = new Paint();
		drawCachePaint.setAntiAlias(false);
	}

	private void postViewMatrix(Matrix delta)
	{
		matrix.postConcat(delta);
		// The inverse is recomputed on every change so touch mapping stays in step with drawing.
		matrix.invert(invertedMatrix);
		invalidate();
	}

	private void postViewMatrixRelay(Matrix delta)
	{
		matrix.postConcat(delta);
		matrix.invert(invertedMatrix);
		invalidate();
	}

	/**
	 * Drawing view events listener.
	 * 
	 */
	public static interface OnEditEventListener
	{
		/**
		 * Fires on a single touch that reaches the pen handling. It's OK to
		 * fire this event multiple times.
		 */
		void onTouchBegan();
	}

	/**
	 * This callback can be used to sync a state of drawing view with really
	 * existing color kill mask.
	 * 
	 */
	public static interface ColorKillUiCallback
	{
		/** A mask was added to the view due to some user action */
		void onColorKillApplied();

		/** A mask was removed from the view due to some user action */
		void onColorKillReset();

		/**
		 * The mask was updated
		 */
		void onMaskUpdated();

		/**
		 * A path was committed to the view due to some user action
		 */
		void onPathCommitted();

		/**
		 * A path was rejected by the view due to some user action
		 */
		void onPathRejected();

		/** An undo was performed */
		void onUndoStarted();

		/** An undo finished */
		void onUndoReset();

		/** There's nothing to undo */
		void onUndoUnavailable();
	}

	/*
	 * Different types of Undo Records
	 */
	@Keep
	public static enum UndoRecordType {
		/**
		 * Generation of a Yellow Color Kill mask
		 */
		YELLOW_MASK,
		/**
		 * A path drawing event that marks certain area on photo. The path
		 * Paint determines color of the path
		 */
		MARKER_PATH,
		/**
		 * Represents a bitmap state with one or many applied Red masks on a
		 * photo
		 */
		RED_MASK,
	}
}
