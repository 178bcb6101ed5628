/*
 * Builds a two-state button background from drawables looked up by name. The style number and the
 * separated flag pick a released and a pressed image, and both go into one
 * TintedBitmapStateDrawable with the same multiply color filter.
 */
package app.calculator.support;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import app.drawable.TintedBitmapStateDrawable;

public abstract class ButtonStyles {

    public static TintedBitmapStateDrawable createButtonBackground(int color, int style, Activity a, boolean separated, boolean rainbow) {

        TintedBitmapStateDrawable tintedBitmapStateDrawable = new TintedBitmapStateDrawable();

        int pressedRes, releasedRes;

        // Separated buttons use the long image set. For example, style 3 gives
        // "icon_btn_long_bg_3" and "icon_btn_long_bg_3_d", or "icon_btn_bg_3" and
        // "icon_btn_bg_3_d" otherwise; getIdentifier returns 0 when no such drawable exists.
        if (separated) {

            releasedRes = a.getResources().getIdentifier("icon_btn_long_bg_" + style, "drawable", a.getPackageName());
            pressedRes = a.getResources().getIdentifier("icon_btn_long_bg_" + style + "_d", "drawable", a.getPackageName());

        } else {

            releasedRes = a.getResources().getIdentifier("icon_btn_bg_" + style, "drawable", a.getPackageName());
            pressedRes = a.getResources().getIdentifier("icon_btn_bg_" + style + "_d", "drawable", a.getPackageName());

        }

        if (rainbow) {
            tintedBitmapStateDrawable.setAlpha(130);
        }

        // MULTIPLY scales each color channel by the given color, so white parts take the tint and
        // black parts stay black.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);

        tintedBitmapStateDrawable.addState(new int[]{android.R.attr.state_pressed}, a.getResources().getDrawable(pressedRes), porterDuffColorFilter);

        tintedBitmapStateDrawable.addState(new int[]{}, a.getResources().getDrawable(releasedRes), porterDuffColorFilter);

        return tintedBitmapStateDrawable;

    }

}
