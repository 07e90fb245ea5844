/*
 * Tests the data-field pages: paging by swipe and by button actions, edit mode where fields are
 * chosen and changed, and the layout stored in preferences. It also covers hidden pages being
 * skipped and a relaunch restoring the stored layout. Fields are reached through
 * fieldListeners[area][index], whose type numbers sit in areaFields and index into fieldNames.
 * Edits made in edit mode are saved when edit mode is left; resetLayout brings back the defaults.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyratia.widgets.DataView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

// Issue 5: data-field pages, paging, edit-layout mode and the stored layout.
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends AppRun {

    static DataView field(sTracksActivity a, int area, int index) {
        // The DataView drawn for field index on page area, taken from its listener.
        return (DataView) a.fieldListeners[area][index].view;
    }

    static String text(android.widget.TextView v) {
        // Multi-line button and status texts become one line with '/' between the parts, so prefix
        // and suffix checks can match.
        return v.getText().toString().replace('\n', '/');
    }

    // a finger moving right to left over the pager
    static void swipeLeft(sTracksActivity a) {
        long t = SystemClock.uptimeMillis();
        int w = a.viewPager.getWidth();
        // Five points from 90 % to 10 % of the pager width, each move 20 ms after the last and the
        // up at 120 ms, make a fast swipe to the left.
        float[] xs = {0.9f * w, 0.7f * w, 0.5f * w, 0.3f * w, 0.1f * w};
        a.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], 100, 0));
        for (int i = 1; i < xs.length; i++)
            a.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, xs[i], 100, 0));
        a.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, xs[4], 100, 0));
        // The page change is posted, so the main looper runs before currentLayout is read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pagesEditModeAndStoredLayout() {
        sTracksActivity a = launch();
        assertEquals(0, a.currentLayout);
        assertTrue(text(a.centerButton), text(a.centerButton).endsWith("Page 1"));
        // page 0's heart rate field (slot 7, type 22) has no sensor yet
        assertEquals(22, a.areaFields[0][7]);
        assertEquals("---", field(a, 0, 7).value);

        // swipe, then button actions 14 (center tap) and 15 (key slot 6) page forward and back
        assertTrue(a.viewPager.getWidth() > 0);
        swipeLeft(a);
        assertEquals(1, a.currentLayout);
        a.centerButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, a.currentLayout);
        assertTrue(text(a.centerButton).endsWith("Page 3"));
        // Slot 6 pages back: 2 → 1 → 0 → 8, wrapping round the nine pages.
        a.onButtonAction(6);
        a.onButtonAction(6);
        a.onButtonAction(6);
        ShadowLooper.idleMainLooper();
        assertEquals(8, a.currentLayout);
        assertTrue(text(a.centerButton).endsWith("Speed"));
        a.centerButton.performClick();
        // Two forward taps go 8 → 0 → 1, wrapping forward.
        a.centerButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, a.currentLayout);

        // long press on the center button (action 10): edit mode
        a.centerButton.performLongClick();
        assertTrue(a.editMode);
        assertEquals("Edit:  Page 2", text(a.statusText));
        assertTrue(text(a.leftButton).startsWith("Field -/Reset"));
        assertTrue(text(a.rightButton).startsWith("Field +"));
        DataView f = field(a, 1, 2);
        int type = a.areaFields[1][2];
        f.performClick();
        assertTrue(a.fieldListeners[1][2].highlighted);
        // With field (1,2) selected, +, + and then − leave its type one above where it started.
        a.rightButton.performClick();
        a.rightButton.performClick();
        a.leftButton.performClick();
        assertEquals(type + 1, a.areaFields[1][2]);
        assertEquals(a.fieldNames[type + 1], f.label);
        // colours and page visibility as the settings leave them
        a.areaColors[1][1] = 0xFFE0E0E0;
        a.areaVisible[7] = false;
        // A tap on the center button in edit mode leaves it, saves the layout, and locks the
        // pager.
        a.centerButton.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(a.editMode);
        assertTrue(a.viewPager.locked);
        assertTrue(text(a.statusText).startsWith("GPS"));
        SharedPreferences prefs = a.getSharedPreferences("sTracksPrefsFile", 0);
        assertEquals(type + 1, prefs.getInt("field-1-2", -1));
        assertFalse(prefs.getBoolean("view_visible_7", true));

        a.finish();
        sTracksActivity b = launch();
        assertEquals(type + 1, b.areaFields[1][2]);
        assertEquals(0xFFE0E0E0, b.areaColors[1][1]);
        assertFalse(b.areaVisible[7]);
        // Nine pages with page 7 hidden leaves 8 visible.
        assertEquals(8, b.visibleAreaCount());
        // light fields get dark text
        b.centerButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(b.fieldNames[type + 1], field(b, 1, 2).label);
        // A value on a light background is drawn in dark text.
        assertEquals(0xFF323232, field(b, 1, 2).valueColor);

        // resetLayout restores the field type, page visibility and colour (0), so all nine pages
        // count again.
        b.resetLayout();
        assertEquals(type, b.areaFields[1][2]);
        assertTrue(b.areaVisible[7]);
        assertEquals(0, b.areaColors[1][1]);
        assertEquals(9, b.visibleAreaCount());
    }

    @Test
    public void hiddenPagesEditButtonsAndLayouts() {
        sTracksActivity a = launch();
        // a hidden page is skipped: 6 -> 8 -> 0
        a.areaVisible[7] = false;
        a.showPager();
        ShadowLooper.idleMainLooper();
        // With page 7 hidden and at least three pages visible, the adapter gets 800 positions, so
        // paging can wrap in both directions.
        assertEquals(800, a.viewPager.getAdapter().getCount());
        while (a.currentLayout != 6) a.centerButton.performClick();
        a.centerButton.performClick();
        assertEquals(8, a.currentLayout);
        a.centerButton.performClick();
        assertEquals(0, a.currentLayout);
        // two pages: no wrap, the first visible page is shown
        for (int i = 0; i < 9; i++) a.areaVisible[i] = i == 2 || i == 5;
        a.showPager();
        assertEquals(2, a.viewPager.getAdapter().getCount());
        assertEquals(2, a.currentLayout);
        a.centerButton.performClick();
        assertEquals(5, a.currentLayout);
        a.centerButton.performClick();
        assertEquals(5, a.currentLayout);
        a.onButtonAction(6);
        assertEquals(2, a.currentLayout);

        a.enterEditMode();
        // no field selected: - / + change nothing
        int[] before = a.areaFields[2].clone();
        a.rightButton.performClick();
        // Without a selected field, + leaves every type on the page unchanged.
        assertArrayEquals(before, a.areaFields[2]);
        // a second tap drops the selection; types wrap around the list
        field(a, 2, 0).performClick();
        field(a, 2, 0).performClick();
        assertFalse(a.fieldListeners[2][0].highlighted);
        a.areaFields[2][1] = 0;
        field(a, 2, 1).performClick();
        a.leftButton.performClick();
        // − on type 0 wraps to the last entry in fieldNames.
        assertEquals(a.fieldNames.length - 1, a.areaFields[2][1]);
        // long press right: the next of 13 field layouts, wrapping to 0
        a.areaLayouts[2] = 12;
        a.rightButton.performLongClick();
        assertEquals(0, a.areaLayouts[2]);
        // Layout 0 holds a single field.
        assertEquals(1, ((android.view.ViewGroup) a.areaGroups[2]).getChildCount());
        // long press left: the page's defaults
        a.leftButton.performLongClick();
        assertEquals(11, a.areaLayouts[2]);
        // Page 2's defaults are layout 11 with field types 21 and 2 in the first two slots.
        assertEquals(21, a.areaFields[2][0]);
        assertEquals(2, a.areaFields[2][1]);
        // long press center: OK
        a.centerButton.performLongClick();
        assertFalse(a.editMode);
        // Leaving edit mode by a long press still stores the page's layout under data_fields_2.
        assertEquals(11, a.getSharedPreferences("sTracksPrefsFile", 0).getInt("data_fields_2", -1));
    }
}
