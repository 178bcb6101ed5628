package app.interpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * The Material FastOutSlowIn curve, as AndroidX's interpolator library gives it.
 */
public class FastOutSlowInEasing extends FastOutSlowInInterpolator {
}
