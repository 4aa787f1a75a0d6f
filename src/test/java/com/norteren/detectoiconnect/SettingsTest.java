/*
 * Robolectric tests check that the settings buttons on the dashboard and Track screens, and each
 * entry on the settings screen, start the expected activity, and that the About and Connection
 * screens show their content. Each test builds its activities with Robolectric. Navigation is
 * checked through openedBy, which clicks a view, reads the intent that the click started and
 * checks that the manifest resolves it.
 */
package com.norteren.detectoiconnect;

import static com.norteren.detectoiconnect.DashboardTest.lastStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings from the dashboard and the Track screen, and the About and Connection screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingButtonsOpenSettingsAndEachEntryItsScreen() {
        // Signs in before the dashboard and Track screens are built, so they are created as they
        // would be for a signed-in user.
        PortalTestSupport.signIn(RuntimeEnvironment.getApplication());
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Activity track = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent settings = null;
        // Both screens must open settings, but only the last intent (the one from Track) is kept
        // and fed to SettingActivity.
        for (Activity from : new Activity[]{profile, track}) {
            settings = openedBy(from, R.id.imageButton_topbar_setting, SettingActivity.class);
        }
        // Starting settings with the intent a real click produced keeps its extras and flags
        // exactly as the app sent them.
        Activity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        openedBy(setting, R.id.textView_setting_account, AccountActivity.class);
        openedBy(setting, R.id.textView_setting_password, PasswordActivity.class);
        openedBy(setting, R.id.textView_setting_pair, PairProcessActivity.class);
        openedBy(setting, R.id.textView_setting_connection, ConnectionActivity.class);
        openedBy(setting, R.id.textView_setting_about, AboutActivity.class);
    }

    @Test
    public void aboutShowsTheScaleNamesAndConnectionItsSwitch() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The ids, the expected model numbers and the scale_name entries pair up by index, so the
        // loop bound of 3 must match all three.
        int[] ids = {R.id.textView_about_device1, R.id.textView_about_device2, R.id.textView_about_device3};
        String[] models = {"302", "303", "304"};
        String[] names = about.getResources().getStringArray(R.array.scale_name);
        for (int i = 0; i < 3; i++) {
            String shown = ((TextView) about.findViewById(ids[i])).getText().toString();
            assertEquals(names[i], shown);
            // Passing the shown text as the message makes a failure print what the screen actually
            // displayed.
            assertTrue(shown, shown.contains(models[i]));
        }
        Activity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        Switch toggle = connection.findViewById(R.id.switch_connection);
        // isShown is true only if the switch and every ancestor are visible and attached, which is
        // stricter than checking the switch's own visibility.
        assertTrue(toggle.isShown());
    }

    /** Clicks the view and checks it started the screen, which the manifest declares. */
    private static Intent openedBy(Activity activity, int viewId, Class<?> screen) {
        // The result from before the click is discarded, so the intent compared below is the one
        // read after the click.
        lastStarted(activity);
        activity.findViewById(viewId).performClick();
        Intent intent = lastStarted(activity);
        // The intent must be explicit: with no component, getComponent returns null and this line
        // throws instead of failing the assertion.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // resolveActivity with flags 0 returns null when no manifest entry matches, and the
        // screen's class name becomes the failure message.
        assertNotNull(screen.getName(), activity.getPackageManager().resolveActivity(intent, 0));
        return intent;
    }
}
