/*
 * Linear interpolation helpers, plus shared interpolator instances created once at class load.
 */
package app.motion;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/** Shared interpolators and interpolation helpers for animations. */
public abstract class MotionUtils {

  public static float lerp(float startValue, float endValue, float fraction) {
    // lerp(10, 20, 0.25) gives 12.5; fractions outside 0..1 extrapolate past the ends.
    return startValue + fraction * (endValue - startValue);
  }

  public static float clampedLerp(
      float startValue, float endValue, float startFraction, float endFraction, float fraction) {
    // clampedLerp(0, 100, 0.2, 0.6, 0.4) remaps 0.4 to 0.5 and gives 50. When startFraction equals
    // endFraction, the two checks cover every fraction, so the division is never by zero.
    if (fraction <= startFraction) {
      return startValue;
    }
    if (fraction >= endFraction) {
      return endValue;
    }
    return lerp(startValue, endValue, (fraction - startFraction) / (endFraction - startFraction));
  }

  public static int lerpInt(int startValue, int endValue, float fraction) {
    // Math.round rounds halves up: lerpInt(0, 10, 0.25) gives 3, but lerpInt(10, 0, 0.25) gives 8
    // because round(-2.5) is -2.
    return startValue + Math.round(fraction * (endValue - startValue));
  }

  public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
  public static final TimeInterpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
  public static final TimeInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();
  public static final TimeInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
  public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();
}
