/*
 * Each pager page shows two preview keys on a background that is either a six-stop left-to-right
 * gradient or the bg drawable tinted with the chosen color. The choice is held in static fields
 * shared by all pages. applySettings updates those fields and redraws its own page, and pages the
 * pager creates later pick up the fields in onCreateView.
 */
package preview;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quadevio.calculator.R;

import app.calculator.support.ButtonStyles;

/**
 * One page of the settings style pager: keys of button style "position" (0 to 3) on the
 * background the main screen would show, in the chosen color or the rainbow gradient.
 */
public class ColorPageFragment extends Fragment {
    /**
     * The choices the next page drawn shows; SettingActivity seeds them from the saved prefs.
     */
    public static int color;
    /**
     * Static and shared, so one applySettings call also sets what every later page draws.
     */
    public static boolean rainbow;

    /**
     * Pages are built through here so the style position lives in the arguments and is still there
     * when the fragment is recreated.
     */
    public static ColorPageFragment newInstance(int position) {
        ColorPageFragment fragment = new ColorPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.color_page, container, false);
        // Reads the shared color and rainbow fields, not per-page arguments, so a recreated page
        // shows the latest choice.
        draw(view, rainbow, color, requireArguments().getInt("position"));
        return view;
    }

    /**
     * The fields are written before the redraw so that pages created afterwards match this one.
     * This page is redrawn only when its view exists, using the given position rather than the one
     * in its arguments.
     */
    public void applySettings(boolean rainbow, int color, int position) {
        ColorPageFragment.rainbow = rainbow;
        ColorPageFragment.color = color;
        if (getView() != null) {
            draw(getView(), rainbow, color, position);
        }
    }

    /**
     * Paints the page as MainActivity.applyTheme paints the main screen.
     */
    private void draw(View view, boolean rainbow, int color, int position) {
        View page = view.findViewById(R.id.linearLayoutColorPage);
        if (rainbow) {
            page.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000}));
        } else {
            page.setBackgroundResource(R.drawable.bg);
            // MULTIPLY scales each channel of the freshly set bg drawable by the chosen color,
            // which tints it.
            page.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }
        // Both keys get the same color, position and rainbow flag and differ only in the boolean
        // that is false here and true for the long key.
        view.findViewById(R.id.imageButtonPreviewKey).setBackground(
                ButtonStyles.createButtonBackground(color, position, requireActivity(), false, rainbow));
        view.findViewById(R.id.imageButtonPreviewLongKey).setBackground(
                ButtonStyles.createButtonBackground(color, position, requireActivity(), true, rainbow));
    }
}
