/*
 * Shared setup for the portal tests. It starts the local PortalServer and points the app's
 * portal.address system property at it, writes a complete signed-in user into preference_user, and
 * pumps the main looper until a condition holds. Tests call startPortal and signIn in setUp, and
 * call waitFor after each action that sends a request.
 */
package com.norteren.detectoiconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.norteren.detectoiconnect.portal.PortalServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * For tests of the portal jobs: the portal stand-in, a signed-in user and waiting on Volley.
 */
public final class PortalTestSupport {
    /**
     * The session token that signIn stores and that tests pass to the server to read or create
     * this user's records.
     */
    public static final String TOKEN = "token-ann";

    private PortalTestSupport() {
    }

    /** Starts the portal stand-in on a free port and points the app's "portal.address" at it. */
    public static PortalServer startPortal() throws IOException {
        // Port 0 asks the system for any free port.
        PortalServer portal = PortalServer.start(0);
        System.setProperty("portal.address", portal.getAddress());
        return portal;
    }

    /** Writes preference_user as a signed-in user has it (no sign-in screen in the app). */
    public static SharedPreferences signIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preference_user", Context.MODE_PRIVATE);
        // commit writes synchronously, so activities built right after this call read these
        // values.
        prefs.edit().putString("user_token", TOKEN)
                .putString("user_id", "0123456789abcdef0123456789abcdef")
                .putString("user_email", "ann@example.com")
                .putString("user_password", "secret")
                .putString("user_name_first", "Ann")
                .putString("user_name_last", "Lee")
                .putString("user_birth", "15-Mar-1990")
                .putFloat("user_height", 170)
                .putFloat("user_weight", 60)
                .putFloat("user_goal", 55)
                .putInt("unit_weight", 0)
                .putInt("unit_height", 0)
                .commit();
        return prefs;
    }

    /**
     * Volley answers on its own threads and posts to the main looper, which Robolectric's paused
     * mode runs only when idled: idle it until the condition holds (at most ten seconds).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // A thousand rounds of at least 10 ms each bound the wait at about ten seconds or
            // more, after which the test fails.
            if (i == 1000) throw new AssertionError("timed out waiting for the portal");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
