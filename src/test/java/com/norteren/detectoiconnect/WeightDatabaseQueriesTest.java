/*
 * Runs WeightDatabase on Robolectric's application, opening it before each test and closing it
 * after. Rows go in through insert, which formats the date text from the same timestamp. Times
 * come from at, so equal day and hour give equal milliseconds. Result cursors are read through
 * dates or rid, and both close them.
 */
package com.norteren.detectoiconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import com.norteren.detectoiconnect.data.WeightDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** WeightDatabase's range, average and latest queries. */
@RunWith(RobolectricTestRunner.class)
public class WeightDatabaseQueriesTest {
    private WeightDatabase db;

    @Before
    public void setUp() {
        db = new WeightDatabase(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void rangeQueriesGroupByDateAndAverage() {
        insert("a", 60f, 50f, 1500f, at(10, 8));
        insert("b", 62f, 0f, 0f, at(10, 20)); // weight only
        insert("c", 64f, 54f, 1700f, at(12, 9));
        insert("d", 90f, 60f, 2000f, at(20, 9)); // outside the range
        // The range runs from 10 January 00:00 to 12 January 23:00, so rows a, b and c fall inside
        // and d does not.
        long from = at(10, 0), to = at(12, 23);

        // Rows a and b share 10 January and come back as one date, so only two dates result.
        assertEquals(List.of("10-Jan-2024", "12-Jan-2024"), dates(db.getBodyInRange(from, to, "ASC")));
        assertEquals(List.of("12-Jan-2024", "10-Jan-2024"), dates(db.getBodyInRange(from, to, "DESC")));

        Cursor weight = db.getAverageWeight(from, to);
        weight.moveToFirst();
        // (60 + 62 + 64) / 3 = 62; row b counts for weight although its other values are zero.
        assertEquals(62f, weight.getFloat(weight.getColumnIndex("weight")), 1e-4f);
        weight.close();

        Cursor averages = db.getAverages(from, to); // row b (bodywater 0) left out
        averages.moveToFirst();
        // (50 + 54) / 2 = 52 and (1500 + 1700) / 2 = 1600; every row passes the same fixed values,
        // so fatmass averages 20 whichever rows count.
        assertEquals(52f, averages.getFloat(averages.getColumnIndex("bodywater")), 1e-4f);
        assertEquals(1600f, averages.getFloat(averages.getColumnIndex("calories")), 1e-4f);
        assertEquals(20f, averages.getFloat(averages.getColumnIndex("fatmass")), 1e-4f);
        averages.close();
    }

    @Test
    public void latestQueriesAndFutureRecords() {
        insert("a", 60f, 50f, 1500f, at(10, 8));
        insert("b", 62f, 0f, 0f, at(11, 8)); // newest, no body values
        Calendar soon = Calendar.getInstance(Locale.US);
        soon.add(Calendar.HOUR_OF_DAY, 1);
        assertEquals(0, insert("f", 99f, 50f, 1500f, soon.getTimeInMillis())); // future: refused

        assertEquals("b", rid(db.getLatestBody()));
        assertEquals("a", rid(db.getLatestBefore(System.currentTimeMillis()))); // needs calories > 0
        // Row a sits exactly at this time, so nothing is strictly before it.
        Cursor none = db.getLatestBefore(at(10, 8)); // strictly before
        assertFalse(none.moveToFirst());
        none.close();
    }

    private long insert(String rid, float weight, float water, float calories, long time) {
        Calendar day = Calendar.getInstance(Locale.US);
        day.setTimeInMillis(time);
        // The arguments other than rid, weight, water, calories and time are the same in every
        // row.
        return db.insertBody(rid, 21f, weight, water, 3f, 20f, 40f, calories,
                MyApplication.dateFormatDayMonthYear.format(day.getTime()), time);
    }

    private static long at(int dayOfJanuary, int hour) {
        Calendar c = Calendar.getInstance(Locale.US);
        // clear() zeroes the seconds and milliseconds that set leaves as they were, so equal
        // arguments give equal times, which the strictly-before check relies on.
        c.clear();
        c.set(2024, Calendar.JANUARY, dayOfJanuary, hour, 0);
        return c.getTimeInMillis();
    }

    private static List<String> dates(Cursor c) {
        List<String> dates = new ArrayList<>();
        while (c.moveToNext()) {
            dates.add(c.getString(c.getColumnIndex("date")));
        }
        c.close();
        return dates;
    }

    /**
     * Only the first row is read, so the cursor must hold at least one.
     */
    private static String rid(Cursor c) {
        c.moveToFirst();
        String rid = c.getString(c.getColumnIndex("rid"));
        c.close();
        return rid;
    }
}
