package app.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

import com.quadevio.calculator.MyApp;

/**
 * This class allows you to create a state drawable that will take a resource Bitmap and tint it
 * with a color or other types of ColorFilter.
 */
public class TintedBitmapStateDrawable extends StateListDrawable {

  /**
   * Adds a state to the tinted Bitmap state drawable
   *
   * @param nextState The next state.
   * @param drawable The drawable to be tinted.
   * @param colorFilter The PorterDuffColorFilter that will be used for this state
   */
  public void addState(
      int[] nextState, Drawable drawable, PorterDuffColorFilter colorFilter) {
    // The drawable must be a BitmapDrawable, or the cast throws.
    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    Paint paint = new Paint();
    paint.setColorFilter(colorFilter);
    DisplayMetrics metrics = MyApp.getAppContext().getResources().getDisplayMetrics();
    // The size is the bitmap scaled to the display density, so the copy matches the on-screen size
    // of the source.
    int width = bitmap.getScaledWidth(metrics);
    int height = bitmap.getScaledHeight(metrics);
    // Create a new blank Bitmap.
    Bitmap newBitmap = Bitmap.createBitmap(metrics, width,
            height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(newBitmap);
    // The paint's color filter tints during this copy. The stored drawable is already tinted and
    // the source bitmap is left unchanged.
    canvas.drawBitmap(bitmap, 0, 0, paint);
    BitmapDrawable newDrawable = new BitmapDrawable(MyApp.getAppContext().getResources(), newBitmap);
    // Each call adds another state. StateListDrawable uses the first added state that matches, so
    // the order of calls matters.
    addState(nextState, newDrawable);
  }
}
