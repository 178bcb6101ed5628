/*
 * Tests SettingActivity and the way MainActivity applies what it saves. Stored prefs must show in
 * the buttons and checkboxes, and unsaved edits must be dropped on back. The choice dialogs mark
 * the current pick, and the style pager and colour wheel update ColorPageFragment's static color
 * and rainbow fields. Save writes the prefs and returns RESULT_OK, which MainActivity applies when
 * it receives the result. openSettings fills the settings field that label, box and choose read,
 * so it must run first.
 */
package com.quadevio.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.quadevio.calculator.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import preview.ColorPageFragment;

public class SettingsTest extends ScreenTestBase {

    private SettingActivity settings;

    private SettingActivity openSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
        // The activity is built from an explicit intent; the last test instead reuses the intent
        // MainActivity started.
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        return settings;
    }

    private String label(int id) {
        return ((Button) settings.findViewById(id)).getText().toString();
    }

    private CheckBox box(int id) {
        return settings.findViewById(id);
    }

    /**
     * Opens a choice dialog, picks an item and gives the item that was checked on opening.
     */
    private int choose(int buttonId, int item) {
        // The checked position is read before the click, so it is the choice marked on opening.
        settings.findViewById(buttonId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        int checked = dialog.getListView().getCheckedItemPosition();
        shadowOf(dialog).clickOnItem(item);
        // Resetting clears the latest-dialog record, so a later choose cannot pick up this dialog
        // again.
        ShadowAlertDialog.reset();
        return checked;
    }

    @Test
    public void everyPrefShowsInItsWidget() {
        // Every key is committed before the screen opens, using the same types the activity reads:
        // strings for mode, lucky_icon and orientation, an int for style and booleans for the
        // rest.
        prefs().edit().putString("mode", "formula").putString("lucky_icon", "500").putString("orientation", "land")
                .putInt("style", 2).putBoolean("RAINBOW", true).putBoolean("BEEP", true).putBoolean("VIBRATE", true)
                .putBoolean("keep_screen", true).putBoolean("keep_history", false).putBoolean("comma", false).commit();
        openSettings();
        assertEquals("Formula", label(R.id.buttonMode));
        assertEquals("500", label(R.id.buttonLuckyIcon));
        assertEquals("Landscape", label(R.id.buttonOrientation));
        // A style of 2 selects pager page 2.
        assertEquals(2, ((ViewPager2) settings.findViewById(R.id.container)).getCurrentItem());
        assertTrue(box(R.id.checkBoxRainbow).isChecked() && box(R.id.checkBoxBeep).isChecked()
                && box(R.id.checkBoxVibrate).isChecked() && box(R.id.checkBoxKeepScreen).isChecked());
        assertFalse(box(R.id.checkBoxKeepHistory).isChecked() || box(R.id.checkBoxComma).isChecked());
    }

    @Test
    public void defaultsShowAndBackDiscardsEdits() {
        openSettings();
        // With no prefs stored, these are the defaults: keep_history and comma start checked, and
        // beep starts unchecked.
        assertEquals("Tradition", label(R.id.buttonMode));
        assertEquals("No lucky icon", label(R.id.buttonLuckyIcon));
        assertEquals("Portrait", label(R.id.buttonOrientation));
        assertTrue(box(R.id.checkBoxKeepHistory).isChecked() && box(R.id.checkBoxComma).isChecked());
        assertFalse(box(R.id.checkBoxBeep).isChecked());

        // Edits stay in the widgets only, so going back finishes with RESULT_CANCELED and writes
        // no key.
        box(R.id.checkBoxBeep).setChecked(true);
        choose(R.id.buttonMode, 1);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertFalse(prefs().contains("BEEP") || prefs().contains("mode"));
    }

    @Test
    public void choiceDialogsCheckTheCurrentChoiceAndRelabel() {
        openSettings();
        // The first open marks item 0; after item 1 is picked, the next open marks 1 and the label
        // reads "Formula".
        assertEquals(0, choose(R.id.buttonMode, 1));
        assertEquals("Formula", label(R.id.buttonMode));
        assertEquals(1, choose(R.id.buttonMode, 1));

        assertEquals(0, choose(R.id.buttonLuckyIcon, 2));
        assertEquals("Good fortune", label(R.id.buttonLuckyIcon));
        // On the lucky-icon dialog, item 2 was the choice marked on reopening; item 3 is picked
        // without its label being checked.
        assertEquals(2, choose(R.id.buttonLuckyIcon, 3));
        assertEquals(0, choose(R.id.buttonOrientation, 2));
        assertEquals("Auto rotate", label(R.id.buttonOrientation));
    }

    @Test
    public void stylePagerPreviewsFollowPickerAndRainbow() {
        prefs().edit().putInt("style", 1).commit();
        openSettings();
        ViewPager2 pager = settings.findViewById(R.id.container);
        // The four styles give four pages and four tab dots.
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(4, ((TabLayout) settings.findViewById(R.id.tabDots)).getTabCount());
        assertEquals(1, pager.getCurrentItem());

        View wheel = ((ViewGroup) settings.findViewById(R.id.linearLayoutColorPickerWheel)).getChildAt(0);
        // ColorPageFragment.color is static and outlives a test, so only its change is asserted,
        // not an exact value.
        int before = ColorPageFragment.color;
        long now = SystemClock.uptimeMillis();
        // A touch at x = 5, halfway down the wheel, must pick a new colour.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, wheel.getHeight() / 2f, 0));
        assertTrue(before != ColorPageFragment.color);

        // Checking rainbow sets the static flag and gives the visible page a GradientDrawable
        // background.
        box(R.id.checkBoxRainbow).setChecked(true);
        assertTrue(ColorPageFragment.rainbow);
        View page = settings.findViewById(R.id.linearLayoutColorPage);
        assertTrue(page.getBackground() instanceof GradientDrawable);

        // Jumping without smooth scroll and then idling the main looper lets page 3's fragment be
        // created. ViewPager2 tags that fragment "f3".
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        View lastPage = settings.getSupportFragmentManager().findFragmentByTag("f3").getView();
        assertTrue(lastPage.getBackground() instanceof GradientDrawable);
        // Save stores the current page as the style, along with the static colour and the rainbow
        // flag.
        settings.findViewById(R.id.buttonSave).performClick();
        assertEquals(3, prefs().getInt("style", 0));
        assertEquals(ColorPageFragment.color, prefs().getInt("color", 0));
        assertTrue(prefs().getBoolean("RAINBOW", false));
    }

    @Test
    public void mailMarketLinksAndBanner() {
        openSettings();
        settings.findViewById(R.id.buttonMail).performClick();
        // The mail intent is wrapped in a chooser whose EXTRA_INTENT is the ACTION_SEND carrying
        // the subject.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Feedback on Calculator1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        View buy = settings.findViewById(R.id.buttonBuyDonate);
        // The buy button is hidden, but performClick still runs its listener.
        assertEquals(View.GONE, buy.getVisibility());
        buy.performClick();
        assertEquals("market://details?id=com.quadevio.calculatorpro", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.buttonComments).performClick();
        assertEquals("market://details?id=com.quadevio.calculator", shadowOf(settings).getNextStartedActivity().getDataString());
        assertTrue(settings.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void savedSettingsTakeEffectOnTheMainScreen() {
        start();
        press("12");
        activity.findViewById(R.id.button_setting).performClick();
        // The intent MainActivity started for a result is reused to build the screen and later
        // passed to receiveResult.
        Intent toSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
        // Item 1 in each dialog gives Formula mode, the icon_nt50 lucky icon and Landscape.
        choose(R.id.buttonMode, 1);
        choose(R.id.buttonLuckyIcon, 1);
        choose(R.id.buttonOrientation, 1);
        box(R.id.checkBoxKeepScreen).setChecked(true);
        box(R.id.checkBoxRainbow).setChecked(true);
        settings.findViewById(R.id.buttonSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());

        // Applying the result clears the typed "12" to "0" and applies each choice. Formula mode
        // hides MC and shows the parentheses, and the rainbow background comes with key alpha 130.
        shadowOf(activity).receiveResult(toSettings, Activity.RESULT_OK, null);
        assertEquals("0", result());
        assertEquals(View.GONE, activity.findViewById(R.id.button_mc).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_parenthesis_left).getVisibility());
        ImageView lucky = activity.findViewById(R.id.imageViewLuckyIcon);
        assertEquals(View.VISIBLE, lucky.getVisibility());
        assertEquals(R.drawable.icon_nt50, shadowOf(lucky.getDrawable()).getCreatedFromResId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(activity.findViewById(R.id.frameLayoutRoot).getBackground() instanceof GradientDrawable);
        assertEquals(130, activity.findViewById(R.id.button_7).getBackground().getAlpha());

        // These prefs are written directly, without the settings screen; a second result must undo
        // mode, icon and rainbow, even with "(5" typed.
        prefs().edit().putString("mode", "tradition").putString("lucky_icon", "none").putBoolean("RAINBOW", false).commit();
        press("(5");
        shadowOf(activity).receiveResult(toSettings, Activity.RESULT_OK, null);
        assertEquals("0", result());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_mc).getVisibility());
        assertEquals(View.GONE, lucky.getVisibility());
        assertFalse(activity.findViewById(R.id.frameLayoutRoot).getBackground() instanceof GradientDrawable);
        assertEquals(255, activity.findViewById(R.id.button_7).getBackground().getAlpha());
        // The normal state of button_0's background is a bitmap 128 px wide.
        assertEquals(128, ((BitmapDrawable) activity.findViewById(R.id.button_0).getBackground().getCurrent()).getBitmap().getWidth());
    }
}
