/*
 * Decodes the file named by the path extra, wraps it in a RotatableBitmap and shows it in a
 * CropView above an evenly split Cancel and Save row. CropView holds the matrix from image pixels
 * to view pixels and gives it, together with the image bounds, to its CropOverlay each time the
 * view gets a real size. Touches become overlay hit zones and window moves. Save reads the
 * overlay's rectangle in image pixels and cuts exactly that part out of the bitmap.
 */
package com.quadevio.libs.cropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quadevio.calculator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Crops the image at the "path" extra with a square box that is moved and resized by drag. Save
 * writes the part inside the box to crop.png beside the source and returns RESULT_OK with its path
 * under "path"; Cancel returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

    private RotatableBitmap image;
    private CropView cropView;
    /**
     * Source file path, kept because saveCrop writes its output into the same folder.
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getIntent().getStringExtra("path");
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // An unreadable image ends the screen with no result, as Cancel does.
        if (bitmap == null) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The same RotatableBitmap is shared with the CropView, so the bitmap that is drawn is the
        // one that saveCrop cuts.
        image = new RotatableBitmap(bitmap);
        cropView = new CropView(this, image);

        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button save = new Button(this);
        save.setText(R.string.save);
        save.setOnClickListener(v -> saveCrop());

        LinearLayout buttons = new LinearLayout(this);
        // A zero width with weight 1 gives each button half of the row.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // A zero height with weight 1 gives the crop view all the height the button row leaves.
        root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void saveCrop() {
        // The rectangle is in image pixels. For the 200 by 100 image in the tests it starts at
        // (60, 10, 140, 90), which is the range createBitmap below expects.
        Rect r = cropView.overlay.getCropRect();
        try {
            // createBitmap throws IllegalArgumentException when the rectangle reaches outside the
            // bitmap or is empty. The catch turns that, and any write failure, into the error
            // toast, and the screen stays open.
            Bitmap cropped = Bitmap.createBitmap(image.getBitmap(), r.left, r.top, r.width(), r.height());
            // The name is fixed, so each save overwrites the crop.png from an earlier save in that
            // folder.
            File out = new File(new File(path).getParentFile(), "crop.png");
            try (OutputStream stream = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            setResult(RESULT_OK, new Intent().putExtra("path", out.getAbsolutePath()));
            finish();
        } catch (Exception e) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws the image fitted and centred in the view with the crop overlay on top, and turns
     * drags into hit zones and crop window updates.
     */
    static class CropView extends View {
        final CropOverlay overlay;
        private final RotatableBitmap image;
        /**
         * Built in onSizeChanged as the image's rotation, then the fit scale, then the centring
         * shift. onDraw and the overlay both use it.
         */
        private final Matrix matrix = new Matrix();
        /**
         * Hit zone taken at the last ACTION_DOWN. It is set back to 1 after UP, CANCEL or any
         * other action.
         */
        private int edge = 1;
        /**
         * Pointer position at the previous event, so each MOVE passes only the step made since
         * then.
         */
        private float lastX, lastY;

        CropView(Context context, RotatableBitmap image) {
            super(context);
            this.image = image;
            overlay = new CropOverlay(this);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A zero size would give a zero scale, so setup waits for the next call with a real
            // size.
            if (w == 0 || h == 0) {
                return;
            }
            int width = image.getDisplayWidth(), height = image.getDisplayHeight();
            // Fits the whole image in the view. For example, a 360 by 500 view and a 200 by 100
            // image give min(1.8, 5) = 1.8, so the image is drawn 360 by 180 and shifted (0, 160).
            float scale = Math.min((float) w / width, (float) h / height);
            matrix.set(image.getRotationMatrix());
            matrix.postScale(scale, scale);
            matrix.postTranslate((w - width * scale) / 2, (h - height * scale) / 2);
            // When the overlay already holds bounds, they are passed back in, so a size change
            // keeps the current box instead of resetting it.
            RectF crop = overlay.cropBounds;
            if (crop == null) {
                // A centred square of four fifths of the shorter side.
                float side = Math.min(width, height) * 0.8f;
                // For a 200 by 100 image, side = 80 and the box is (60, 10, 140, 90).
                crop = new RectF((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
            }
            // The image bounds are in unrotated image pixels, the same space as the crop box.
            overlay.setUp(matrix, new Rect(0, 0, width, height), crop, false, true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing waits until the overlay has a cropRect, so neither the image nor the box
            // appears before then.
            if (overlay.cropRect == null) {
                return;
            }
            canvas.drawBitmap(image.getBitmap(), matrix, null);
            overlay.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (overlay.cropRect == null) {
                // Returning false hands the gesture to other handlers, and this view then gets no
                // MOVE or UP for it.
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    edge = overlay.getHitZone(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The step is measured from the last event, not from the DOWN point, so a drag
                    // adds up in small moves.
                    overlay.updateCropWindow(edge, event.getX() - lastX, event.getY() - lastY);
                    break;
                default:
                    edge = 1;
                    break;
            }
            // Also stored on DOWN, so the first MOVE is measured from the touch-down point.
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
