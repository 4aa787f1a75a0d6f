/*
 * Drives the scale pairing screens under Robolectric. Shadows of the Bluetooth adapter and GATT
 * connection answer as the Scale objects registered in each test. PairProcessActivity scans and
 * hands the chosen scale's name and address to PairUserActivity. PairUserActivity reads the
 * scale's user slots, sends the chosen slot and the member ID, then stores the scale in
 * preference_device and starts ProfileActivity. Every screen waits on posted and delayed tasks, so
 * each step idles the main looper by hand for a set span of simulated time.
 */
package com.norteren.detectoiconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norteren.detectoiconnect.scale.Scale;
import com.norteren.detectoiconnect.scale.ShadowScaleAdapter;
import com.norteren.detectoiconnect.scale.ShadowScaleGatt;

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

import java.time.Duration;

/** Pairing a scale: scan, pick the scale, pick a user slot, three acked steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScaleAdapter.class, ShadowScaleGatt.class})
public class PairScaleTest {
    // Address of the three-slot scale; the older model uses a different address, so the tests can
    // tell which scale was picked.
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Application app;
    private Scale scale;

    @Before
    public void setUp() {
        Scale.install();
        app = RuntimeEnvironment.getApplication();
        PortalTestSupport.signIn(app);
        // an older model, found first: it gets no card
        new Scale("LAVA 100", "00:11:22:33:44:00", 1);
        // The third argument is the slot count. Slot 1 gets a named profile and a bond, and slots
        // 2 and 3 stay empty, as the assertions on the user list show.
        scale = new Scale("LAVA 303", ADDRESS, 3).profile(1, 1, 0, 182, 40, "Bob")
                .bond(1, "7123456789abcdef0123456789abcdef");
    }

    @Test
    public void pairsTheChosenSlotAndStoresTheScale() {
        PairProcessActivity scan = Robolectric.buildActivity(PairProcessActivity.class).setup().get();
        // Idling with zero time runs only the tasks already due, which delivers the scan results
        // to the activity.
        idle(Duration.ZERO);
        ViewGroup cards = scan.findViewById(R.id.linearLayout_pair_process_device_finding);
        // Only one card appears although two scales advertise, and it starts selected, so Next
        // works without a tap.
        assertEquals(1, cards.getChildCount());
        assertTrue(cards.getChildAt(0).isSelected());
        scan.findViewById(R.id.button_pair_process_next).performClick();
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(ADDRESS, next.getStringExtra("device_address"));

        PairUserActivity pair = Robolectric.buildActivity(PairUserActivity.class, next).setup().get();
        // Two seconds of simulated time let the activity connect and read the slots before the
        // list is checked.
        idle(Duration.ofSeconds(2));
        ViewGroup users = pair.findViewById(R.id.linearLayout_pair_user_container);
        // There is one row per slot. An empty slot shows its number and the unbundled label.
        assertEquals(3, users.getChildCount());
        assertEquals("Bob", text(users.getChildAt(0), R.id.textView_item_pair_user_name).trim());
        assertEquals("User2", text(users.getChildAt(1), R.id.textView_item_pair_user_no));
        assertEquals(app.getString(R.string.pair_user_no_bundled),
                text(users.getChildAt(1), R.id.textView_item_pair_user_name));

        pair.findViewById(R.id.button_pair_user_done).performClick();
        // Done with no row chosen only shows a toast and writes nothing to the scale.
        assertEquals(app.getString(R.string.pair_process_no_selected), ShadowToast.getTextOfLatestToast());

        // the scale refuses the first selection: the app sends it again
        scale.refuse(1);
        users.getChildAt(1).performClick();
        pair.findViewById(R.id.button_pair_user_done).performClick();
        idle(Duration.ZERO);

        // The user_id from preference_user reaches slot 2 in upper-case hex, despite the refused
        // first attempt.
        assertEquals("0123456789ABCDEF0123456789ABCDEF", scale.member(2));
        SharedPreferences device = app.getSharedPreferences("preference_device", 0);
        assertEquals(ADDRESS, device.getString("device_address", null));
        assertEquals("LAVA 303", device.getString("device_name", null));
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(pair).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanTimesOutOnlyWhenNoScaleOfTheThreeModelsIsFound() {
        // a found scale cancels the timeout: the scan goes on past it
        ActivityController<PairProcessActivity> found = Robolectric.buildActivity(PairProcessActivity.class).setup();
        // Eleven seconds run past the scan timeout, yet the scan callback stays registered because
        // a supported scale was seen.
        idle(Duration.ofSeconds(11));
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        found.pause().stop().destroy();

        // an older model alone is no scale: the scan times out and offers a new one
        Scale.install();
        new Scale("LAVA 100", "00:11:22:33:44:00", 1);
        PairProcessActivity scan = Robolectric.buildActivity(PairProcessActivity.class).setup().get();
        idle(Duration.ofSeconds(11));
        // The timeout shows a no-device toast and turns the Next button back into a scan button.
        assertEquals(app.getString(R.string.pair_process_no_device), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.pair_process_scan),
                ((Button) scan.findViewById(R.id.button_pair_process_next)).getText().toString());

        // with Bluetooth off the user is asked once to turn it on, not again by onResume
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PairProcessActivity off = Robolectric.buildActivity(PairProcessActivity.class).setup().get();
        // The first started activity is the enable request; the second read returns null, so
        // onResume did not ask again.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(off).getNextStartedActivity());
    }

    @Test
    public void pairingLeftMidwayStartsAgainFromTheUserChoice() {
        Intent intent = new Intent().putExtra("device_name", "LAVA 303").putExtra("device_address", ADDRESS);
        ActivityController<PairUserActivity> pair = Robolectric.buildActivity(PairUserActivity.class, intent).setup();
        idle(Duration.ofSeconds(2));
        ((ViewGroup) pair.get().findViewById(R.id.linearLayout_pair_user_container)).getChildAt(1).performClick();
        pair.get().findViewById(R.id.button_pair_user_done).performClick();
        // Runs main-looper tasks one at a time and stops as soon as the member ID is written, so
        // the refusal below lands on the step after it.
        while (scale.member(2) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        scale.refuse(100); // the date step fails: the user leaves and comes back to pair again
        idle(Duration.ZERO);
        scale.refuse(0);
        // Pausing and resuming restarts pairing from the slot list, which the following two
        // seconds reload.
        pair.pause().resume();
        idle(Duration.ofSeconds(2));
        ((ViewGroup) pair.get().findViewById(R.id.linearLayout_pair_user_container)).getChildAt(2).performClick();
        pair.get().findViewById(R.id.button_pair_user_done).performClick();
        idle(Duration.ZERO);
        // The new attempt writes the ID to slot 3, the row chosen after coming back.
        assertEquals("0123456789ABCDEF0123456789ABCDEF", scale.member(3));
    }

    @Test
    public void droppedConnectionShowsTheErrorDialogAndRetryReconnects() {
        // No Scale has this address yet, so the connection fails and the error dialog shows.
        Intent intent = new Intent().putExtra("device_name", "LAVA 302").putExtra("device_address", "00:11:22:33:44:99");
        PairUserActivity pair = Robolectric.buildActivity(PairUserActivity.class, intent).setup().get();
        idle(Duration.ofSeconds(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // The scale is registered before the retry so the reconnect succeeds; its two slots fill
        // the list.
        new Scale("LAVA 302", "00:11:22:33:44:99", 2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(Duration.ofSeconds(2));
        assertEquals(2, ((ViewGroup) pair.findViewById(R.id.linearLayout_pair_user_container)).getChildCount());
    }

    @Test
    public void memberIdsWithALeadingZeroOrHighByteReachTheScaleWhole() {
        // One ID begins with a zero byte and the other with a byte whose top bit is set. Each must
        // reach slot 2 unchanged apart from upper case.
        for (String id : new String[] {"0034e1a9b27d4f3e8a6b5c0d1e2f3a4b", "f034e1a9b27d4f3e8a6b5c0d1e2f3a4b"}) {
            app.getSharedPreferences("preference_user", 0).edit().putString("user_id", id).commit();
            Intent intent = new Intent().putExtra("device_name", "LAVA 303").putExtra("device_address", ADDRESS);
            ActivityController<PairUserActivity> pair = Robolectric.buildActivity(PairUserActivity.class, intent).setup();
            idle(Duration.ofSeconds(2));
            ((ViewGroup) pair.get().findViewById(R.id.linearLayout_pair_user_container)).getChildAt(1).performClick();
            pair.get().findViewById(R.id.button_pair_user_done).performClick();
            idle(Duration.ZERO);
            assertEquals(id.toUpperCase(), scale.member(2));
            // The activity is torn down before the next ID, so each round starts a fresh pairing.
            pair.pause().stop().destroy();
        }
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // idleFor moves the clock forward and runs the tasks due within that span; the last idle runs
    // whatever those tasks posted for now.
    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
