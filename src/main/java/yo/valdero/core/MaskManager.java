package yo.valdero.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import bitmaps.BitmapUtils;
import logging.Logger;

/**
 * The color kill ("yellow") mask: the photo pixels close in colour to a tapped sky pixel. Strokes
 * drawn onto the mask are dropped by {@link #flushMask()}, which goes back to the mask as built.
 */
public class MaskManager
{
	private static final String TAG = "MaskManager";

	/** Largest RGB distance from the tapped colour that still counts as sky */
	private static final int TOLERANCE = 40;

	/** Color kill mode that takes only the pixels connected to the tapped one */
	private static final int MODE_CONNECTED = 2;

	public interface MaskListener
	{
		/** A new mask was built */
		void onMaskBuilt();

		/** The mask was removed by the user */
		void onMaskReset();

		/** A new mask is about to replace the current one */
		void onMaskAboutToClear();
	}

	private final DrawingView view;
	private MaskListener listener;
	private Bitmap mask;
	/** The mask as built, PNG encoded */
	private byte[] baseBytes;
	/** A tap began in this touch session */
	private boolean tapStarted;

	public MaskManager(DrawingView view)
	{
		this.view = view;
	}

	/**
	 * Builds the mask when a tap ends inside the photo.
	 * 
	 * @param x Photo x of the touch
	 * @param y Photo y of the touch
	 */
	public void selectSkyPixel(MotionEvent event, float x, float y)
	{
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
		{
			tapStarted = true;
			return;
		}
		if (action != MotionEvent.ACTION_UP || !tapStarted)
		{
			return;
		}
		tapStarted = false;

		Bitmap photo = view.getPhoto();
		int width = photo.getWidth();
		int height = photo.getHeight();
		if (x < 0 || y < 0 || x >= width || y >= height)
		{
			return;
		}
		listener.onMaskAboutToClear();

		int[] pixels = new int[width * height];
		photo.getPixels(pixels, 0, width, 0, 0, width, height);
		int start = (int) x + (int) y * width;
		boolean connected = view.getColorKillerMode() == MODE_CONNECTED;
		int[] maskPixels = buildMask(pixels, width, start, connected, view.getMaskColor());

		BitmapUtils.recycleBitmap(mask);
		mask = BitmapUtils.createBlankBitmap(width, height);
		mask.setPixels(maskPixels, 0, width, 0, 0, width, height);
		baseBytes = BitmapUtils.encodeBitmap(mask);
		Logger.debug(TAG, "selectSkyPixel: x=%d, y=%d, connected=%b", (int) x, (int) y, connected);

		listener.onMaskBuilt();
	}

	/**
	 * @return Mask pixels: the colour where a pixel is close to the one at start, 0 elsewhere
	 */
	private static int[] buildMask(int[] pixels, int width, int start, boolean connected, int color)
	{
		int target = pixels[start];
		int[] result = new int[pixels.length];
		if (!connected)
		{
			for (int i = 0; i < pixels.length; i++)
			{
				if (isClose(pixels[i], target))
				{
					result[i] = color;
				}
			}
			return result;
		}

		// Flood fill. A pixel is marked as it is pushed, so it is pushed at most once.
		int[] stack = new int[pixels.length];
		int size = 0;
		result[start] = color;
		stack[size++] = start;
		while (size > 0)
		{
			int i = stack[--size];
			int x = i % width;
			if (x > 0)
			{
				size = visit(pixels, result, stack, size, i - 1, target, color);
			}
			if (x < width - 1)
			{
				size = visit(pixels, result, stack, size, i + 1, target, color);
			}
			if (i >= width)
			{
				size = visit(pixels, result, stack, size, i - width, target, color);
			}
			if (i + width < pixels.length)
			{
				size = visit(pixels, result, stack, size, i + width, target, color);
			}
		}
		return result;
	}

	private static int visit(int[] pixels, int[] result, int[] stack, int size, int i, int target, int color)
	{
		if (result[i] == 0 && isClose(pixels[i], target))
		{
			result[i] = color;
			stack[size++] = i;
		}
		return size;
	}

	private static boolean isClose(int a, int b)
	{
		int dr = Color.red(a) - Color.red(b);
		int dg = Color.green(a) - Color.green(b);
		int db = Color.blue(a) - Color.blue(b);
		return dr * dr + dg * dg + db * db <= TOLERANCE * TOLERANCE;
	}

	/**
	 * @return The mask, or null when there is none
	 */
	public Bitmap getMask()
	{
		return mask;
	}

	public boolean hasMask()
	{
		return mask != null;
	}

	/** Puts the mask back as it was built; strokes drawn onto it are gone. The bitmap is replaced. */
	public void flushMask()
	{
		if (baseBytes == null)
		{
			return;
		}
		BitmapUtils.recycleBitmap(mask);
		mask = BitmapUtils.decodeBitmap(baseBytes);
	}

	/** Drops the mask once a color kill is committed */
	public void clearPending()
	{
		dropMask();
	}

	/** Drops the mask when its building is undone */
	public void undoYellow()
	{
		dropMask();
		listener.onMaskReset();
	}

	/** Drops the mask when all changes are reset */
	public void discardChanges()
	{
		dropMask();
		listener.onMaskReset();
	}

	/** A new photo was set; the mask of the previous one is dropped */
	public void onPhotoSet()
	{
		tapStarted = false;
		dropMask();
	}

	/** Forgets a tap in progress, e.g. when it turns into a pinch */
	public void reset()
	{
		tapStarted = false;
	}

	public void release()
	{
		dropMask();
	}

	public DrawingView getView()
	{
		return view;
	}

	public void setListener(MaskListener listener)
	{
		this.listener = listener;
	}

	private void dropMask()
	{
		BitmapUtils.recycleBitmap(mask);
		mask = null;
		baseBytes = null;
	}
}
