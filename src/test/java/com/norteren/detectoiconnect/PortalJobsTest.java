/*
 * Runs the portal jobs through the app's screens and through WeightDatabase, against a local
 * PortalServer on a free port with a signed-in user. Each test acts on a screen, then calls
 * waitFor to pump the main looper until Volley's reply has been handled. It then compares three
 * places: the portal's records or user, the local body table as read by localIds, and the views or
 * toasts. tearDown stops the server and clears the real-service binding flag that one test sets.
 */
package com.norteren.detectoiconnect;

import static com.norteren.detectoiconnect.PortalTestSupport.TOKEN;
import static com.norteren.detectoiconnect.PortalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteren.detectoiconnect.data.WeightDatabase;
import com.norteren.detectoiconnect.portal.PortalServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The portal jobs, through the app's screens against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
    /**
     * One fixed past day in the app's day-month-year format, used for the seeded records and the
     * screen extras.
     */
    private static final String DAY = "10-Jan-2024";

    private PortalServer portal;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        portal = PortalTestSupport.startPortal();
        app = RuntimeEnvironment.getApplication();
        prefs = PortalTestSupport.signIn(app);
    }

    @After
    public void tearDown() {
        portal.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void addWeightUploadsStoresAndShows() throws Exception {
        AddDataActivity add = Robolectric.buildActivity(AddDataActivity.class).setup().get();
        // Saving with the screen's default value uploads it; the share panel becoming visible
        // marks that the reply has been handled.
        add.findViewById(R.id.button_add_data_save).performClick();
        View share = add.findViewById(R.id.linearLayout_add_data_share);
        waitFor(() -> share.getVisibility() == View.VISIBLE);

        JSONObject uploaded = portal.records(TOKEN).getJSONObject(0);
        // The portal keeps the weight with three decimals, while the screens show one.
        assertEquals("54.431", uploaded.getString("weight"));
        // The local row's rid is the id the portal assigned.
        assertEquals(List.of(uploaded.getString("id")), localIds());
        System.setProperty("robolectric.bindRealServices", "true"); // the screens bind ConnectService
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("54.4", text(profile.findViewById(R.id.textView_profile_current_weight)));
        // MainActivity's average starts with the same rounded weight once the looper has run its
        // posted work.
        MainActivity track = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(track.findViewById(R.id.textView_main_average)).startsWith("54.4"));
    }

    @Test
    public void addWeightRefusesFutureDateAndEmptyValue() {
        AddDataActivity add = Robolectric.buildActivity(AddDataActivity.class).setup().get();
        View save = add.findViewById(R.id.button_add_data_save);
        add.findViewById(R.id.imageButton_add_data_date).performClick();
        // The picker's listener is called directly with a date two days ahead, as if the user had
        // picked it.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar future = Calendar.getInstance(Locale.US);
        future.add(Calendar.DAY_OF_MONTH, 2);
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(),
                future.get(Calendar.YEAR), future.get(Calendar.MONTH), future.get(Calendar.DAY_OF_MONTH));
        save.performClick();
        assertEquals("Can't add future data", ShadowToast.getTextOfLatestToast());
        // Both refusals leave the save button visible.
        assertEquals(View.VISIBLE, save.getVisibility());

        EditText value = add.findViewById(R.id.editText_add_data_type);
        value.setText("");
        save.performClick();
        // An empty value is flagged on the field itself, not with a toast.
        assertEquals(add.getString(R.string.add_data_error), String.valueOf(value.getError()));
        assertEquals(View.VISIBLE, save.getVisibility());
    }

    @Test
    public void editDataDeletesSelectedAtPortalAndLocally() throws Exception {
        String[] ids = seedTwoRecords();
        Intent intent = new Intent(app, EditDataActivity.class).putExtra("intent_type", 0)
                .putExtra("start", DAY).putExtra("intent_unit", "kg");
        EditDataActivity edit = Robolectric.buildActivity(EditDataActivity.class, intent).setup().get();
        LinearLayout rows = edit.findViewById(R.id.linearLayout_edit_data_container);
        // Row 0 is the later record, ids[1]; marking it and deleting should leave only ids[0].
        rows.getChildAt(0).findViewById(R.id.imageButton_item_detail_edit).performClick();
        edit.findViewById(R.id.button_edit_data_delete).performClick();
        // Waits until the list shows one row.
        waitFor(() -> rows.getChildCount() == 1);
        assertOnlyLeft(ids[0]);
    }

    @Test
    public void editDataKeepsRowsWhoseDeleteFailed() throws Exception {
        String[] ids = seedTwoRecords();
        WeightDatabase db = new WeightDatabase(app).open();
        // A local row with a rid the portal never issued, dated 10:00 so that it lists first; its
        // delete at the portal fails.
        db.insertBody("not-at-portal", 20, 62, 0, 0, 0, 0, 0, DAY,
                MyApplication.dateTimeFormatDayMonthYear.parse(DAY + " 10:00:00").getTime());
        db.close();
        Intent intent = new Intent(app, EditDataActivity.class).putExtra("intent_type", 0)
                .putExtra("start", DAY).putExtra("intent_unit", "kg");
        EditDataActivity edit = Robolectric.buildActivity(EditDataActivity.class, intent).setup().get();
        LinearLayout rows = edit.findViewById(R.id.linearLayout_edit_data_container);
        rows.getChildAt(0).findViewById(R.id.imageButton_item_detail_edit).performClick(); // not at the portal
        rows.getChildAt(1).findViewById(R.id.imageButton_item_detail_edit).performClick(); // ids[1]
        edit.findViewById(R.id.button_edit_data_delete).performClick();
        // Waits for both the local delete of ids[1] and the sync-error toast caused by the row
        // that failed.
        waitFor(() -> localIds().size() == 2 && ShadowToast.showedToast(edit.getString(R.string.msg_sync_error)));
        // The failed row stays locally and on screen, still marked, while ids[1] is gone from
        // both.
        assertEquals(List.of("not-at-portal", ids[0]), localIds());
        assertEquals(2, rows.getChildCount());
        assertTrue(rows.getChildAt(0).findViewById(R.id.imageButton_item_detail_edit).isSelected());
    }

    @Test
    public void deleteDataDeletesSelectedAtPortalAndLocally() throws Exception {
        String[] ids = seedTwoRecords();
        // DeleteDataActivity takes only the date extra and marks rows with the item_all_data
        // toggle, but it shares the container and delete-button ids.
        Intent intent = new Intent(app, DeleteDataActivity.class).putExtra("date", DAY);
        DeleteDataActivity delete = Robolectric.buildActivity(DeleteDataActivity.class, intent).setup().get();
        LinearLayout rows = delete.findViewById(R.id.linearLayout_edit_data_container);
        rows.getChildAt(0).findViewById(R.id.imageButton_item_all_data).performClick();
        delete.findViewById(R.id.button_edit_data_delete).performClick();
        waitFor(() -> localIds().size() == 1);
        assertEquals(1, rows.getChildCount());
        assertOnlyLeft(ids[0]);
    }

    @Test
    public void downloadReplacesLocalRecordsAndFutureOnesAreDropped() throws Exception {
        WeightDatabase db = new WeightDatabase(app).open();
        // A local row with no portal counterpart and time 0; the download replaces it.
        db.insertBody("local", 20, 70, 0, 0, 0, 0, 0, DAY, 0);
        db.close();
        String kept = portal.create(TOKEN, fields("61.0", DAY + " 08:00:00")).getString("id");
        Calendar future = Calendar.getInstance(Locale.US);
        future.add(Calendar.DAY_OF_MONTH, 3);
        // A portal record dated three days ahead, which the download leaves out.
        portal.create(TOKEN, fields("62.0", MyApplication.dateTimeFormatDayMonthYear.format(future.getTime())));
        List<Boolean> results = new ArrayList<>();
        // The listener gets one boolean per finished job; collecting them checks the outcome.
        db.setListener(results::add);
        db.downloadWeights(TOKEN);
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
        assertEquals(List.of(kept), localIds());

        // a record dated after now (stored before the clock passed it) goes
        SQLiteDatabase raw = app.openOrCreateDatabase("iconnect.db", 0, null);
        raw.execSQL("INSERT INTO body(rid,bmi,weight,bodywater,bonemass,fatmass,muscle,calories,date,time)"
                + " VALUES(?,20,60,0,0,0,0,0,?,?)", new Object[]{"future", DAY, future.getTimeInMillis()});
        raw.close();
        // The handle was closed above, so it is opened again before deleteFutureRecords runs on
        // it.
        db.open();
        db.deleteFutureRecords();
        db.close();
        assertEquals(List.of(kept), localIds());
    }

    @Test
    public void downloadWhoseReplyHoldsNoRecordsArrayKeepsTheLocalOnes() throws Exception {
        WeightDatabase db = new WeightDatabase(app).open();
        db.insertBody("local", 20, 70, 0, 0, 0, 0, 0, DAY, 0);
        db.close();
        // A one-off HTTP server on a free loopback port answers every path with SUCCESS but no
        // records array.
        HttpServer reply = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        reply.createContext("/", exchange -> {
            byte[] body = "{\"code\":\"SUCCESS\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        reply.start();
        // Points portal.address at this server for this test only; the next setUp points it at a
        // new portal.
        System.setProperty("portal.address", "http://127.0.0.1:" + reply.getAddress().getPort());
        List<Boolean> results = new ArrayList<>();
        db.setListener(results::add);
        db.downloadWeights(TOKEN);
        waitFor(() -> !results.isEmpty());
        reply.stop(0);
        // A reply without records counts as a failure, and the local row stays.
        assertEquals(List.of(false), results);
        assertEquals(List.of("local"), localIds());
    }

    @Test
    public void accountSaveValidatesThenUpdatesPortalAndPreferences() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        EditText first = account.findViewById(R.id.editText_register_name_first);
        EditText last = account.findViewById(R.id.editText_register_name_last);
        View save = account.findViewById(R.id.button_register_ok);
        first.setText("");
        // An empty first name shows a toast of the field label followed by the empty message.
        save.performClick();
        assertEquals(account.getString(R.string.register_name_first) + account.getString(R.string.msg_empty),
                ShadowToast.getTextOfLatestToast());
        first.setText("Bea");
        // A fifteen-letter last name is over the limit, so save shows the too-long toast.
        last.setText("Abcdefghijklmno");
        save.performClick();
        assertEquals(account.getString(R.string.register_name_last) + account.getString(R.string.msg_name_too_long),
                ShadowToast.getTextOfLatestToast());
        // A short wait lets any stray request arrive before the check that the portal got no user
        // update.
        Thread.sleep(200);
        assertNull(portal.user(TOKEN));

        last.setText("Kim");
        account.findViewById(R.id.button_register_gender_female).performClick();
        account.findViewById(R.id.button_register_body_style_athlete).performClick();
        account.findViewById(R.id.imageButton_register_weight).performClick();
        // Choosing item 1 in the weight-unit dialog sets unit_weight to 1, as checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        save.performClick();
        waitFor(account::isFinishing);
        JSONObject user = portal.user(TOKEN);
        assertEquals("Bea Kim F true", user.getString("firstname") + " " + user.getString("lastname")
                + " " + user.getString("gender") + " " + user.getString("athleteMode"));
        // Choices are stored as ints: female and athlete both give 1 here, and fields left alone
        // keep their signed-in values.
        assertEquals("Bea Kim 1 1 1", prefs.getString("user_name_first", "") + " " + prefs.getString("user_name_last", "")
                + " " + prefs.getInt("user_sexual", 0) + " " + prefs.getInt("user_body_style", 0)
                + " " + prefs.getInt("unit_weight", 0));
        assertEquals("15-Mar-1990", prefs.getString("user_birth", ""));
        assertEquals(170f, prefs.getFloat("user_height", 0), 0.01f);
        assertEquals(55f, prefs.getFloat("user_goal", 0), 0.01f);
    }

    @Test
    public void accountTakesPhotoFromCameraAndSavesIt() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers a handler for ACTION_IMAGE_CAPTURE so that the camera choice can start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.imageView_register_pic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(account).getNextStartedActivityForResult().intent;
        // no EXTRA_OUTPUT: the camera returns its photo as a thumbnail in the "data" extra
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // Feeds the capture result back as the camera would; no toast afterwards means the
        // thumbnail was accepted.
        shadowOf(account).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertNull(ShadowToast.getTextOfLatestToast());

        account.findViewById(R.id.button_register_ok).performClick();
        waitFor(account::isFinishing);
        // Saving the account writes the photo to external storage as user_ followed by the user_id
        // and .jpg.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "user_" + prefs.getString("user_id", "") + ".jpg").exists());
    }

    @Test
    public void passwordSaveChecksThenUpdatesPortalAndStoredPassword() throws Exception {
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        EditText current = password.findViewById(R.id.editText_password_current);
        EditText change = password.findViewById(R.id.editText_password_change);
        EditText confirm = password.findViewById(R.id.editText_password_confirm);
        View save = password.findViewById(R.id.button_password_save);
        current.setText("wrong");
        change.setText("newpass");
        confirm.setText("newpass");
        save.performClick();
        // The current password is checked against user_password before the new and confirm fields
        // are compared.
        assertEquals(password.getString(R.string.msg_password_wrong), ShadowToast.getTextOfLatestToast());
        current.setText("secret");
        confirm.setText("other");
        save.performClick();
        assertEquals(password.getString(R.string.msg_password_not_match), ShadowToast.getTextOfLatestToast());

        confirm.setText("newpass");
        save.performClick();
        // Success updates both the portal user and the stored password, then shows the saved
        // toast.
        waitFor(() -> prefs.getString("user_password", "").equals("newpass"));
        assertEquals("newpass", portal.user(TOKEN).getString("password"));
        assertEquals(password.getString(R.string.password_saved_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portalRefusalToastsItsMessageAndStoresNothing() throws Exception {
        // An empty token makes the portal refuse with its own message, which the screen shows as a
        // toast word for word.
        prefs.edit().putString("user_token", "").commit();
        AddDataActivity add = Robolectric.buildActivity(AddDataActivity.class).setup().get();
        View save = add.findViewById(R.id.button_add_data_save);
        save.performClick();
        waitFor(() -> save.getVisibility() == View.VISIBLE);
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        // Nothing reaches the local table after a refusal.
        assertEquals(List.of(), localIds());
    }

    @Test
    public void unreachablePortalGivesListenersFalse() throws Exception {
        // With the server stopped, each of the three jobs below fails to connect and reports false
        // once.
        portal.stop();
        List<Boolean> results = new ArrayList<>();
        WeightDatabase db = new WeightDatabase(app);
        db.setListener(results::add);
        db.uploadWeight(TOKEN, 60, 0, 0, 0, 0, 0, DAY + " 08:00:00");
        db.deleteRemoteWeight(TOKEN, "1");
        db.downloadWeights(TOKEN);
        waitFor(() -> results.size() == 3);
        assertEquals(List.of(false, false, false), results);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Builds a record in the portal's field names, with every measure except weight set to zero.
     */
    private static JSONObject fields(String weight, String date) throws JSONException {
        return new JSONObject().put("weight", weight).put("bodyWater", "0").put("boneMass", "0")
                .put("fatMass", "0").put("muscle", "0").put("calories", "0").put("date", date);
    }

    /** Two records of DAY at the portal and locally, as uploads leave them; the later one lists first. */
    private String[] seedTwoRecords() throws Exception {
        String[] ids = new String[2];
        WeightDatabase db = new WeightDatabase(app).open();
        for (int i = 0; i < 2; i++) {
            // i = 0 gives 08:00:00 with weight 60.0, and i = 1 gives 09:00:00 with weight 61.0.
            String date = DAY + " 0" + (8 + i) + ":00:00";
            ids[i] = portal.create(TOKEN, fields("6" + i + ".0", date)).getString("id");
            // The local time is the parsed date and time in milliseconds, and it sets the list
            // order; bmi is fixed at 20.
            db.insertBody(ids[i], 20, 60 + i, 0, 0, 0, 0, 0, DAY,
                    MyApplication.dateTimeFormatDayMonthYear.parse(date).getTime());
        }
        db.close();
        return ids;
    }

    private void assertOnlyLeft(String id) throws JSONException {
        // Checks the portal first and then the local table, each down to the one id.
        assertEquals(1, portal.records(TOKEN).length());
        assertEquals(id, portal.records(TOKEN).getJSONObject(0).getString("id"));
        assertEquals(List.of(id), localIds());
    }

    /**
     * Opens a new database handle on each call, so it sees rows the activities wrote; the order is
     * the one getAllBody returns.
     */
    private List<String> localIds() {
        WeightDatabase db = new WeightDatabase(app).open();
        Cursor c = db.getAllBody();
        List<String> ids = new ArrayList<>();
        while (c.moveToNext()) {
            // getColumnIndex returns -1 for a missing column, so the body table must have a rid
            // column.
            ids.add(c.getString(c.getColumnIndex("rid")));
        }
        c.close();
        db.close();
        return ids;
    }
}
