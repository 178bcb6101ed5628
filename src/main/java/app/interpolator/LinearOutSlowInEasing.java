package app.interpolator;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * The Material LinearOutSlowIn curve, as AndroidX's interpolator library gives it.
 */
public class LinearOutSlowInEasing extends LinearOutSlowInInterpolator {
}
