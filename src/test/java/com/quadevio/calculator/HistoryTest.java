/*
 * Robolectric tests of the calculator's history list, each starting MainActivity through
 * ScreenTestBase and pressing real keys. Every '=' adds a row of formula, result and error flag,
 * newest first. Tapping a row puts its result back on the display, and a long press copies it. The
 * tests also check the clean button, the keep_history pref, the twenty-row cap of HistoryDatabase
 * and the image on the drawer handle.
 */
package com.quadevio.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import app.calculator.support.HistoryDatabase;

public class HistoryTest extends ScreenTestBase {

    private ListView list() {
        return activity.findViewById(R.id.listViewHistory);
    }

    /**
     * Adapter items are read as raw Maps keyed "formula", "result" and "error", all with String
     * values.
     */
    private Map row(int position) {
        return (Map) list().getAdapter().getItem(position);
    }

    /**
     * performItemClick only reaches the plain item-click listener, so a long press calls the
     * long-click listener directly. A null view is passed, and the position doubles as the row id.
     */
    private void tap(int position, boolean longPress) {
        ListView list = list();
        if (longPress) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        } else {
            list.performItemClick(null, position, position);
        }
    }

    @Test
    public void eachEqualsIsStoredNewestFirstAndListed() {
        start();
        // This gives two rows, 1234 + 1 and 7 ÷ 0. The division comes later, so it is row 0.
        press("1234+1=7/0=");
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("7 ÷ 0 = ", row(0).get("formula"));
        assertEquals("ERROR", row(0).get("result"));
        assertEquals("1", row(0).get("error"));
        assertEquals("1234 + 1 = ", row(1).get("formula"));
        // The result is stored with its grouping comma, while the error flag is the string "1" or
        // "0".
        assertEquals("1,235", row(1).get("result"));
        assertEquals("0", row(1).get("error"));
    }

    @Test
    public void tapReinsertsAnErrorFreeResultAndLongPressCopiesIt() {
        start();
        press("1234+1=7/0=C");
        // Row 0 is the ERROR row; tapping it leaves the cleared display at "0", while the
        // error-free row 1 puts back 1,235.
        tap(0, false);
        assertEquals("0", result());
        tap(1, false);
        assertEquals("1,235", result());

        tap(1, true);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the bare number "1235", not the "1,235" shown on screen.
        assertEquals("1235", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cleanButtonAndKeepHistoryPref() {
        start();
        press("1+1=");
        // Destroying and rebuilding the activity shows that the row outlives the activity in
        // storage.
        controller.pause().stop().destroy();
        start();
        assertEquals(1, list().getAdapter().getCount());

        activity.findViewById(R.id.buttonCleanHistory).performClick();
        assertEquals(0, list().getAdapter().getCount());

        press("2+2=");
        // With keep_history false, the next start lists nothing, even though a 2+2 row was just
        // added.
        prefs().edit().putBoolean("keep_history", false).commit();
        start();
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void onlyTheTwentyNewestRowsAreKept() {
        // HistoryDatabase is used directly here, without any activity.
        HistoryDatabase db = new HistoryDatabase(RuntimeEnvironment.getApplication());
        // Twenty-one rows are one over the cap, so row "1" is dropped and index 19 holds "2".
        for (int i = 1; i <= 21; i++) {
            db.addHistory(i + " = ", String.valueOf(i), "0");
        }
        List rows = db.getHistory();
        assertEquals(20, rows.size());
        assertEquals("21", ((Map) rows.get(0)).get("result"));
        assertEquals("2", ((Map) rows.get(19)).get("result"));
        // clearHistory returns how many rows it deleted.
        assertEquals(20, db.clearHistory());
    }

    @Test
    public void drawerStartsOpenAndHandleFollowsIt() {
        start();
        SlidingDrawer drawer = activity.findViewById(R.id.slidingDrawer);
        assertTrue(drawer.isOpened());
        // A closed drawer shows the up handle and an open one the down handle.
        drawer.close();
        assertEquals(R.drawable.btn_sliding_drawerhandle_up, handleImage());
        drawer.open();
        assertEquals(R.drawable.btn_sliding_drawerhandle_down, handleImage());
    }

    private int handleImage() {
        ImageButton handle = activity.findViewById(R.id.button_sliding_drawerhandle);
        // The Robolectric shadow gives the resource id the drawable was loaded from.
        return shadowOf(handle.getDrawable()).getCreatedFromResId();
    }
}
