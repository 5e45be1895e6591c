package com.lantemex.util;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import java.lang.reflect.Field;

/** Provide util method working with image sizes */
public final class ImageSizeUtils {

	/**
	 * Defines target size for image view. Size is defined by the view size,
	 * by target view layout parameters, by the view's maximum size or/and by
	 * maximum possible image side size (case when layout parameters has
	 * {@link ViewGroup.LayoutParams#WRAP_CONTENT}).
	 * 
	 * @param imageAware
	 *            Image view. Size is not taken from the view itself if it has
	 *            {@link ViewGroup.LayoutParams#WRAP_CONTENT}.
	 * @param maxImageWidth
	 *            Maximum possible width of image (usual size of display)
	 * @param maxImageHeight
	 *            Maximum possible height of image (usual size of display)
	 * @return Target size for <b>imageAware</b>
	 */
	public static ImageSize defineImageSize(ImageView imageAware, int maxImageWidth, int maxImageHeight) {
		// The size falls back in this order: measured size, layout-param size, the view's max
		// size, the caller's max, then the display size. Each step is taken only while the value
		// is still 0 or less.
		DisplayMetrics displayMetrics = imageAware.getContext().getResources().getDisplayMetrics();

		ViewGroup.LayoutParams params = imageAware.getLayoutParams();
		// WRAP_CONTENT forces 0 so the measured width is ignored. MATCH_PARENT (-1) and
		// WRAP_CONTENT (-2) params are also 0 or less, so they fall through to the later steps.
		int width = params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageAware.getWidth();
		if (width <= 0 && params != null)
			width = params.width;
		if (width <= 0)
			width = readMaxDimension(imageAware, "mMaxWidth");
		if (width <= 0)
			width = maxImageWidth;
		if (width <= 0)
			width = displayMetrics.widthPixels;

		int height = params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageAware
				.getHeight();
		if (height <= 0 && params != null)
			height = params.height;
		if (height <= 0)
			height = readMaxDimension(imageAware, "mMaxHeight");
		if (height <= 0)
			height = maxImageHeight;
		if (height <= 0)
			height = displayMetrics.heightPixels;

		return new ImageSize(width, height);
	}

	/**
	 * Reads a private ImageView field by reflection. Returns 0 on any failure, on a non-positive
	 * value, or on Integer.MAX_VALUE (no limit set), so the caller moves on to its next fallback.
	 */
	private static int readMaxDimension(Object imageView, String fieldName) {
		try {
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int fieldValue = (Integer) field.get(imageView);
			if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
				return fieldValue;
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		return 0;
	}

	/**
	 * Computes sample size for down-sampling image size (<b>srcSize</b>) to
	 * view size (<b>targetSize</b>).
	 * <br />
	 * <b>Examples:</b>
	 * <ul>
	 * <li>srcSize(100x100), targetSize(10x10), powerOf2Scale = true -> sampleSize = 8</li>
	 * <li>srcSize(100x100), targetSize(10x10), powerOf2Scale = false -> sampleSize = 10</li>
	 * <li>srcSize(100x100), targetSize(20x40), viewScaleType = FIT_INSIDE -> sampleSize = 5</li>
	 * <li>srcSize(100x100), targetSize(20x40), viewScaleType = CROP -> sampleSize = 2</li>
	 * </ul>
	 * 
	 * @param srcSize
	 *            Original (image) size
	 * @param targetSize
	 *            Target (view) size
	 * @param viewScaleType
	 *            Scale type for placing image in view
	 * @param powerOf2Scale
	 *            Whether to force power-of-2 sampling or not
	 * @return Computed sample size
	 */
	public static int computeSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType,
			boolean powerOf2Scale) {
		int srcWidth = srcSize.getWidth();
		int srcHeight = srcSize.getHeight();
		final int targetWidth = targetSize.getWidth();
		final int targetHeight = targetSize.getHeight();

		int scale = 1;
		// Targets must be positive. A zero here throws ArithmeticException before the power-of-2
		// loops run; those loops would never end with a zero target.
		int widthScale = srcWidth / targetWidth;
		int heightScale = srcHeight / targetHeight;

		switch (viewScaleType) {
		case FIT_INSIDE:
			if (powerOf2Scale) {
				// Halves while either side is still at least twice the target, so the result fits
				// inside. For 100 to 10: 100, 50, 25, 12, then 12/2=6 stops, giving 8.
				while (srcWidth / 2 >= targetWidth || srcHeight / 2 >= targetHeight) {
					scale *= 2;
					srcWidth /= 2;
					srcHeight /= 2;
				}
			} else {
				// For 100x100 into 20x40: widthScale 5, heightScale 2, so max gives 5.
				scale = Math.max(widthScale, heightScale);
			}
			break;
		case CROP:
			if (powerOf2Scale) {
				// Halves only while both sides stay at least twice the target, so neither side
				// drops below it.
				while (srcWidth / 2 >= targetWidth && srcHeight / 2 >= targetHeight) {
					scale *= 2;
					srcWidth /= 2;
					srcHeight /= 2;
				}
			} else {
				scale = Math.min(widthScale, heightScale);
			}
			break;
		}

		// A source smaller than the target gives 0 from integer division. Clamping keeps the
		// result at 1 or more.
		if (scale < 1) {
			scale = 1;
		}

		return scale;
	}

	/**
	 * Computes scale of target size (<b>targetSize</b>) to source size (<b>srcSize</b>).
	 * 
	 * @param srcSize
	 *            Original (image) size
	 * @param targetSize
	 *            Target (view) size
	 * @param viewScaleType
	 *            Scale type for placing image in view
	 * @param stretch
	 *            Whether image should be stretched to fit view or not
	 *            (downscale only by default)
	 * @return Computed scale size
	 */
	public static float computeScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType,
			boolean stretch) {
		final int srcWidth = srcSize.getWidth();
		final int srcHeight = srcSize.getHeight();
		final int targetWidth = targetSize.getWidth();
		final int targetHeight = targetSize.getHeight();

		// Float division, so a zero target gives Infinity here, not an exception.
		final float widthScale = (float) srcWidth / targetWidth;
		final float heightScale = (float) srcHeight / targetHeight;

		int destWidth;
		int destHeight;
		// FIT_INSIDE pins the side with the larger ratio and CROP the smaller. For 100x50 into
		// 20x20 with FIT_INSIDE, the ratios are 5 and 2.5, giving 20x10.
		if (viewScaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale || viewScaleType == ViewScaleType.CROP
				&& widthScale < heightScale) {
			destWidth = targetWidth;
			destHeight = (int) (srcHeight / widthScale);
		} else {
			destWidth = (int) (srcWidth / heightScale);
			destHeight = targetHeight;
		}

		float scale = 1;
		// Without stretch, only a shrink on both sides changes the scale. With stretch, any change
		// on both sides does. For 100 wide into 20 wide, the scale is 0.2.
		if ((!stretch && destWidth < srcWidth && destHeight < srcHeight) || (stretch && destWidth != srcWidth && destHeight != srcHeight)) {
			scale = (float) destWidth / srcWidth;
		}

		return scale;
	}
}
