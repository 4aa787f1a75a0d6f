/*
 * Robolectric tests of ProfileActivity, the dashboard. Each test signs in through
 * PortalTestSupport, builds the activity and checks what it shows. One test seeds weight rows and
 * switches the weight unit; another drives the share popup by scale model and by which apps take
 * an image; a third checks that a denied permission is not asked for again straight away. Helpers
 * read text views, the three BMI digit images and the activities a screen has started.
 */
package com.norteren.detectoiconnect;

import static com.norteren.detectoiconnect.PortalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** The dashboard (ProfileActivity, the launcher) and its share popup. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static final long HOUR = 3600_000L;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PortalTestSupport.signIn(app); // 170 cm, 60 kg, goal 55 kg, unit kg
    }

    @Test
    public void dashboardShowsLatestValuesInUserUnitAndReloadsOnResume() throws Exception {
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        // Waits until the goal text is no longer its placeholder, which shows that the first load
        // has finished.
        waitFor(() -> !"--%".equals(text(profile, R.id.textView_profile_goal)));
        // No records: the preference weight, no body values.
        assertEquals("60.0", text(profile, R.id.textView_profile_current_weight));
        assertEquals("kg", text(profile, R.id.textView_profile_current_weight_unit));
        assertEquals("-5.0", text(profile, R.id.textView_profile_current_weight_diff));
        assertEquals("90.9%", text(profile, R.id.textView_profile_goal));
        for (int id : new int[]{R.id.textView_profile_current_body_fat, R.id.textView_profile_current_body_water,
                R.id.textView_profile_current_bone_mass, R.id.textView_profile_current_muscle_mass,
                R.id.textView_profile_recommended_calories}) {
            assertEquals("--", text(profile, id));
        }
        assertBmiDigits(profile, "208"); // 60 kg at 170 cm: BMI 20.8

        // A scale record, then a newer weight-only record; the unit becomes lb.
        long now = System.currentTimeMillis();
        WeightDatabase db = new WeightDatabase(app).open();
        // r1 carries body values and is two days old. r2 is newer but holds weight only, so the
        // weight is expected from r2 and the body values from r1.
        db.insertBody("r1", 21f, 62f, 55.5f, 2.5f, 20.5f, 40.5f, 1500f, day(now - 48 * HOUR), now - 48 * HOUR);
        db.insertBody("r2", 20f, 58f, 0f, 0f, 0f, 0f, 0f, day(now - HOUR), now - HOUR);
        db.close();
        // unit_weight 1 selects lb. commit() writes at once, so the resume below reads it.
        prefs.edit().putInt("unit_weight", 1).commit();
        // Pausing and resuming triggers the reload, which the next wait detects when the weight
        // text changes.
        controller.pause().resume();
        waitFor(() -> !"60.0".equals(text(profile, R.id.textView_profile_current_weight)));

        // The expected figures fit 58 kg against the 55 kg goal: 58 kg shown in lb, the 3 kg gap
        // as −6.6 lb, and 94.5% equal to 1 − 3/55.
        assertEquals("127.8", text(profile, R.id.textView_profile_current_weight));
        assertEquals("lb", text(profile, R.id.textView_profile_current_weight_unit));
        assertEquals("-6.6", text(profile, R.id.textView_profile_current_weight_diff));
        assertEquals("94.5%", text(profile, R.id.textView_profile_goal));
        assertEquals("20.5", text(profile, R.id.textView_profile_current_body_fat));
        assertEquals("55.5", text(profile, R.id.textView_profile_current_body_water));
        assertEquals("2.5", text(profile, R.id.textView_profile_current_bone_mass));
        assertEquals("40.5", text(profile, R.id.textView_profile_current_muscle_mass));
        assertEquals("1500.0", text(profile, R.id.textView_profile_recommended_calories));
        assertBmiDigits(profile, "201"); // 58 kg: BMI 20.1
    }

    @Test
    public void sharePreselectsByScaleModelAndToastsWithoutApp() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        LinearLayout boxes = profile.findViewById(R.id.linearLayout_profile_share_container);
        View facebook = profile.findViewById(R.id.imageButton_profile_share_facebook);
        // Each row gives a device_name and the expected ticks of the six share checkboxes, first
        // to sixth; the name doubles as the failure message.
        String[][] cases = {{"LAVA 302", "100001"}, {"LAVA 303", "111111"}, {"LAVA 304", "100000"}};
        for (String[] c : cases) {
            app.getSharedPreferences("preference_device", 0).edit().putString("device_name", c[0]).commit();
            // The popup is opened once per model, so each check sees the preselection for the
            // device_name just saved.
            facebook.performClick();
            StringBuilder checked = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                checked.append(((CheckBox) boxes.getChildAt(i)).isChecked() ? '1' : '0');
            }
            assertEquals(c[0], c[1], checked.toString());
        }

        // Only a mail app takes images: Twitter toasts, mail starts the chooser.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Send";
        // Robolectric's package manager now resolves an image/jpeg send to this one mail activity
        // only.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"), mailApp);
        // Drains what setup started, so later checks see only what the share launches.
        lastStarted(profile);
        profile.findViewById(R.id.imageButton_profile_share_twitter).performClick();
        profile.findViewById(R.id.button_profile_share).performClick();
        // With no twitter app, the share shows a toast, starts nothing and still closes the popup.
        assertEquals("twitter not installed!", ShadowToast.getTextOfLatestToast());
        assertNull(lastStarted(profile));
        assertEquals(View.GONE, profile.findViewById(R.id.relativeLayout_profile_share_popup).getVisibility());

        profile.findViewById(R.id.imageButton_profile_share_mail).performClick();
        profile.findViewById(R.id.button_profile_share).performClick();
        Intent chooser = lastStarted(profile);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send aimed at the package that was resolved for mail.
        assertEquals("com.example.mail", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }

    @Test
    public void deniedLocationPermissionIsNotAskedAgainAtOnce() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // setup asked for the permission once. Denying it must not cause a second request, so the
        // last request stays the same object.
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(profile).getLastRequestedPermission());
    }

    /** Drains the activities started so far and returns the last one. */
    static Intent lastStarted(Activity activity) {
        Intent last = null;
        // getNextStartedActivity removes each intent as it returns it, so the queue is empty
        // afterwards.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    private static void assertBmiDigits(Activity activity, String digits) {
        int[] ids = {R.id.imageView_profile_weight_number1, R.id.imageView_profile_weight_number2,
                R.id.imageView_profile_weight_number3};
        for (int i = 0; i < 3; i++) {
            // Each digit must show the drawable named profile_dsshboar_no plus that digit, matched
            // by the resource id it was created from.
            int expected = activity.getResources().getIdentifier(
                    "profile_dsshboar_no" + digits.charAt(i), "drawable", activity.getPackageName());
            assertEquals(expected, shadowOf(((ImageView) activity.findViewById(ids[i])).getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * Uses the app's own day format, so the stored date string matches what the app writes.
     */
    private static String day(long time) {
        return MyApplication.dateFormatDayMonthYear.format(new Date(time));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
