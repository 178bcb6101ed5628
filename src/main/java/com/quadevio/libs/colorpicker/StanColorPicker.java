/*
 * Builds an HSV color chooser from two custom views: a hue and saturation wheel placed in one
 * layout and a brightness slider in another. A touch on the wheel yields a full-brightness color,
 * which the wheel hands to the slider; the slider keeps its own value component, rebuilds its
 * gradient and reports the combined color. Slider touches change only the value and report the
 * same way, so every color the caller's listener receives comes through the slider. Both views
 * render from bitmaps built in onSizeChanged and draw nothing before layout.
 */
package com.quadevio.libs.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A ColorPicker that allows the selection of any RGB color.
 */
public class StanColorPicker {
  private int selectedColor;
  private StanColorWheel colorWheel;
  private StanValueSlider valueSlider;

  public interface ColorListener {
    public void onColorChanged(Integer color);
  }

  public StanColorPicker(LinearLayout colorWheelLayout, LinearLayout valueSliderLayout, Context context,
      int initialColor, final ColorListener listener) {
	this.selectedColor = initialColor;
	
	colorWheel = new StanColorWheel(context);
    valueSlider = new StanValueSlider(context);

    float density = context.getResources().getDisplayMetrics().density;
    int padding = (int) (1 * density);
    
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
    		ViewGroup.LayoutParams.MATCH_PARENT);
    // Wheel changes keep the slider's current brightness (keepValue true).
    colorWheel.setListener(new ColorListener() {

      @Override
      public void onColorChanged(Integer color) {
        valueSlider.setColor(color, true);
      }
    });
    // Only positions the crosshair; it does not notify the listener.
    colorWheel.setColor(initialColor);
    colorWheelLayout.addView(colorWheel, params);
    
    // The value slider is wrapped to give it a white background.
    FrameLayout wrapper = new FrameLayout(context);
    wrapper.setBackgroundColor(Color.WHITE);
    wrapper.setPadding(padding, padding, padding, padding);
    valueSliderLayout.addView(wrapper);
    
    // Runs before the slider listener is attached, so construction never calls the caller's
    // listener; the slider has no bitmap yet, so its rebuild is skipped too.
    valueSlider.setColor(initialColor, false);
    valueSlider.setListener(new ColorListener() {

      @Override
      public void onColorChanged(Integer color) {
    	selectedColor = color;
      	listener.onColorChanged(selectedColor);
      }
    });
    wrapper.addView(valueSlider);
  }

  /**
   * The View that displays the color wheel.
   */
  private static class StanColorWheel extends View {
    /**
     * Wheel sampled at one cell per pixelScale bitmap pixels, filled row by row with wheelWidth
     * cells per row.
     */
    private int[] wheelColors;
    private int[] pixels;	// Pixels of the rendered bitmap.
    private Bitmap bitmap;
    private Rect bounds;
    
    private final Context context;
    private ColorListener listener;
    private Paint paint = new Paint();  // Used to draw the crosshair.

    private float saturationRadius;
    
    private int wheelWidth, wheelHeight, pixelScale;	// Auxiliary variables that are specific to the color wheel pixel map.
    /**
     * Radii in cell units: inside innerRadius the wheel is opaque, and between innerRadius and
     * outerRadius alpha fades to zero.
     */
    private float outerRadius, innerRadius, ringWidth;
    
    /**
     * Touches change only hue and saturation; the value slot set by setColor is not drawn by the
     * wheel.
     */
    float[] hsv = new float[] { 0, 0, 1};  // HSV of the selected color.
    private float center;
    private Point thumbPosition = new Point();

    private int thumbRadius, crosshairSize;
    
    public StanColorWheel(Context context) {
      super(context);
      this.context = context;
      initDensity();
    }

    public StanColorWheel(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      initDensity();
    }

    public StanColorWheel(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.context = context;
      initDensity();
    }

    // This function assumes that the dimensions of the bitmap have been initialized.
    private void rebuildBitmap() {
    	// y starts one above the top row because the first loop pass increments it, so cell (col,
    	// row) sits at x = col - outerRadius, y = row - outerRadius + 1 relative to the center.
    	int x = 0, y = (int) -outerRadius, i = 0;

    	float[] hsvColor = new float[] { 0, 0, 1};
    	int width = bounds.width(), height = bounds.height();
    
    	for (i = 0; i < wheelColors.length; i++) {
    		if (i % wheelWidth == 0) {
        		x = (int) -outerRadius;
        		y++;
        	}
    		else {
    			x++;
    		}
    		
    		double distance = Math.sqrt((x * x) + (y * y));
    		if (distance <= outerRadius) {
    			// atan2 gives -180 to 180 degrees, so adding 180 maps hue to 0 to 360; a cell
    			// right of center (y 0, x positive) gets hue 180.
    			hsvColor[0] = (float) (Math.atan2(y, x) / Math.PI * 180) + 180;
    			hsvColor[1] = (float) (distance / innerRadius);
	          
    			int alpha = 255;
	
    			if (!(distance <= innerRadius)) {
    				// Linear fade across the ring: with outerRadius 50, innerRadius 48.5 and
    				// ringWidth 1.5, a distance of 49.25 gives alpha 255 - 127 = 128.
    				alpha = 255 - (int) (((distance - innerRadius) / ringWidth) * 255);
    			}
	
    			wheelColors[i] = Color.HSVToColor(alpha, hsvColor);
    		}
    		else {
    			wheelColors[i] = Color.TRANSPARENT;
    		}
		}
    	
    	// Pre-render the pixels of the bitmap.
    	for (x = 0; x < width; x++) {
    		// Clamping covers leftover pixels when the size is not a multiple of pixelScale, e.g.
    		// width 201 with scale 2 gives 100 cells and pixel 200 maps to cell 99.
    		int xPercent = x / pixelScale;
    	    if (xPercent >= wheelWidth) {
    	    	xPercent = wheelWidth - 1;
    	    }
    	    
    		for (y = 0; y < height; y++) {
    			int yPercent = y / pixelScale;
    			if (yPercent >= wheelHeight) {
    				yPercent = wheelHeight - 1;
    			}
    			
    			// The index math relies on a square area, as onMeasure requests: setPixels reads
    			// pixels with stride width, so x selects the bitmap row here, matching the row
    			// xPercent selects in wheelColors.
    			pixels[(x * height) + y] = wheelColors[(xPercent * wheelHeight) + yPercent];
    		}
    	}
    
    	bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    
    	// Redraw with the new bitmap.
    	invalidate();
    }

    private void initDensity() {
        float density = context.getResources().getDisplayMetrics().density;
        
        // Truncated, e.g. density 2.75 gives 2; values below 1 become 1 so the divisions in
        // onSizeChanged never divide by zero.
        pixelScale = (int) (1 * density);	// Bitmap pixels per color wheel cell.
        if (pixelScale == 0) {
        	pixelScale = 1;
        }
        
        // Crosshair arms reach 10 dp from the thumb, and thumbRadius, half that, is the inset kept
        // around the wheel so the crosshair stays inside the view.
        crosshairSize = (int) (10 * density);
        paint.setStrokeWidth((int) (2 * density));
        thumbRadius = crosshairSize / 2;
    }
    
    public int colorAt(int x, int y) {
      int dx = (int) (x - bounds.left - center);
      int dy = (int) (y - bounds.top - center);
      double distance = Math.sqrt(dx * dx + dy * dy);

      float hsvColor[] = new float[] { 0, 0, 1 };
      hsvColor[0] = (float) (Math.atan2(dy, dx) / Math.PI * 180) + 180;
      // Clamped to 0 to 1, so touches beyond the wheel still give full saturation at that angle.
      hsvColor[1] = Math.max(0f, Math.min(1f, (float) (distance / saturationRadius)));
      // Storing hue and saturation moves the crosshair on the next draw; the returned color always
      // has value 1.
      hsv[0] = hsvColor[0];
      hsv[1] = hsvColor[1];
      return Color.HSVToColor(hsvColor);
    }

    public void setColor(int color) {
      Color.colorToHSV(color, hsv);

      invalidate();
    }
    
    public void setListener(ColorListener listener) {
      this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (bitmap == null) {
    	  return;
      }

      // Have the canvas draw the image to draw the color wheel.
      canvas.drawBitmap(bitmap, null, bounds, null);

      // Inverse of colorAt: hue is atan2 plus 180 degrees, so the thumb lies opposite the hue
      // angle, hence the negated cosine and sine; hue 180 at saturation 1 puts it saturationRadius
      // right of center.
      float angleRadians = hsv[0] / 180 * (float) Math.PI;

      thumbPosition.x = bounds.left + (int) (-Math.cos(angleRadians) * hsv[1] * saturationRadius + center);
      thumbPosition.y = bounds.top + (int) (-Math.sin(angleRadians) * hsv[1] * saturationRadius + center);

      canvas.drawLine(thumbPosition.x - crosshairSize, thumbPosition.y, thumbPosition.x + crosshairSize,
          thumbPosition.y, paint);
      canvas.drawLine(thumbPosition.x, thumbPosition.y - crosshairSize, thumbPosition.x, thumbPosition.y
          + crosshairSize, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);

      width = Math.min(width, height);
      height = width;

      this.setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    	super.onSizeChanged(w, h, oldW, oldH);
    	
    	if (w == 0 || h == 0) {
    		return;
    	}
    	
    	// Any exception stops the rebuild and is swallowed.
    	try {
    		// Inset the bounds by thumbRadius on every side.
    		bounds = new Rect(thumbRadius, thumbRadius, w - thumbRadius, h - thumbRadius);
    		bitmap = Bitmap.createBitmap(w - (thumbRadius * 2), h - (thumbRadius * 2), Bitmap.Config.ARGB_8888);
          
    		// Determine saturationRadius based on the space available to the layout.
    		saturationRadius = (center = Math.min(bounds.width(), bounds.height()) / 2) * 0.97f;
    		
    		// center is halved in integers before the 0.97 factor. Example: a 220-pixel view at
    		// density 2 has thumbRadius 10 and 200-pixel bounds, so center 100, saturationRadius
    		// 97, 100 cells per side, outerRadius 50, innerRadius 48.5, ringWidth 1.5.
    		wheelWidth = bounds.width() / pixelScale;
	        wheelHeight = bounds.height() / pixelScale;
	        outerRadius = Math.min(wheelWidth, wheelHeight) / 2;
	        innerRadius = outerRadius * 0.97f;
	        ringWidth = outerRadius - innerRadius;
	        
	    	wheelColors = new int[wheelWidth * wheelHeight];
    		pixels = new int[bounds.width() * bounds.height()];
    		
    		// Rebuild the bitmap for the new dimensions.
    		rebuildBitmap();
    	}
    	catch (Exception e) {
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      // Consuming ACTION_DOWN keeps the following MOVE events coming here; other actions fall
      // through to the superclass.
      case MotionEvent.ACTION_MOVE:
        if (listener != null) {
          listener.onColorChanged(colorAt((int) ev.getX(), (int) ev.getY()));
        }

        invalidate();
        return true;
      }

      return super.onTouchEvent(ev);
    }
  }

  /**
   * A view that displays a value slider for a given color.
   */
  private static class StanValueSlider extends View {
    /**
     * A single row of pixels, stretched vertically when drawn from srcRect into dstRect.
     */
    private Bitmap bitmap;
    private Rect srcRect, dstRect;
    float hsv[] = new float[] { 0, 0, 1 };
    private ColorListener listener;
    private int[] pixels;

    public StanValueSlider(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
    }

    public StanValueSlider(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public StanValueSlider(Context context) {
      super(context);
    }

    // The function assumes that dimensions has been initialized.
    private void rebuildBitmap() {
      if (bitmap == null) {
    	  return;
      }

      int width = this.getWidth();
      float tint[] = new float[3];
      tint[0] = hsv[0];
      tint[1] = hsv[1];
      tint[2] = 1;
      float initialValue = hsv[2];
      
      // With width 200 and value 0.5 the marker is centered on pixel 100.
      int initialValuePixel = (int) (width * initialValue);  // The value of the bitmap pixel that represents the selected color.
      float valueDelta = 1f / width;
      float value = 0f;
      
      for (int x = 0; x < width; x++) {
        // Incremented before use, so pixel x shows value (x + 1) / width and the last pixel is
        // full brightness.
        value += valueDelta;
      
        // A five-pixel band around the marker. The gray level times 0x010101 fills RGB, and
        // subtracting 0x01000000 wraps alpha to 0xFF, e.g. value 0.5 gives level 128 and
        // 0xFF808080.
        if (x >= (initialValuePixel - 2) && x <= (initialValuePixel + 2)) {
          // Opaque gray marker with the inverted brightness.
      	  pixels[x] = (((255 - (int) (255 * value)) * 0x010101) - 0x01000000);
        }
        else {
      	  // Outside the marker, hue and saturation stay fixed and brightness ramps left to right.
      	  tint[2] = value;
          pixels[x] = Color.HSVToColor(tint);
        }
      }
      
      bitmap.setPixels(pixels, 0, width, 0, 0, width, 1);
      
  	  // Redraw with the new bitmap.
  	  invalidate();
    }

    public void setColor(int color, boolean keepValue) {
      // Restored when keepValue is true, so a new wheel color does not reset the brightness.
      float value = hsv[2];
      Color.colorToHSV(color, hsv);

      if (keepValue) {
    	  hsv[2] = value;
      }

      // Fires before the rebuild, even while no bitmap exists yet; value 0.4 with pure red from
      // the wheel reports HSV (0, 1, 0.4).
      if (listener != null) {
        listener.onColorChanged(Color.HSVToColor(hsv));
      }
    	  
      rebuildBitmap();
    }

    public void setListener(ColorListener listener) {
      this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (bitmap != null) {
    	// Have the canvas draw the image to draw the slider bar.
        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
      }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);

      if (w == 0 || h == 0) {
    	  return;
      }

      srcRect = new Rect(0, 0, w, 1);
      dstRect = new Rect(0, 0, w, h);
      bitmap = Bitmap.createBitmap(w, 1, Bitmap.Config.ARGB_8888);
      pixels = new int[w];
      
      rebuildBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
    	// Clamped to the bitmap width, so value runs from 0 to (width - 1) / width; with width 200
    	// a touch at 250 gives 199 and 0.995.
    	int x = Math.max(0, Math.min(bitmap.getWidth() - 1, (int) ev.getX()));
        float value = (float) x / bitmap.getWidth();
        
        // Moves that stay on the same pixel column trigger no callback or rebuild.
        if (hsv[2] != value) {
          hsv[2] = value;
        
          if (listener != null) {
            listener.onColorChanged(Color.HSVToColor(hsv));
          }
          
          rebuildBitmap();
          invalidate();
        }
        
        return true;
      }

      return super.onTouchEvent(ev);
    }
  }
}
