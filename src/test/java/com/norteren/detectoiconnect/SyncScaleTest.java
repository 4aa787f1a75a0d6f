/*
 * End-to-end tests of scale sync under Robolectric, with the scale adapter and GATT shadowed,
 * Scale.install called first, and a PortalServer started for each test. Opening ProfileActivity or
 * MainActivity starts the sync. setUp signs in, stores the paired device's name and address, and
 * gives the scale one record from two hours ago. Each test adds profile, bond, extra records or
 * refuse calls to that scale before launching a screen. It then waits for a toast and checks three
 * things: the portal's records for TOKEN, the user's rows in the temp table, and what the screen
 * shows.
 */
package com.norteren.detectoiconnect;

import static com.norteren.detectoiconnect.PortalTestSupport.TOKEN;
import static com.norteren.detectoiconnect.PortalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.norteren.detectoiconnect.data.WeightDatabase;
import com.norteren.detectoiconnect.portal.PortalServer;
import com.norteren.detectoiconnect.scale.Scale;
import com.norteren.detectoiconnect.scale.ShadowScaleAdapter;
import com.norteren.detectoiconnect.scale.ShadowScaleGatt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Sync with the paired scale: ConnectService against the scale and portal stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScaleAdapter.class, ShadowScaleGatt.class})
public class SyncScaleTest {
    // The same address is written to preference_device and given to the Scale, so the app's saved
    // pairing matches the scale it finds.
    private static final String ADDRESS = "00:11:22:33:44:55";
    // Several tests wait on this exact toast text, so it must stay identical to the text the app
    // shows.
    private static final String SYNCED = "Scale has synced to device";

    // A new server is started before each test; failedUploadKeepsRecordsForTheNextSync replaces it
    // partway through, and tearDown stops whichever one is current.
    private PortalServer portal;
    private Application app;
    private String userId;
    // The age is computed the same way the app computes it, from the signed-in user's birth date,
    // so the scale profile built with it agrees on age.
    private int age;
    private Scale scale;

    @Before
    public void setUp() throws Exception {
        Scale.install();
        portal = PortalTestSupport.startPortal();
        app = RuntimeEnvironment.getApplication();
        SharedPreferences user = PortalTestSupport.signIn(app);
        // The user id is used to bond the scale to this user and to look up the user's temp rows
        // in tempRows.
        userId = user.getString("user_id", null);
        Calendar birth = Calendar.getInstance();
        // parse can throw ParseException, which is why setUp declares throws Exception; the stored
        // birth string must be in dateFormatDayMonthYear form.
        birth.setTime(MyApplication.dateFormatDayMonthYear.parse(user.getString("user_birth", null)));
        age = MyApplication.calculateAge(birth);
        // commit writes synchronously, so the pairing is saved before any activity reads it.
        app.getSharedPreferences("preference_device", 0).edit()
                .putString("device_name", "LAVA 303").putString("device_address", ADDRESS).commit();
        // Every test starts with this one record, so the portal ends up with 1 record unless a
        // test adds one more, in which case it has 2.
        scale = new Scale("LAVA 303", ADDRESS, 3).record(2, hoursAgo(2), 61.2f, 25.1f, 52.3f, 35.4f, 2.6f, 1650);
    }

    @After
    public void tearDown() {
        // Stops the server after each test, including the replacement started in
        // failedUploadKeepsRecordsForTheNextSync.
        portal.stop();
    }

    @Test
    public void syncStoresUploadsAndReloadsTheDashboard() throws Exception {
        // Bonding to the signed-in user's id with a matching profile lets sync run without a
        // dialog; the extra record, one hour old, is the newest.
        scale.profile(2, 0, 0, 170, age, "Ann").bond(2, userId)
                .record(2, hoursAgo(1), 60.8f, 24.9f, 52.6f, 35.5f, 2.6f, 1640);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Everything asserted below is read only after the sync toast has appeared.
        waitFor(() -> ShadowToast.showedToast(SYNCED));

        assertTrue(ShadowToast.showedToast("Get user data,start sync"));
        assertEquals(2, portal.records(TOKEN).length());
        // Index 1 is the one-hour-old record, which assumes the portal lists records oldest first.
        JSONObject newest = portal.records(TOKEN).getJSONObject(1);
        // The six fields are joined with spaces so a single comparison checks them all; the
        // calories go in as 1640 and come back as "1640.0".
        assertEquals("60.8 24.9 52.6 35.5 2.6 1640.0", newest.getString("weight") + " " + newest.getString("fatMass")
                + " " + newest.getString("bodyWater") + " " + newest.getString("muscle") + " "
                + newest.getString("boneMass") + " " + newest.getString("calories"));
        // After a successful upload, no temp rows remain for this user.
        assertEquals(0, tempRows());
        waitFor(() -> "60.8".equals(text(profile, R.id.textView_profile_current_weight)));
    }

    @Test
    public void syncRedrawsTheTrackScreen() throws Exception {
        scale.profile(2, 0, 0, 170, age, "Ann").bond(2, userId)
                .record(2, Calendar.getInstance(), 60.5f, 24.9f, 52.6f, 35.5f, 2.6f, 1640);
        MainActivity track = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.showedToast(SYNCED));
        // Runs redraws posted after the toast before the chart data is read.
        shadowOf(Looper.getMainLooper()).idle();

        boolean plotted = false;
        for (Entry day : ((LineChart) track.findViewById(R.id.chart)).getData().getDataSets().get(0).getEntries()) {
            // An exact float comparison holds here because the scale was given this same float
            // literal.
            plotted |= day.getValue() == 60.5f;
        }
        assertTrue("the week chart shows the synced weight", plotted);
    }

    @Test
    public void bluetoothOffIsAskedForOnceNotOnEachResume() {
        // Bluetooth is turned off before the activity is built, so the check made during create
        // sees it disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MainActivity> track = Robolectric.buildActivity(MainActivity.class).setup();
        track.pause().resume(); // as when the user declines
        int asked = 0;
        // Drains every intent the activity started and counts only enable requests; other intents,
        // such as a permission request, are skipped.
        for (Intent started; (started = shadowOf(track.get()).getNextStartedActivity()) != null; ) {
            asked += BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction()) ? 1 : 0;
        }
        // The pause and resume must not ask again, so the count across create and resume is
        // exactly 1.
        assertEquals(1, asked);
    }

    @Test
    public void scaleOfAnotherMemberOffersPairing() {
        // The bond uses an id different from the signed-in user's, which is the case the pairing
        // prompt is expected for.
        scale.profile(1, 1, 0, 180, 40, "Bob").bond(1, "7123456789abcdef0123456789abcdef");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Discarding this intent leaves the one started by the dialog's button as the next one
        // read.
        shadowOf(profile).getNextStartedActivity(); // the location permission request

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_pair_user), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PairProcessActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void differingProfileIsUpdatedThenSyncGoesOn() throws Exception {
        // Bonded to this user, but the profile does not match the one the app holds, so the update
        // dialog is expected before sync.
        scale.profile(2, 0, 0, 170, age, "Zed").bond(2, userId);
        Robolectric.buildActivity(ProfileActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_update_user_info), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast(SYNCED));
        // Only setUp's record exists, so after the update and sync the portal holds 1 record.
        assertEquals(1, portal.records(TOKEN).length());
    }

    @Test
    public void skippedProfileUpdateWritesTheScalesOwnBackThenSyncGoesOn() throws Exception {
        scale.profile(2, 0, 0, 170, age, "Zed").bond(2, userId);
        Robolectric.buildActivity(ProfileActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Declining the update must still end in a completed sync with the single record uploaded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowToast.showedToast(SYNCED));
        assertEquals(1, portal.records(TOKEN).length());
    }

    @Test
    public void failedUploadKeepsRecordsForTheNextSync() throws Exception {
        scale.profile(2, 0, 0, 170, age, "Ann").bond(2, userId);
        // With the portal stopped before launch, the upload fails.
        portal.stop();
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        waitFor(() -> ShadowToast.showedToast("Sync error"));
        // The record that could not be sent is kept as one temp row for this user.
        assertEquals(1, tempRows());

        // A fresh portal plus pause and resume starts a new sync, which must send the kept row and
        // then clear it.
        portal = PortalTestSupport.startPortal();
        profile.pause().resume();
        waitFor(() -> ShadowToast.showedToast(SYNCED));
        assertEquals(1, portal.records(TOKEN).length());
        assertEquals(0, tempRows());
    }

    @Test
    public void refusedAckEndsTheSyncAndTheNextConnectionSyncs() throws Exception {
        scale.profile(2, 0, 0, 170, age, "Ann").bond(2, userId)
                .record(2, hoursAgo(1), 60.8f, 24.9f, 52.6f, 35.5f, 2.6f, 1640).refuse(1);
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        waitFor(() -> ShadowToast.showedToast("Sync error"));
        assertEquals(0, portal.records(TOKEN).length());
        assertEquals(0, tempRows());

        profile.pause().resume();
        waitFor(() -> ShadowToast.showedToast(SYNCED));
        assertEquals(2, portal.records(TOKEN).length());
        waitFor(() -> "60.8".equals(text(profile.get(), R.id.textView_profile_current_weight)));
    }

    private int tempRows() {
        // Opens a separate database connection, so the count reflects what the sync has committed;
        // the cursor is closed before the database.
        WeightDatabase database = new WeightDatabase(app).open();
        Cursor rows = database.getTempByUser(userId);
        int count = rows.getCount();
        rows.close();
        database.close();
        return count;
    }

    private static Calendar hoursAgo(int hours) {
        Calendar when = Calendar.getInstance();
        // A negative add on HOUR_OF_DAY rolls back across midnight or a month boundary as needed.
        when.add(Calendar.HOUR_OF_DAY, -hours);
        return when;
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
