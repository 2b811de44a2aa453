/*
 * Corrects image orientation. rotateExifOrientation reads the EXIF orientation tag of the file at
 * the given path. For 90, 180 or 270 degrees it returns a rotated copy made by rotateBitmap. For
 * any other tag value, or when the file's EXIF data cannot be read, it returns the input bitmap
 * itself.
 */
package com.lanrera.pzlmessenger.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;

import java.io.IOException;

public class PzlUtilEclair {

	public static Bitmap rotateExifOrientation(Bitmap bmp, String filePath) {
		Bitmap ret = bmp;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filePath);
		} catch (IOException e) {
			exif = null;
		}
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				ret = rotateBitmap(bmp, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				ret = rotateBitmap(bmp, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				ret = rotateBitmap(bmp, 270);
				break;
			}
		}
		return ret;
	}

	/**
	 * Draws the bitmap into a new ARGB_8888 bitmap on a canvas rotated clockwise about the origin.
	 * Width and height are swapped for 90 and 270, and the draw offset brings the turned image
	 * back inside. E.g. 100x50 at 90: the target is 50x100 and the image is drawn at (0,-50), so
	 * source (x,y) lands at (50-y, x), within 0..50 by 0..100.
	 */
	public static Bitmap rotateBitmap(Bitmap bmp, int rotation) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int left = bmp.getWidth();
		int top = bmp.getHeight();

		if (rotation == 90) {
			width = bmp.getHeight();
			height = bmp.getWidth();
			left = 0;
			top = -bmp.getHeight();
		} else if (rotation == 180) {
			width = bmp.getWidth();
			height = bmp.getHeight();
			left = -bmp.getWidth();
			top = -bmp.getHeight();
		} else if (rotation == 270) {
			width = bmp.getHeight();
			height = bmp.getWidth();
			left = -bmp.getWidth();
			top = 0;
		}
		Bitmap rotateBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas newCanvas = new Canvas(rotateBmp);
		newCanvas.rotate(rotation, 0, 0);
		newCanvas.drawBitmap(bmp, left, top, null);

		return rotateBmp;
	}
}
