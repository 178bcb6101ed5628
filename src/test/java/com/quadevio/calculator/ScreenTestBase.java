/*
 * Base for the screen tests. It runs each test under Robolectric, builds MainActivity through its
 * full launch lifecycle and keeps the controller and activity in fields that subclasses read.
 * press turns a string into clicks on the real buttons, and result and upper read the two display
 * TextViews. start must run before press, result or upper, because they all use the activity
 * field.
 */
package com.quadevio.calculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as the launcher would and presses its real keys.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * This is the "setting" preferences file in private mode; tests write it to decide what the
     * screens read.
     */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /**
     * Every activity start installs the process-wide CrashHandler, whose System.exit would end the
     * test JVM on a stray exception in a later test.
     */
    @After
    public void dropCrashHandler() {
        // JUnit runs this after every test, even a failing one.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible, so its views exist. Each call replaces both fields without destroying the
        // previous activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Keys by character: digits, '.', '+', '-', '*', '/', '=', '%', 'C' clear, 'n' sign, 'd' delete,
     * '(' and ')', and the memory keys as 'c' MC, 'r' MR, 's' MS, 'p' M+, 'm' M-.
     */
    protected void press(String keys) {
        // Keys are clicked in order, and an unknown character throws only when reached, after the
        // earlier keys have already been pressed.
        for (char key : keys.toCharArray()) {
            activity.findViewById(id(key)).performClick();
        }
    }

    /**
     * Case matters here: 'C' is clear while 'c' is MC.
     */
    protected static int id(char key) {
        switch (key) {
            case '0': return R.id.button_0;
            case '1': return R.id.button_1;
            case '2': return R.id.button_2;
            case '3': return R.id.button_3;
            case '4': return R.id.button_4;
            case '5': return R.id.button_5;
            case '6': return R.id.button_6;
            case '7': return R.id.button_7;
            case '8': return R.id.button_8;
            case '9': return R.id.button_9;
            case '.': return R.id.button_point;
            case '+': return R.id.button_add;
            case '-': return R.id.button_minus;
            case '*': return R.id.button_time;
            case '/': return R.id.button_divide;
            case '=': return R.id.button_equal;
            case '%': return R.id.button_percent;
            case 'C': return R.id.button_clean;
            case 'n': return R.id.button_plus_or_minus;
            case 'd': return R.id.button_del;
            case '(': return R.id.button_parenthesis_left;
            case ')': return R.id.button_parenthesis_right;
            case 'c': return R.id.button_mc;
            case 'r': return R.id.button_mr;
            case 's': return R.id.button_ms;
            case 'p': return R.id.button_mp;
            case 'm': return R.id.button_mm;
            default: throw new IllegalArgumentException("no key " + key);
        }
    }

    protected String result() {
        // The tests treat textView2 as the main result line and textView1 as the upper line.
        return ((TextView) activity.findViewById(R.id.textView2)).getText().toString();
    }

    protected String upper() {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }
}
