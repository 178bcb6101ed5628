/*
 * Pairs a bitmap with a rotation in degrees and gives the size and matrix for drawing it rotated.
 * On an odd number of quarter turns, the displayed width and height are the bitmap's height and
 * width.
 */
package com.quadevio.libs.cropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatableBitmap {
	private Bitmap bitmap;
	private int rotation;

	public RotatableBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.rotation = 0;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getDisplayHeight() {
		if (isQuarterTurn()) {
			return bitmap.getWidth();
		} else {
			return bitmap.getHeight();
		}
	}

	public Matrix getRotationMatrix() {
		Matrix m = new Matrix();
		if (rotation != 0) {
			m.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
			m.postRotate(rotation);
			m.postTranslate(getDisplayWidth() / 2, getDisplayHeight() / 2);
		}
		return m;
	}

	public int getRotation() {
		return rotation;
	}

	public int getDisplayWidth() {
		if (isQuarterTurn()) {
			return bitmap.getHeight();
		} else {
			return bitmap.getWidth();
		}
	}

	public boolean isQuarterTurn() {
		// Integer division drops partial turns: 270 gives 3, which is odd, so true; 180 gives 2,
		// so false; 45 gives 0, so false.
		int quarters = rotation / 90;
		return (quarters % 2) != 0;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

}
