/*
 * Gives each Robolectric test a fresh ApiServer on port 8315, loaded from the seed file, and
 * stores a token under access_token in the "cockpit" preferences that PreferencesManager reads.
 * waitFor is the only way tests wait for network replies: it repeatedly runs the main looper's
 * queued tasks and polls a condition. dialogMessage reads the text of the dialog on screen, and
 * the remaining helpers start activities, register a camera app and pop started intents.
 */
package com.cysatra.cockpit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cysatra.apiserver.ApiServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in API server for each test and signs a seeded user in, as sign-in would. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /**
     * Tests read and change server.state directly to arrange data and check what requests did.
     */
    protected ApiServer server;
    protected Context app;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps its paths in a static cache that outlives each test's files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = new ApiServer("stubs/server/seed.json");
        // A fixed port, so URLs such as the asset URLs written in tests point at this server.
        server.start(8315);
        app = RuntimeEnvironment.getApplication();
        // Each test begins signed in as the captain. Tests call signIn again to switch user.
        signIn("captain-token");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void signIn(String token) {
        // commit writes synchronously, so an activity started right after reads the new token.
        app.getSharedPreferences("cockpit", Context.MODE_PRIVATE).edit().putString("access_token", token).commit();
    }

    /** Lets the main looper run the posted network callbacks until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds, failing the test with "timed out waiting".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs every task already posted to the main looper, which is where network callbacks
            // land.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // The 20 ms pause lets background threads produce the next callback before the looper
            // is idled again.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as no message, which tests use to assert that nothing is
        // shown.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }

    /** Lets a camera app answer the given capture action. */
    protected void installCamera(String action) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        // The package and activity names are both "camera"; any resolvable activity lets the
        // capture intent start.
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup moves the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected Intent nextStarted(Activity activity) {
        // Each call removes and returns the oldest intent not yet taken, or null when none is
        // left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
