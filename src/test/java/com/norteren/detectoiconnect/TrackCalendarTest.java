/*
 * Tests the calendar overlay on the Track screen. setUp opens Track from the weight row using
 * TrackTest's helpers, taps the week date bar, lets 700 ms of main-looper time pass, and keeps the
 * container of calendar rows. The tests feed MotionEvents into that container: fling sends a down,
 * move and up stroke to change the month, touch sends one event at a cell's centre, and cell finds
 * a day's cell. The checks cover the month title, the selected cell, the refusal to go past this
 * month, and the Sunday-to-Saturday range MainActivity applies for a picked day.
 */
package com.norteren.detectoiconnect;

import static com.norteren.detectoiconnect.TrackTest.idle;
import static com.norteren.detectoiconnect.TrackTest.openTrack;
import static com.norteren.detectoiconnect.TrackTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norteren.detectoiconnect.view.CalendarCellView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** The Track screen's calendar, opened from the week's date bar. */
@RunWith(RobolectricTestRunner.class)
public class TrackCalendarTest {
    /**
     * Full month names in US English, compared with the calendar's month title.
     */
    private static final SimpleDateFormat MONTH = new SimpleDateFormat("MMMM", Locale.US);
    /**
     * Comparing ranges through this format checks them to the second and ignores milliseconds.
     */
    private static final SimpleDateFormat MOMENT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * now is captured once per test, so the expected month and today's cell are fixed at
     * construction.
     */
    private final Calendar now = Calendar.getInstance(Locale.US);
    private MainActivity track;
    private ViewGroup grid;

    @Before
    public void setUp() {
        PortalTestSupport.signIn(RuntimeEnvironment.getApplication());
        track = openTrack(R.id.linearLayout_profile_weight);
        track.findViewById(R.id.relativeLayout_main_week_date).performClick();
        // Advances the main looper's clock by 700 ms so work delayed up to then has run before the
        // grid is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        grid = track.findViewById(R.id.linearLayout_calendar_row);
    }

    @Test
    public void calendarFlingsMonthsGoesTodayAndAppliesThePickedDay() {
        assertEquals(View.VISIBLE, track.findViewById(R.id.container_calendar).getVisibility());
        assertEquals(MONTH.format(now.getTime()), text(track, R.id.textView_calendar_month));
        // The enabled flag restricts the search to cells in the wanted state, here today's cell,
        // which must start out selected.
        assertTrue(cell(now.get(Calendar.DAY_OF_MONTH), true).isSelected());

        Calendar picked = (Calendar) now.clone();
        // picked starts one month back, the month that the first downward stroke shows.
        picked.add(Calendar.MONTH, -1);
        fling(100, 400); // down: back a month
        assertEquals(MONTH.format(picked.getTime()), text(track, R.id.textView_calendar_month));
        fling(400, 100); // up: forward again
        assertEquals(MONTH.format(now.getTime()), text(track, R.id.textView_calendar_month));
        // After going back two months, the today button must return straight to the current month.
        fling(100, 400);
        fling(100, 400);
        track.findViewById(R.id.linearLayout_calendar_today).performClick();
        assertEquals(MONTH.format(now.getTime()), text(track, R.id.textView_calendar_month));

        fling(100, 400);
        // The 15th of the previous month exists in every month, so this cell always exists.
        picked.set(Calendar.DAY_OF_MONTH, 15);
        CalendarCellView day = cell(15, true);
        // Down and then up at the same point is a tap; both go through the row container, as in
        // fling.
        touch(day, MotionEvent.ACTION_DOWN);
        touch(day, MotionEvent.ACTION_UP);
        assertTrue(day.isSelected());
        track.findViewById(R.id.button_calendar).performClick();
        idle();

        assertEquals(View.GONE, track.findViewById(R.id.container_calendar).getVisibility());
        // The expected range runs from the picked week's Sunday at 00:00:00 to 7*24*3600-1 =
        // 604799 seconds later, Saturday at 23:59:59. Because the Calendar uses US week rules, a
        // Wednesday the 15th gives Sunday the 12th.
        Calendar sunday = (Calendar) picked.clone();
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        sunday.set(Calendar.HOUR_OF_DAY, 0);
        sunday.set(Calendar.MINUTE, 0);
        sunday.set(Calendar.SECOND, 0);
        Calendar saturday = (Calendar) sunday.clone();
        saturday.add(Calendar.SECOND, 7 * 24 * 3600 - 1);
        assertEquals(MOMENT.format(sunday.getTime()), MOMENT.format(track.getRangeStart().getTime()));
        assertEquals(MOMENT.format(saturday.getTime()), MOMENT.format(track.getRangeEnd().getTime()));
    }

    @Test
    public void calendarRefusesToFlingPastThisMonth() {
        // An upward stroke from the current month would go into the future, so the screen shows
        // main_date_waring and stays on this month.
        fling(400, 100);
        assertEquals(track.getString(R.string.main_date_waring), ShadowToast.getTextOfLatestToast());
        assertEquals(MONTH.format(now.getTime()), text(track, R.id.textView_calendar_month));
    }

    /** A quick vertical stroke on the calendar rows, which hand their touches to its GestureDetector. */
    private void fling(float fromY, float toY) {
        // All three events share one down time, and their event times step by 10 ms so the move
        // happens between down and up.
        long t = SystemClock.uptimeMillis();
        // The move goes to the midpoint between the two y values, so the stroke is a straight
        // vertical line.
        float[] ys = {fromY, (fromY + toY) / 2, toY};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int k = 0; k < 3; k++)
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, actions[k], 5, ys[k], 0));
        // Lets the month change and any delayed work settle before the caller reads the title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** A tap on a cell, sent to the rows at the cell's place, as the screen delivers it. */
    private void touch(View cell, int action) {
        // The grid's coordinates are the row's offset plus the cell's offset within the row;
        // adding half the cell's size aims at its centre.
        View row = (View) cell.getParent();
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                row.getLeft() + cell.getLeft() + cell.getWidth() / 2f, row.getTop() + cell.getTop() + cell.getHeight() / 2f, 0));
    }

    /**
     * Searches row by row and returns the first cell that matches both the day number and the
     * enabled state, so a day number that appears twice in the grid is taken from the wanted
     * state; if none matches, it throws AssertionError.
     */
    private CalendarCellView cell(int dayOfMonth, boolean enabled) {
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                CalendarCellView cell = (CalendarCellView) row.getChildAt(c);
                if (cell.isEnabled() == enabled && cell.getDate().get(Calendar.DAY_OF_MONTH) == dayOfMonth) return cell;
            }
        }
        throw new AssertionError("no day " + dayOfMonth);
    }
}
