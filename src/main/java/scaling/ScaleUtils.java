package scaling;

import android.graphics.Matrix;

/**
 * Fitting a photo into the screen.
 */
public final class ScaleUtils
{
	private ScaleUtils()
	{
	}

	/**
	 * @return The scale that fits a width x height image into the available area, keeping its
	 *         aspect ratio
	 */
	public static float calcScale(int availableWidth, int availableHeight, int width, int height)
	{
		return Math.min((float) availableWidth / width, (float) availableHeight / height);
	}

	/**
	 * Sets the matrix to the rotation (0, 90, 180 or 270 degrees) of a width x height image and
	 * moves the rotated image back into the positive quadrant.
	 */
	public static void initMatrix(Matrix matrix, int rotation, int width, int height)
	{
		matrix.setRotate(rotation);
		if (rotation == 90)
		{
			matrix.postTranslate(height, 0);
		}
		else if (rotation == 180)
		{
			matrix.postTranslate(width, height);
		}
		else if (rotation == 270)
		{
			matrix.postTranslate(0, width);
		}
	}
}
