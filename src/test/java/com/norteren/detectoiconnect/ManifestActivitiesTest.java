/*
 * Opens every activity that the app's package info lists, under Robolectric with a signed-in user,
 * and fails on the first one that finishes itself during setup. Each activity gets the same
 * intent. It carries today's date in the app's day-month-year format under two keys, a weight
 * unit, and a scale name and address, so screens that read those extras find them.
 */
package com.norteren.detectoiconnect;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * Every activity the manifest declares opens with its layout and resources.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

    @Test
    public void everyManifestActivityOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PortalTestSupport.signIn(context);
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // the extras the app's callers hand on
        String today = MyApplication.dateFormatDayMonthYear.format(new Date());
        Intent intent = new Intent().putExtra("date", today).putExtra("start", today).putExtra("intent_unit", "kg")
                .putExtra("device_name", "LAVA 303").putExtra("device_address", "00:11:22:33:44:55");
        // Class.forName throws if a listed name is not on the test classpath, and asSubclass
        // throws ClassCastException if it is not an Activity; either one stops the test.
        for (ActivityInfo info : activities) {
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            // The activity's class name is the assertion message, so a failure names the screen
            // that closed itself.
            assertFalse(info.name, activity.isFinishing());
        }
    }
}
