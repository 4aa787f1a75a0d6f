/*
 * Robolectric tests of the Detail and All data tabs of MainActivity and of DetailActivity's list.
 * Each test signs in, writes body rows straight into WeightDatabase, opens a screen and advances
 * the main looper clock by hand, because lists load after a delay and page in more when scrolled
 * to the bottom. The checks cover the latest value and range average per type, five-item pages,
 * reloads after an add or delete returns OK, and loads that still finish when the user leaves
 * during the delay. Helpers open each screen, scroll to the bottom and read row text.
 */
package com.norteren.detectoiconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteren.detectoiconnect.data.WeightDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** The Detail tab, the Detail list and the All data tab, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PortalTestSupport.signIn(app);
    }

    @Test
    public void detailTabShowsLatestAndRangeAverageAndOpensTheTypesList() {
        MainActivity main = openMain();
        long start = main.getRangeStart().getTimeInMillis();
        store("old", start - DAY_MS, 90, 40, 60, 5, 50, 2000); // before this week: in no average
        // Two rows fall in the week. The latest is b, and each average is the mean of a and b, for
        // example weight (60 + 66) / 2 = 63.0 and calories (1500 + 1600) / 2 = 1550.0.
        store("a", start + 1000, 60, 20, 50, 3, 40, 1500);
        store("b", start + 2000, 66, 24, 54, 3.2f, 42, 1600);
        LinearLayout rows = openDetailTab(main);

        // Six type rows; as their units show, index 0 is weight, 1 is fat and 5 is calories.
        assertEquals(6, rows.getChildCount());
        assertRow(rows.getChildAt(0), "66.0", "63.0", "kg");
        assertRow(rows.getChildAt(1), "24.0", "22.0", "%");
        assertRow(rows.getChildAt(5), "1600.0", "1550.0", main.getString(R.string.profile_recommended_calories_unit));

        // Tapping the fat row opens DetailActivity for type 1 over the same range, passed as start
        // and end millis.
        rows.getChildAt(1).performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(1, list.getIntExtra("intent_type", -1));
        assertEquals("%", list.getStringExtra("intent_unit"));
        assertEquals(start, list.getLongExtra("start", 0));
        assertEquals(main.getRangeEnd().getTimeInMillis(), list.getLongExtra("end", 0));
    }

    @Test
    public void detailTabLeavesWeightOnlyRecordsOutOfBodyAveragesAndShowsMissingAsDashes() {
        MainActivity main = openMain();
        long start = main.getRangeStart().getTimeInMillis();
        store("a", start + 1000, 60, 20, 50, 3, 40, 1500);
        store("manual", start + 2000, 72, 0, 0, 0, 0, 0); // weight typed in: no body values
        LinearLayout rows = openDetailTab(main);

        // Weight counts both rows: latest 72.0 and (60 + 72) / 2 = 66.0. Fat skips the weight-only
        // row, so its latest shows -- and its average is 20.0 from a alone.
        assertRow(rows.getChildAt(0), "72.0", "66.0", "kg");
        assertRow(rows.getChildAt(1), "--", "20.0", "%");
    }

    @Test
    public void detailListPagesFiveDaysAtTheBottomAndOpensAddAndEdit() {
        long now = System.currentTimeMillis();
        // One row per day going back from now, with weight 61 for yesterday up to 67 for a week
        // ago.
        for (int day = 1; day <= 7; day++) {
            store("d" + day, now - day * DAY_MS, 60 + day, 20, 50, 3, 40, 1500);
        }
        DetailActivity detail = openList(now - 30 * DAY_MS, now);
        LinearLayout cards = detail.findViewById(R.id.linearLayout_detail_container);
        // Only the first five days load, newest first, so card 0 is yesterday's 61.0.
        assertEquals(5, cards.getChildCount());
        assertEquals("61.0", text(cards.getChildAt(0).findViewById(R.id.editText_item_detail_edit)));

        // Reaching the bottom loads the next page, which holds only the two oldest days.
        scrollToBottom(detail.findViewById(R.id.scrollView_detail_container));
        assertEquals(7, cards.getChildCount());
        scrollToBottom(detail.findViewById(R.id.scrollView_detail_container));
        assertEquals(7, cards.getChildCount()); // every day shown: nothing more loads

        // Card 6 is the oldest day. Its edit button opens EditDataActivity with that day's date
        // string and type 0.
        cards.getChildAt(6).findViewById(R.id.imageButton_item_editable).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(EditDataActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(dateOf(now - 7 * DAY_MS), edit.getStringExtra("start"));
        assertEquals(0, edit.getIntExtra("intent_type", -1));

        detail.findViewById(R.id.relativeLayout_detail_add_new_data).performClick();
        Intent add = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddDataActivity.class.getName(), add.getComponent().getClassName());
    }

    @Test
    public void detailListShowsNoDataThenReloadsFromTheFirstCardAfterEachAdd() {
        long now = System.currentTimeMillis();
        DetailActivity detail = openList(now - 30 * DAY_MS, now);
        LinearLayout cards = detail.findViewById(R.id.linearLayout_detail_container);
        // With nothing stored, the list shows a single no-data card.
        assertEquals(1, cards.getChildCount());
        assertEquals(detail.getString(R.string.msg_no_data), text(cards.getChildAt(0)));

        for (int added = 1; added <= 2; added++) { // each add is a newer day, so it heads the list
            detail.findViewById(R.id.relativeLayout_detail_add_new_data).performClick();
            Intent add = shadowOf(detail).getNextStartedActivity();
            // The row is written before the OK result comes back, in the same order an add screen
            // finishes: weight 57 two days back, then weight 58 one day back.
            store("new" + added, now - (3 - added) * DAY_MS, 56 + added, 20, 50, 3, 40, 1500);
            // An OK result reloads from the first card after the one-second delay, so the count
            // grows by one and the newest weight heads the list.
            shadowOf(detail).receiveResult(add, Activity.RESULT_OK, null);
            idleFor(1000);
            assertEquals(added, cards.getChildCount());
            assertEquals((56 + added) + ".0", text(cards.getChildAt(0).findViewById(R.id.editText_item_detail_edit)));
        }
        // The list also reports OK to its own caller once data has been added.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void allDataTabPagesFiveDatesAtTheBottomAndOpensDeleteForADay() {
        MainActivity main = openMain();
        // Month view comes first, so the back button below steps a whole month.
        main.findViewById(R.id.textView_main_month).performClick();
        idleFor(0);
        main.findViewById(R.id.imageButton_main_date_before).performClick(); // last month: all past
        long first = main.getRangeStart().getTimeInMillis();
        for (int day = 0; day < 7; day++) {
            // Seven consecutive days from the range start, eight hours into each, with weights 60
            // to 66.
            store("d" + day, first + day * DAY_MS + 8 * 3600_000L, 60 + day, 20, 50, 3, 40, 1500);
        }
        LinearLayout days = openAllDataTab(main);
        // The first page holds five dates, newest first, so the top card is the seventh day with
        // 66.0.
        assertEquals(5, days.getChildCount());
        View newest = days.getChildAt(0);
        assertEquals(dateOf(first + 6 * DAY_MS), text(newest.findViewById(R.id.textView_item_all_data_date)));
        assertEquals("66.0", text(newest.findViewById(R.id.textView_item_all_data_weight)));

        scrollToBottom(main.findViewById(R.id.observableScrollView_main));
        // The second page adds the two remaining dates.
        assertEquals(7, days.getChildCount());
        scrollToBottom(main.findViewById(R.id.observableScrollView_main));
        assertEquals(7, days.getChildCount()); // every date shown: nothing more loads

        // The oldest date's button opens DeleteDataActivity with that date string under "date".
        days.getChildAt(6).findViewById(R.id.imageButton_item_editable).performClick();
        Intent delete = shadowOf(main).getNextStartedActivity();
        assertEquals(DeleteDataActivity.class.getName(), delete.getComponent().getClassName());
        assertEquals(dateOf(first), delete.getStringExtra("date"));
    }

    @Test
    public void allDataTabReloadsAfterADeleteAndShowsNoDataWhenNoneLeft() {
        MainActivity main = openMain();
        long start = main.getRangeStart().getTimeInMillis();
        store("only", start + 1000, 60, 20, 50, 3, 40, 1500);
        LinearLayout days = openAllDataTab(main);
        assertEquals(1, days.getChildCount());

        days.getChildAt(0).findViewById(R.id.imageButton_item_editable).performClick();
        Intent delete = shadowOf(main).getNextStartedActivity();
        WeightDatabase db = new WeightDatabase(app).open();
        db.deleteBody("only"); // as the delete screen leaves it
        db.close();
        // The OK result makes the tab reload after its delay; with no rows left, it shows one
        // no-data card.
        shadowOf(main).receiveResult(delete, Activity.RESULT_OK, null);
        idleFor(1000);
        assertEquals(1, days.getChildCount());
        assertEquals(main.getString(R.string.msg_no_data), text(days.getChildAt(0)));
    }

    @Test
    public void detailListAndAllDataTabLoadWhenTheUserLeavesDuringTheDelayAndComesBack() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(0);
        long start = main.get().getRangeStart().getTimeInMillis();
        store("a", start + 1000, 60, 20, 50, 3, 40, 1500);

        Intent intent = new Intent(app, DetailActivity.class).putExtra("intent_type", 0)
                .putExtra("intent_unit", "kg").putExtra("start", start).putExtra("end", start + DAY_MS);
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        detail.pause().stop(); // home, within the second
        // The delay passes while the screen is stopped.
        idleFor(1000);
        // After coming back, the load must still finish: one card, and no dialog left showing.
        detail.restart().start().resume();
        idleFor(1000);
        assertEquals(1, ((LinearLayout) detail.get().findViewById(R.id.linearLayout_detail_container)).getChildCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        openDetailTab(main.get());
        main.get().findViewById(R.id.relativeLayout_main_all_data).performClick();
        idleFor(0);
        // Same check for the All data tab: paused during its delay, then resumed.
        main.pause();
        idleFor(1000);
        main.resume();
        idleFor(1000);
        // The container's first child is the tab's list, and the single stored row gives it one
        // child.
        assertEquals(1, ((ViewGroup) ((ViewGroup) main.get().findViewById(R.id.frameLayout_main_container)).getChildAt(0)).getChildCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(0);
        return main;
    }

    /**
     * Clicks the tab, runs its transaction and lets 500 ms pass before reading the container's
     * first child, the tab's row list.
     */
    private static LinearLayout openDetailTab(MainActivity main) {
        main.findViewById(R.id.relativeLayout_main_detail).performClick();
        idleFor(500);
        return (LinearLayout) ((ViewGroup) main.findViewById(R.id.frameLayout_main_container)).getChildAt(0);
    }

    /**
     * All data is reached from the Detail tab, and its list needs the full second.
     */
    private static LinearLayout openAllDataTab(MainActivity main) {
        openDetailTab(main);
        main.findViewById(R.id.relativeLayout_main_all_data).performClick();
        idleFor(1000);
        return (LinearLayout) ((ViewGroup) main.findViewById(R.id.frameLayout_main_container)).getChildAt(0);
    }

    /**
     * Opens the list for type 0 in kg over the given millis range, then waits one second for the
     * first page.
     */
    private DetailActivity openList(long start, long end) {
        Intent intent = new Intent(app, DetailActivity.class).putExtra("intent_type", 0)
                .putExtra("intent_unit", "kg").putExtra("start", start).putExtra("end", end);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        idleFor(1000);
        return detail;
    }

    /** Scrolls as far down as the content goes, then waits out the one-second load. */
    private static void scrollToBottom(View scrollView) {
        idleFor(0); // lays out what the last load added
        // ScrollView clamps the offset to the bottom, so any large value reaches it.
        scrollView.scrollTo(0, Integer.MAX_VALUE / 2);
        idleFor(1000);
    }

    /**
     * Writes one body row. 22 fills insertBody's second argument, and the date string comes from
     * dateOf so it agrees with the time.
     */
    private void store(String rid, long time, float weight, float fat, float water, float bone, float muscle, float calories) {
        WeightDatabase db = new WeightDatabase(app).open();
        db.insertBody(rid, 22, weight, water, bone, fat, muscle, calories, dateOf(time), time);
        db.close();
    }

    /**
     * Uses the app's day format, so strings compare equal to what the screens and intents carry.
     */
    private static String dateOf(long time) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeInMillis(time);
        return MyApplication.dateFormatDayMonthYear.format(cal.getTime());
    }

    /**
     * Joins the three texts with spaces, so a failure shows the whole row at once.
     */
    private static void assertRow(View row, String latest, String average, String unit) {
        assertEquals(latest + " " + average + " " + unit, text(row.findViewById(R.id.textView_item_detail_item1))
                + " " + text(row.findViewById(R.id.textView_item_detail_item2))
                + " " + text(row.findViewById(R.id.textView_item_detail_item2_unit)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Runs what is due now (a click's fragment transaction), then lets the given time pass. */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
