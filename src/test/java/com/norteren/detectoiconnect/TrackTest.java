/*
 * Tests the Track screen (MainActivity) as a dashboard row opens it. Each test writes body records
 * straight into WeightDatabase with store, then opens Track through track(). That helper clicks
 * the row on a new ProfileActivity and launches the intent it started. Tests read the LineChart's
 * values with plotted, count drawn points with points, or read text, visibility and margins.
 * Record times come from ago and day relative to the now fixed at construction, and store always
 * derives BMI at 170 cm. openTrack, idle and text are shared with TrackCalendarTest.
 */
package com.norteren.detectoiconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.norteren.detectoiconnect.data.WeightDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** The Track screen (jobs 3 to 5): MainActivity opened from a dashboard row, with its week, month and year. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    private Application app;
    private SharedPreferences prefs;
    private final Calendar now = Calendar.getInstance(Locale.US);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PortalTestSupport.signIn(app); // 170 cm, kg
    }

    @Test
    public void weekPlotsTodaysLatestRecordInUsersUnitAndAveragesTheWeek() {
        // With unit_weight set to 1, the test expects pounds: the plotted value is the kilogram
        // weight times 2.20462.
        prefs.edit().putInt("unit_weight", 1).commit();
        // Records a and b are from seconds ago, so both fall today; c, eight days back, falls
        // outside this week.
        store("a", ago(2000), 66, 20, 1800);
        store("b", ago(1000), 70, 20, 1800);
        store("c", ago(8L * 24 * 3600 * 1000), 90, 20, 1800); // last week
        MainActivity track = openTrack(R.id.linearLayout_profile_weight);

        float[] week = plotted(track);
        assertEquals(7, week.length);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the chart's
        // x index.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        for (int day = 0; day < 7; day++)
            assertEquals("day " + day, day == today ? 70 * 2.20462f : 0, week[day], 0.01f);
        assertEquals("149.8 lb", text(track, R.id.textView_main_average)); // 68 kg
    }

    @Test
    public void weekIndexPanelsPlaceBodyFatAndBmiInTheirBands() {
        // A BMI of 27.7 comes from 80 / 1.7² = 27.68.
        store("a", ago(1000), 80, 25, 1800); // BMI 27.7 at 170 cm
        MainActivity fat = openTrack(R.id.linearLayout_profile_body_fat);
        assertEquals(View.VISIBLE, fat.findViewById(R.id.container_index_body_fat).getVisibility());
        assertEquals(View.GONE, fat.findViewById(R.id.container_index_weight).getVisibility());
        assertEquals("-4.0 %", text(fat, R.id.textView_index_to_lose));
        assertEquals(fat.getString(R.string.index_to_lose_body_fat), text(fat, R.id.textView_index_to_lose_note));
        // The marker's position within its band is checked as a pixel start margin, converted from
        // dp the same way the app converts it.
        assertEquals(MyApplication.dpToPx(215), marginStart(fat, R.id.textView_index_body_fat_current));

        MainActivity weight = openTrack(R.id.linearLayout_profile_weight);
        assertEquals(View.VISIBLE, weight.findViewById(R.id.container_index_weight).getVisibility());
        assertEquals(View.GONE, weight.findViewById(R.id.container_index_body_fat).getVisibility());
        assertEquals("Your BMI\n27.7", text(weight, R.id.textView_index_weight_current));
        assertEquals(MyApplication.dpToPx(135), marginStart(weight, R.id.textView_index_weight_current));
        // At 1.7 m, a BMI of 24.9 is 24.9 × 2.89 = 71.96 kg, and 80 − 71.96 = 8.04 is shown as
        // -8.0.
        assertEquals("-8.0 kg", text(weight, R.id.textView_index_to_lose)); // down to BMI 24.9
        assertEquals(weight.getString(R.string.index_to_lose_weight), text(weight, R.id.textView_index_to_lose_note));
    }

    @Test
    public void weekTypeSwitchWrapsAtBothEnds() {
        store("a", ago(1000), 70, 20, 1800);
        MainActivity track = openTrack(R.id.linearLayout_profile_weight);
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;

        // Going back from WEIGHT, the first type, wraps to CALORIES, and going forward from
        // CALORIES wraps back to WEIGHT.
        track.findViewById(R.id.imageButton_main_type_before).performClick();
        assertEquals("CALORIES(kcal)", text(track, R.id.textView_main_type));
        assertEquals(View.VISIBLE, track.findViewById(R.id.container_index_calories).getVisibility());
        assertEquals(1800, plotted(track)[today], 0.01f);

        track.findViewById(R.id.imageButton_main_type_after).performClick();
        assertEquals("WEIGHT(kg)", text(track, R.id.textView_main_type));
        assertEquals(View.GONE, track.findViewById(R.id.container_index_calories).getVisibility());
        assertEquals(70, plotted(track)[today], 0.01f);
    }

    @Test
    public void weekCaloriesBandsLoseMaintainGain() {
        store("a", ago(1000), 70, 20, 1800);
        MainActivity track = openTrack(R.id.linearLayout_profile_calories);
        // The asserted bands match 1800 kcal ± 50 for maintain, 1800 − 500 to 1800 − 50 for lose,
        // and 1800 + 50 to 1800 + 500 for gain.
        assertBand(track, "1750.0", "1850.0"); // maintain, preselected

        track.findViewById(R.id.linearLayout_index_calories_lose).performClick();
        assertBand(track, "1300.0", "1750.0");
        assertEquals(track.getString(R.string.index_calories_lose_msg), text(track, R.id.textView_index_calories_note));
        assertTrue(track.findViewById(R.id.linearLayout_index_calories_lose).isSelected());

        track.findViewById(R.id.linearLayout_index_calories_gain).performClick();
        assertBand(track, "1850.0", "2300.0");
        assertEquals(track.getString(R.string.index_calories_gain_msg), text(track, R.id.textView_index_calories_note));
    }

    @Test
    public void monthPlotsEachDaysLatestRecordAndAveragesTheMonth() {
        Calendar last = (Calendar) now.clone();
        last.add(Calendar.MONTH, -1);
        int days = last.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Day 3 has two records, so its latest (72 at 10:00) is plotted at index 2; the last day
        // of the month holds 68.
        store("a", day(last, 3, 9), 70, 20, 1800);
        store("b", day(last, 3, 10), 72, 20, 1800);
        store("c", day(last, days, 20), 68, 20, 1800);
        // This record is from the current month and drops out once the chart steps back a month.
        store("d", ago(1000), 90, 20, 1800); // this month
        MainActivity track = openTrack(R.id.linearLayout_profile_weight);
        // Switches to the month tab and idles before stepping back, so the previous-month button
        // acts on the month view.
        track.findViewById(R.id.textView_main_month).performClick();
        idle();
        track.findViewById(R.id.imageButton_main_date_before).performClick();

        float[] month = plotted(track);
        // The chart has one x value for each day of last month.
        assertEquals(days, month.length);
        for (int d = 0; d < days; d++)
            assertEquals("day " + (d + 1), d == 2 ? 72 : d == days - 1 ? 68 : 0, month[d], 0.01f);
        // (70+72+68)/3 and (72+68)/2 both equal 70, so this check does not tell which records the
        // average counts.
        assertEquals("70.0 kg", text(track, R.id.textView_main_average));
    }

    @Test
    public void yearPlotsEachMonthsLatestDayAndAveragesTheYear() {
        Calendar last = (Calendar) now.clone();
        last.add(Calendar.YEAR, -1);
        // In March, the 20th is the latest day, so 64 is plotted at index 2; December 31 gives 70
        // at index 11.
        last.set(Calendar.MONTH, Calendar.MARCH);
        store("a", day(last, 5, 9), 60, 20, 1800);
        store("b", day(last, 20, 9), 64, 20, 1800);
        // December has 31 days, so setting day 31 does not roll into the next month.
        last.set(Calendar.MONTH, Calendar.DECEMBER);
        store("c", day(last, 31, 12), 70, 20, 1800);
        store("d", ago(1000), 90, 20, 1800); // this year
        MainActivity track = openTrack(R.id.linearLayout_profile_weight);
        track.findViewById(R.id.textView_main_year).performClick();
        idle();
        track.findViewById(R.id.imageButton_main_date_before).performClick();

        float[] year = plotted(track);
        assertEquals(12, year.length);
        for (int m = 0; m < 12; m++)
            assertEquals("month " + m, m == 2 ? 64 : m == 11 ? 70 : 0, year[m], 0.01f);
        // (60+64+70)/3 = 64.67 is shown as 64.7, so the year's average counts all three records,
        // not only the plotted ones.
        assertEquals("64.7 kg", text(track, R.id.textView_main_average));
    }

    @Test
    public void pastWeekAndMonthChartsDrawTheirLastDaysPoint() {
        // No records are stored; the test checks how many points are drawn, not their values.
        MainActivity track = openTrack(R.id.linearLayout_profile_weight);
        track.findViewById(R.id.relativeLayout_main_week_date).performClick();
        ViewGroup grid = track.findViewById(R.id.linearLayout_calendar_row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        stroke(grid, 5, 100, 400); // down: back a month
        View row = grid.getChildAt(2), day = ((ViewGroup) row).getChildAt(3); // mid-month: a past week
        // Offsetting by 1 px lands inside the cell's top-left corner, and the same y at start and
        // end makes the stroke a tap.
        float y = row.getTop() + day.getTop() + 1;
        stroke(grid, row.getLeft() + day.getLeft() + 1, y, y); // a tap
        track.findViewById(R.id.button_calendar).performClick();
        idle();
        // A full past week must draw 7 points.
        assertEquals(7, points(track)); // Saturday too

        track.findViewById(R.id.textView_main_month).performClick();
        idle();
        track.findViewById(R.id.imageButton_main_date_before).performClick();
        // In month view, every day of the past month must draw a point, as many as the chart has x
        // values.
        assertEquals(plotted(track).length, points(track));
    }

    @Test
    public void indexMarkersShowOnceARecordArrivesWhileAway() {
        prefs.edit().remove("user_weight").commit(); // no weight anywhere: BMI 0
        ActivityController<MainActivity> controller = track(R.id.linearLayout_profile_weight);
        MainActivity track = controller.get();
        // 0 stands for the week tab, which is already open, so nothing is clicked for it.
        for (int tab : new int[]{0, R.id.textView_main_month, R.id.textView_main_year}) {
            WeightDatabase db = new WeightDatabase(app).open();
            // Removes record a from the previous pass, so each tab starts with no records.
            db.deleteBody("a");
            db.close();
            if (tab != 0) track.findViewById(tab).performClick();
            idle();
            assertEquals(View.GONE, track.findViewById(R.id.textView_index_weight_current).getVisibility());
            store("a", ago(1000), 80, 25, 1800);
            controller.pause().resume(); // recorded elsewhere, then back
            idle();
            assertEquals(View.VISIBLE, track.findViewById(R.id.textView_index_weight_current).getVisibility());
            assertEquals(View.VISIBLE, track.findViewById(R.id.relativeLayout_index_body_fat_current).getVisibility());
            assertEquals(View.VISIBLE, track.findViewById(R.id.relativeLayout_index_body_water_male_current).getVisibility());
        }
    }

    /** Opens Track as the dashboard's row for a type opens it. */
    static MainActivity openTrack(int row) {
        return track(row).get();
    }

    /**
     * Builds a new dashboard each time, clicks the row, starts Track with the intent that click
     * produced, and idles before returning.
     */
    private static ActivityController<MainActivity> track(int row) {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(row).performClick();
        ActivityController<MainActivity> track = Robolectric.buildActivity(MainActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup();
        idle();
        return track;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void store(String rid, Calendar at, float weight, float fat, float calories) {
        WeightDatabase db = new WeightDatabase(app).open();
        // BMI is always derived at 170 cm, matching the signed-in user; the date is written both
        // as a formatted string and in milliseconds.
        db.insertBody(rid, MyApplication.weightToBmi(170, weight), weight, 55, 3, fat, 40, calories,
                MyApplication.dateFormatDayMonthYear.format(at.getTime()), at.getTimeInMillis());
        db.close();
    }

    private Calendar ago(long millis) {
        Calendar at = (Calendar) now.clone();
        // Offsets are taken from the fixed now, not the current time, so records line up with the
        // now the assertions use.
        at.setTimeInMillis(now.getTimeInMillis() - millis);
        return at;
    }

    private static Calendar day(Calendar month, int day, int hour) {
        // Sets only the day and hour; minutes and seconds are kept from the month passed in.
        Calendar at = (Calendar) month.clone();
        at.set(Calendar.DAY_OF_MONTH, day);
        at.set(Calendar.HOUR_OF_DAY, hour);
        return at;
    }

    private static float[] plotted(MainActivity track) {
        LineChart chart = track.findViewById(R.id.chart);
        // The array is sized by the x labels, so days or months without entries stay 0 and each
        // entry lands at its x index.
        float[] values = new float[chart.getData().getXValues().size()];
        for (Entry entry : chart.getData().getDataSets().get(0).getEntries())
            values[entry.getXIndex()] = entry.getValue();
        return values;
    }

    /** The points the chart draws in view: each is a circle and its centre. */
    private static int points(MainActivity track) {
        // A one-element array lets the anonymous Canvas increment the count.
        int[] circles = {0};
        ((View) track.findViewById(R.id.chart)).draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                circles[0]++;
            }
        });
        // Each point draws two circles, so 14 calls count as 7 points.
        return circles[0] / 2;
    }

    /** A finger's stroke on the calendar rows from y0 to y1; the same y is a tap. */
    private static void stroke(ViewGroup grid, float x, float y0, float y1) {
        // All events share one down time, and their event times step 10 ms apart.
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y1, 0));
        // Lets 700 ms of main-looper time pass so a month change or a selection has taken effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private static int marginStart(Activity activity, int id) {
        // The cast assumes the view's parent is a RelativeLayout; any other layout makes it throw
        // ClassCastException.
        return ((RelativeLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).getMarginStart();
    }

    /**
     * The band's lower bound and target are compared as the exact text shown, such as "1750.0".
     */
    private static void assertBand(Activity activity, String from, String target) {
        assertEquals(from, text(activity, R.id.textView_index_calories_from));
        assertEquals(target, text(activity, R.id.textView_index_calories_target));
    }
}
