// Working replacement for the maker's helper library (com.gmixon.phonetools): decodes an image
// file near a wanted size and scales it to fit in, or crops it to fill, that size.
package com.gmixon.phonetools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScalingUtilities {

	/** FIT: the whole image fits inside the size. CROP: the image fills the size, centre kept. */
	public enum ScalingLogic {
		FIT, CROP
	}

	/**
	 * Decodes the file subsampled, but never below what the logic needs for the given size.
	 * Returns null when the file cannot be decoded.
	 */
	public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic logic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		float ratioW = (float) options.outWidth / dstWidth;
		float ratioH = (float) options.outHeight / dstHeight;
		float ratio = logic == ScalingLogic.FIT ? Math.max(ratioW, ratioH) : Math.min(ratioW, ratioH);

		options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(1, (int) ratio);
		return BitmapFactory.decodeFile(path, options);
	}

	/** Always returns a new bitmap, so the caller may recycle the source. */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
		int outWidth = dstWidth;
		int outHeight = dstHeight;
		if (logic == ScalingLogic.CROP) {
			// The largest centred part of the source that has the wanted aspect ratio.
			if ((long) srcWidth * dstHeight > (long) srcHeight * dstWidth) {
				int w = (int) ((long) srcHeight * dstWidth / dstHeight);
				srcRect.left = (srcWidth - w) / 2;
				srcRect.right = srcRect.left + w;
			} else {
				int h = (int) ((long) srcWidth * dstHeight / dstWidth);
				srcRect.top = (srcHeight - h) / 2;
				srcRect.bottom = srcRect.top + h;
			}
		} else {
			float scale = Math.min((float) dstWidth / srcWidth, (float) dstHeight / srcHeight);
			outWidth = Math.max(1, Math.round(srcWidth * scale));
			outHeight = Math.max(1, Math.round(srcHeight * scale));
		}
		Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(src, srcRect, new Rect(0, 0, outWidth, outHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	/** decodeFile then createScaledBitmap; returns null when the file cannot be decoded. */
	public static Bitmap decodeAndScaleBitmapFile(String path, int dstWidth, int dstHeight, ScalingLogic logic) {
		Bitmap unscaled = decodeFile(path, dstWidth, dstHeight, logic);
		if (unscaled == null) {
			return null;
		}
		Bitmap scaled = createScaledBitmap(unscaled, dstWidth, dstHeight, logic);
		unscaled.recycle();
		return scaled;
	}
}
