package bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Small bitmap helpers of the sky eraser.
 */
public final class BitmapUtils
{
	private BitmapUtils()
	{
	}

	/** Recycles the bitmap; null is allowed */
	public static void recycleBitmap(Bitmap bitmap)
	{
		if (bitmap != null)
		{
			bitmap.recycle();
		}
	}

	/**
	 * A mutable ARGB_8888 copy of the bitmap. It may hold alpha even when the source is opaque (a
	 * JPEG): the eraser erases its copies to transparent and draws them as layers.
	 */
	public static Bitmap copyBitmap(Bitmap src)
	{
		Bitmap copy = src.copy(Bitmap.Config.ARGB_8888, true);
		copy.setHasAlpha(true);
		return copy;
	}

	/** A mutable, fully transparent ARGB_8888 bitmap */
	public static Bitmap createBlankBitmap(int width, int height)
	{
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/** The bitmap as PNG bytes */
	public static byte[] encodeBitmap(Bitmap bitmap)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A mutable ARGB_8888 bitmap decoded from the bytes of {@link #encodeBitmap(Bitmap)} */
	public static Bitmap decodeBitmap(byte[] bytes)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
}
