/*
 * Draws an adjustable crop box over an image view and turns touches into moves or resizes of that
 * box. The box is kept in image coordinates in cropBounds and mapped through imageMatrix into view
 * pixels, which are cached as cropRect for drawing. setUp must run first, because drawing, hit
 * testing and dragging all read the fields it sets. A caller hit-tests a touch with getHitZone,
 * then passes that zone and each drag delta to updateCropWindow. That method calls moveBy or
 * growBy, and both keep the box inside imageBounds, refresh cropRect and invalidate the view.
 */
package com.quadevio.libs.cropimage;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.quadevio.calculator.R;

public class CropOverlay {

    public RectF cropBounds;
    public RectF imageBounds;
    public Rect cropRect;
    public Matrix imageMatrix;

    /**
     * Smallest crop width in image units. growBy drops any resize that would go below it, and with
     * a fixed aspect the height floor is this value divided by the ratio.
     */
    private static final float MIN_DIMENSION = 25;

    private boolean hidden;
    private float aspectRatio;
    private boolean fixedAspect = false;

    View view;

    private Drawable startIndicator;

    private Drawable endIndicator;

    final private Paint shadePaint = new Paint();
    final private Paint borderPaint = new Paint();

    /**
     * Maps cropBounds through imageMatrix into view coordinates and rounds each edge to whole
     * pixels; hit testing and cropRect both come from this.
     */
    private Rect getDisplayRect() {
        RectF r = new RectF(cropBounds.left, cropBounds.top, cropBounds.right,
                cropBounds.bottom);
        imageMatrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top),
                Math.round(r.right), Math.round(r.bottom));
    }

    public CropOverlay(View view) {
        this.view = view;
        Resources res = view.getResources();
        startIndicator = res.getDrawable(R.drawable.gl_indicator_autocrop);
        endIndicator = res.getDrawable(R.drawable.gl_indicator_autocrop2);


        shadePaint.setARGB(125, 50, 50, 50);
        borderPaint.setStrokeWidth(3);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(0xFFFF8A00);
    }

    /**
     * Shades the view outside cropRect, outlines cropRect, then marks each corner. The shaded area
     * is the view rectangle minus the crop rectangle as a Region, painted one rectangle at a time
     * so the box's inside stays clear.
     */
    public void draw(Canvas canvas) {
        if (hidden)
            return;
        canvas.save();
        Path path = new Path();
        Rect viewDrawingRect = new Rect();
        view.getDrawingRect(viewDrawingRect);
        path.addRect(new RectF(cropRect), Path.Direction.CW);

        Region region = new Region();
        region.set(viewDrawingRect);
        region.op(cropRect, Region.Op.DIFFERENCE);
        RegionIterator iter = new RegionIterator(region);
        Rect r = new Rect();
        while (iter.next(r)) {
            canvas.drawRect(r, shadePaint);
        }

        canvas.drawPath(path, borderPaint);

        //Draw indicator;
        int left = cropRect.left + 1;
        int right = cropRect.right + 1;
        int top = cropRect.top + 4;
        int bottom = cropRect.bottom + 3;

        // All four markers take their size from startIndicator and are centred on the corner
        // points; top-left and bottom-right use endIndicator.
        int halfWidth = startIndicator.getIntrinsicWidth() / 2;
        int halfHeight = startIndicator.getIntrinsicHeight() / 2;

        endIndicator.setBounds(left - halfWidth, top - halfHeight, left + halfWidth, top + halfHeight);
        endIndicator.draw(canvas);

        startIndicator.setBounds(right - halfWidth, top - halfHeight, right + halfWidth, top + halfHeight);
        startIndicator.draw(canvas);

        startIndicator.setBounds(left - halfWidth, bottom - halfHeight, left + halfWidth, bottom + halfHeight);
        startIndicator.draw(canvas);
        endIndicator.setBounds(right - halfWidth, bottom - halfHeight, right + halfWidth, bottom + halfHeight);
        endIndicator.draw(canvas);
    }

    /**
     * Crop box in image coordinates, with each edge truncated by an int cast rather than rounded.
     */
    public Rect getCropRect() {
        return new Rect((int) cropBounds.left, (int) cropBounds.top,
                (int) cropBounds.right, (int) cropBounds.bottom);
    }

    private static final int TOLERANCE = 20;

    /**
     * 窗口操作状态常量定义<br>
     * <code>1</code>表示不在任何边上 <code>00000001</code><br>
     * <code>2</code>表示最左边 <code>00000010</code><br>
     * <code>4</code>表示最右边 <code>00000100</code><br>
     * <code>8</code>表示最上边 <code>00001000</code><br>
     * <code>16</code>表示最下边 <code>00010000</code><br>
     * <code>32</code>表示整个裁剪框 <code>00100000</code><br>
     */
    public int getHitZone(float x, float y) {
        // Bit 1 stays set when edge bits are added, so a corner gives two edge bits plus 1.
        // Example with a box spanning 100 to 300 on both axes: a touch at (105, 110) is within 20
        // of the left and top edges and gives 1|2|8 = 11. A touch at (200, 200) is near no edge
        // but inside the box, so it gives 32, and a touch far outside stays 1.
        Rect r = getDisplayRect();
        boolean inRangeY = y >= r.top - TOLERANCE && y < r.bottom + TOLERANCE;
        boolean inRangeX = x >= r.left - TOLERANCE && x < r.right + TOLERANCE;
        int edge = 0x00000001;

        if (Math.abs(r.left - x) < TOLERANCE && inRangeY) {
            edge |= 0x00000002;
        }

        if (Math.abs(r.right - x) < TOLERANCE && inRangeY) {
            edge |= 0x00000004;
        }
        if (Math.abs(r.top - y) < TOLERANCE && inRangeX) {
            edge |= 0x00000008;
        }
        if (Math.abs(r.bottom - y) < TOLERANCE && inRangeX) {
            edge |= 0x00000010;
        }
        if (edge == 1 && r.contains((int) x, (int) y)) {
            edge = 0x00000020;
        }
        return edge;
    }

    /**
     * Resizes about the centre: dx is added to both left and right, so the width changes by 2*dx.
     * With a fixed aspect, dy is taken from dx, or dx from dy when dx is zero, to keep the ratio
     * from setUp.
     */
    void growBy(float dx, float dy) {
        if (fixedAspect) {
            if (dx != 0) {
                dy = dx / aspectRatio;
            } else if (dy != 0) {
                dx = dy * aspectRatio;
            }
        }

        RectF r = new RectF(cropBounds);
        // Growth past the image is cut to the remaining room, split over both sides. Example:
        // image width 100, box width 80, dx 15 would need 110, so dx becomes 10 and the box
        // reaches exactly 100.
        if (dx > 0f && r.width() + 2 * dx > imageBounds.width()) {
            dx = (imageBounds.width() - r.width()) / 2f;
            if (fixedAspect){
                dy = dx / aspectRatio;
            }
        }
        if (dy > 0f && r.height() + 2 * dy > imageBounds.height()) {
            dy = (imageBounds.height() - r.height()) / 2f;
            if (fixedAspect){
                dx = dy * aspectRatio;
            }
        }

        r.inset(-dx, -dy);

        // A shrink below the minimum is dropped whole, and cropBounds stays as it was.
        float minWidth = MIN_DIMENSION;
        if (r.width() < minWidth) {
            return;
        }

        float minHeight = MIN_DIMENSION;
        if (fixedAspect) {
            minHeight = MIN_DIMENSION / aspectRatio;
        }
        if (r.height() < minHeight) {
            return;
        }

        // Growing about the centre can push one side out of the image, so the box is shifted back
        // inside at the same size.
        if (r.left < imageBounds.left) {
            r.offset(imageBounds.left - r.left, 0);
        } else if (r.right > imageBounds.right) {
            r.offset(-(r.right - imageBounds.right), 0);
        }
        if (r.top < imageBounds.top) {
            r.offset(0, imageBounds.top - r.top);
        } else if (r.bottom > imageBounds.bottom) {
            r.offset(0, -(r.bottom - imageBounds.bottom));
        }

        cropBounds.set(r);
        cropRect = getDisplayRect();
        view.invalidate();
    }

    /**
     * Moves or resizes the crop window according to a drag.
     * 
     * @param edge
     *            - the hit zone constant being dragged
     * @param x
     *            - the horizontal drag distance in view coordinates
     * @param y
     *            - the vertical drag distance in view coordinates
     */
	public void updateCropWindow(int edge, float x, float y) {
		// Drag deltas in view pixels are scaled into image units by the ratio of the box's image
		// size to its displayed size.
		Rect r = getDisplayRect();
		if (edge == 1) {
			return;
		}else if (edge == 32) {
			float cropWidth = cropBounds.width() / r.width() * x;
			float cropHeight = cropBounds.height() / r.height() * y;
			moveBy(cropWidth, cropHeight);
		} else {
			float dx, dy;
			// Mask 6 tests the left or right bit and mask 24 the top or bottom bit, so only the
			// axes of grabbed edges change.
			if ((edge & 6) == 0) {
				dx = 0;
			} else {
				dx = x;
			}

			if ((edge & 24) == 0) {
				dy = 0;
			} else {
				dy = y;
			}

			float cropWidth = cropBounds.width() / r.width() * dx;
			float cropHeight = cropBounds.height() / r.height() * dy;
			// Dragging the left or top edge outward gives a negative delta, so the sign is flipped
			// to make it growth. Example: the left edge dragged by -10 at scale 1 gives growBy(10,
			// 0), which widens the box by 20.
			if ((edge & 2) != 0) {
				cropWidth = -cropWidth;
			}
			if ((edge & 8) != 0) {
				cropHeight = -cropHeight;
			}
			growBy(cropWidth, cropHeight);
		}
	}

    public void refreshRect() {
        cropRect = getDisplayRect();
    }

    /**
     * Shifts the box, then pushes back any overhang, first on the left and top and then on the
     * right and bottom. When the box is larger than the image, the second shift wins, so the right
     * and bottom edges line up with the image.
     */
    void moveBy(float dx, float dy) {
        cropBounds.offset(dx, dy);

        cropBounds.offset(
                Math.max(0, imageBounds.left - cropBounds.left),
                Math.max(0, imageBounds.top - cropBounds.top));

        cropBounds.offset(
                Math.min(0, imageBounds.right - cropBounds.right),
                Math.min(0, imageBounds.bottom - cropBounds.bottom));

        cropRect = getDisplayRect();
        view.invalidate();
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * cropBounds is stored by reference, so drags change the caller's RectF; the matrix and image
     * rect are copied. The aspect ratio is fixed from this initial box, and a zero height makes it
     * infinite or NaN.
     */
    public void setUp(Matrix m, Rect imageRect, RectF cropBounds, boolean faceDetect, boolean fixedAspect) {
        this.imageMatrix = new Matrix(m);
        this.cropBounds = cropBounds;
        this.imageBounds = new RectF(imageRect);
        this.fixedAspect = fixedAspect;

        aspectRatio = cropBounds.width() / cropBounds.height();
        this.cropRect = getDisplayRect();
    }
}
