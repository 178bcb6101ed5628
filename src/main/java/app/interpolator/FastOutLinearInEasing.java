package app.interpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

/**
 * The Material FastOutLinearIn curve, as AndroidX's interpolator library gives it.
 */
public class FastOutLinearInEasing extends FastOutLinearInInterpolator {
}
