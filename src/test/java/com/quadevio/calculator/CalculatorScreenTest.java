/*
 * Runs the main calculator screen through ScreenTestBase. Each test may set prefs before start(),
 * types key strings with press() and reads the shown values back with result() and upper(). The
 * tests cover chained operators in tradition mode, percent, sign and delete, division by zero,
 * operator highlighting, the entry length cap, formula precedence and parentheses, memory keys,
 * separators, the copy and paste bar, sound and vibration prefs, state kept across recreation, and
 * the settings launch.
 */
package com.quadevio.calculator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;

import com.quadevio.calculator.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CalculatorScreenTest extends ScreenTestBase {

    /**
     * Uses the Robolectric shadow of the button's drawable to get the resource it was created
     * from. That is how a test tells a plain operator image from its _s variant.
     */
    private int imageOf(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void traditionModeRepeatsEqualsAndChainsOperators() {
        start();
        press("12+3=");
        assertEquals("15", result());
        // A repeated equals repeats the last operation, so 15 + 3 gives 18.
        press("=");
        assertEquals("18", result());
        // A second operator first evaluates the pending one, so 2 + 3 shows 5 before the multiply
        // waits for its operand, and 5 * 4 = 20.
        press("C2+3*");
        assertEquals("5", result());
        press("4=");
        assertEquals("20", result());
    }

    @Test
    public void traditionPercentSignDeleteAndClear() {
        start();
        // Percent with an operation pending takes that share of the first operand: 10% of 200 is
        // 20, and equals then gives 200 + 20 = 220.
        press("200+10%");
        assertEquals("20", result());
        press("=");
        assertEquals("220", result());
        // With nothing pending, 50% is just 50 / 100.
        press("C50%");
        assertEquals("0.5", result());
        press("C12n");
        assertEquals("-12", result());
        // Deleting from -12 leaves -1, and deleting again leaves 0 rather than a bare minus sign.
        press("d");
        assertEquals("-1", result());
        press("d");
        assertEquals("0", result());
        press("45");
        // A long press on delete clears the whole entry, not just one digit.
        activity.findViewById(R.id.button_del).performLongClick();
        assertEquals("0", result());
    }

    @Test
    public void divisionByZeroShowsErrorAndNextDigitStartsAfresh() {
        start();
        press("7/0=");
        assertEquals("ERROR", result());
        // An operator after ERROR leaves ERROR shown, but the next digit starts a new entry.
        press("+");
        assertEquals("ERROR", result());
        press("5");
        assertEquals("5", result());
        press("/8=");
        assertEquals("0.625", result());
        press("C0/3=");
        assertEquals("0", result());
    }

    @Test
    public void pendingOperatorKeyShowsItsHighlightedImage() {
        start();
        press("2+");
        // Only the operator waiting for its operand shows the _s image. Pressing another operator
        // or equals returns it to plain.
        assertEquals(R.drawable.btn_add_s, imageOf(R.id.button_add));
        press("*");
        assertEquals(R.drawable.btn_add, imageOf(R.id.button_add));
        assertEquals(R.drawable.btn_time_s, imageOf(R.id.button_time));
        press("3=");
        assertEquals(R.drawable.btn_time, imageOf(R.id.button_time));
    }

    @Test
    public void entryStopsAtThirtyCharacters() {
        // Separators are turned off so that they do not count toward the length. Thirty-four
        // digits are typed and only thirty are kept.
        prefs().edit().putBoolean("comma", false).commit();
        start();
        press("1111111111111111111111111111111111");
        assertEquals(30, result().length());
    }

    @Test
    public void formulaModeFollowsPrecedenceAndParentheses() {
        prefs().edit().putString("mode", "formula").commit();
        start();
        press("(2+3)*4=");
        assertEquals("20", result());
        // Multiplication binds first, 2 + 3 * 4 = 14, while 8 - 3 + 2 is evaluated left to right
        // to 7.
        press("C2+3*4=");
        assertEquals("14", result());
        press("C8-3+2=");
        assertEquals("7", result());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_parenthesis_left).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_ms).getVisibility());
    }

    @Test
    public void formulaModeWrapsNegativesDropsTrailingOperatorsAndClosesParentheses() {
        prefs().edit().putString("mode", "formula").commit();
        start();
        press("5n");
        // Negating in formula mode opens a bracket around the number, and the entry is shown as "
        // ( -5 ) " once an operator follows. -5 + 1 gives -4.
        assertEquals(" ( ", upper());
        press("+1");
        assertEquals(" ( -5 )  + ", upper());
        press("=");
        assertEquals("-4", result());
        // The trailing multiply is dropped and the open bracket is closed, so (2 + 3 gives 5.
        press("C(2+3*=");
        assertEquals("5", result());
        // A closing bracket with none open adds nothing to the expression.
        press("C2)");
        assertEquals("", upper());
        press("C50%+1=");
        // 50% becomes 0.5, so 0.5 + 1 = 1.5. A lone 1234% is shown literally, with its separator.
        assertEquals("1.5", result());
        press("C1234%");
        assertEquals("1,234%", result());
        press("C7/0=");
        assertEquals("ERROR", result());
    }

    @Test
    public void memoryKeysStoreAddSubtractRecallAndClear() {
        start();
        press("5s");
        assertEquals("M:5", upper());
        // Memory runs 5, then 5 + 3 = 8, then 8 - 2 = 6. Clearing the entry leaves the memory
        // alone.
        press("C3p");
        assertEquals("M:8", upper());
        press("2m");
        assertEquals("M:6", upper());
        press("C");
        assertEquals("0", result());
        press("r");
        assertEquals("6", result());
        // With 2 + 3 pending, storing saves the evaluated 5, not the 3 on screen. After the memory
        // is cleared, recall gives 0.
        press("C2+3s");
        assertEquals("M:5", upper());
        press("c");
        assertEquals("", upper());
        press("r");
        assertEquals("0", result());
    }

    @Test
    public void thousandsSeparatorsFollowThePref() {
        start();
        press("1234567");
        assertEquals("1,234,567", result());
        // Negation and a decimal part keep the grouping on the integer part.
        press("n.5");
        assertEquals("-1,234,567.5", result());

        // The pref is read again during entry, so no restart is needed for the change to show.
        prefs().edit().putBoolean("comma", false).commit();
        press("C1234567");
        assertEquals("1234567", result());
    }

    @Test
    public void copyAndPasteThroughTheBar() {
        start();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        View bar = activity.findViewById(R.id.linearLayoutCopyPasteAlert);
        press("1234567");
        activity.findViewById(R.id.textView2).performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        activity.findViewById(R.id.buttonCopy).performClick();
        // The clipboard gets the digits without separators.
        assertEquals("1234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, bar.getVisibility());

        clipboard.setPrimaryClip(ClipData.newPlainText("n", "-42"));
        activity.findViewById(R.id.buttonPaste).performClick();
        assertEquals("-42", result());

        for (String bad : new String[]{"abc", "1E5"}) {
            // Resetting before each paste means the toast checked comes from that paste. Letters
            // and exponent form are both refused, and the display keeps -42.
            ShadowToast.reset();
            clipboard.setPrimaryClip(ClipData.newPlainText("n", bad));
            activity.findViewById(R.id.buttonPaste).performClick();
            assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
            assertEquals("-42", result());
        }

        activity.findViewById(R.id.textView2).performLongClick();
        bar.performClick();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void keysBeepAndVibrateBehindTheirPrefs() {
        // The provider gives every data source empty media info, so the shadow player can prepare
        // whatever sound file the activity sets.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        start();
        press("1");
        MediaPlayer beep = ReflectionHelpers.getField(activity, "beepPlayer");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // With both prefs off, the player is prepared but never started, and nothing vibrates.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(beep).getState());
        assertEquals(false, shadowOf(vibrator).isVibrating());

        // The prefs are read on each key press, so the very next key beeps and vibrates for 120
        // ms.
        prefs().edit().putBoolean("BEEP", true).putBoolean("VIBRATE", true).commit();
        press("2");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).getState());
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void entryExpressionMemoryAndModeSurviveRecreation() {
        prefs().edit().putString("mode", "formula").commit();
        start();
        press("(12+3");
        // Recreating keeps the formula line, the typed 3 and the open bracket, so ")=" still gives
        // 15.
        controller.recreate();
        activity = controller.get();
        assertEquals(" ( 12 + ", upper());
        assertEquals("3", result());
        press(")=");
        assertEquals("15", result());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_parenthesis_right).getVisibility());

        prefs().edit().putString("mode", "tradition").commit();
        start();
        press("9sC4+");
        controller.recreate();
        activity = controller.get();
        // The stored 9 and the pending 4 + survive recreation. Recall replaces the typed 1, so
        // equals gives 4 + 9 = 13.
        press("1r=");
        assertEquals("13", result());
    }

    @Test
    public void settingsKeyStartsSettingsForResult() {
        start();
        press("12");
        activity.findViewById(R.id.button_setting).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), started.intent.getComponent().getClassName());
        // The settings screen starts for a result with request code 1 and the grow animation.
        assertEquals(1, started.requestCode);
        assertEquals(R.anim.grow_from_bottomleft_to_topright, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }
}
