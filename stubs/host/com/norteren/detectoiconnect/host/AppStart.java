// The start: stands in for the Android device that hosts the app. It runs the manifest's launcher
// activity in Robolectric, against the web portal and scale stand-ins, as a signed-in user, and writes
// a PNG of the screen and the visible texts to target/start/. Run: mvn -B -q test -Dtest=AppStart
package com.norteren.detectoiconnect.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norteren.detectoiconnect.data.WeightDatabase;
import com.norteren.detectoiconnect.portal.PortalServer;
import com.norteren.detectoiconnect.scale.Scale;
import com.norteren.detectoiconnect.scale.ShadowScaleAdapter;
import com.norteren.detectoiconnect.scale.ShadowScaleGatt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowScaleAdapter.class, ShadowScaleGatt.class})
public class AppStart {
    static final String TOKEN = "start-token";

    @Test
    public void start() throws Exception {
        PortalServer portal = PortalServer.start(0);
        System.setProperty("portal.address", portal.getAddress());
        try {
            Application app = RuntimeEnvironment.getApplication();
            signIn(app, portal);
            // a scale in reach, not yet paired: Settings' "Pair a scale" finds it
            Scale.install();
            new Scale("LAVA 303", "00:11:22:33:44:55", 3)
                    .record(1, Calendar.getInstance(), 71.2f, 21.0f, 55.0f, 38.0f, 3.1f, 1700);

            // the launcher activity, as the manifest names it
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            idle(1500, null);

            File out = new File("target/start");
            out.mkdirs();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            StringBuilder texts = new StringBuilder(launcher.getSimpleName()).append('\n');
            dumpTexts(screen, texts);
            try (PrintWriter writer = new PrintWriter(new File(out, "screen.txt"), "UTF-8")) {
                writer.print(texts);
            }
            System.out.println(texts);
            System.out.println("Screen written to " + out.getAbsolutePath());
        } finally {
            portal.stop();
        }
    }

    /**
     * The app's sign-in is not part of it: this leaves what a signed-in user has, the user in
     * preference_user, a weight at the portal, and the portal's records downloaded.
     */
    static void signIn(Application app, PortalServer portal) throws Exception {
        app.getSharedPreferences("preference_user", Context.MODE_PRIVATE).edit()
                .putString("user_token", TOKEN)
                .putString("user_id", "1234567890abcdef1234567890abcdef")
                .putString("user_email", "new.user@example.com")
                .putString("user_password", "secret1")
                .putString("user_name_first", "Alex")
                .putString("user_name_last", "Lee")
                .putString("user_birth", "15-Jun-1990")
                .putFloat("user_height", 175f)
                .putFloat("user_weight", 72f)
                .putFloat("user_goal", 68f)
                .putInt("unit_weight", 0)
                .commit();
        JSONObject record = new JSONObject()
                .put("weight", "71.4").put("bodyWater", "55.2").put("boneMass", "3.1")
                .put("fatMass", "21.5").put("muscle", "38.4").put("calories", "1720")
                .put("date", new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US)
                        .format(new Date(System.currentTimeMillis() - 3600_000L)));
        portal.create(TOKEN, record);

        WeightDatabase database = new WeightDatabase(app);
        AtomicBoolean done = new AtomicBoolean();
        database.setListener(result -> done.set(true));
        database.downloadWeights(TOKEN);
        idle(10_000, done);
    }

    /** Runs the main looper while the app's network and background threads work. */
    static void idle(long millis, AtomicBoolean until) throws InterruptedException {
        // On a device the main looper runs its queue by itself; here tasks posted to it, such as
        // those from Scale.post, run only when this loop idles it.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && (until == null || !until.get())) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void dumpTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dumpTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
