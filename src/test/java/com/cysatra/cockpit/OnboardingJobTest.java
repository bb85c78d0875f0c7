/*
 * Drives the launcher activity end to end. It resolves whichever activity the package's launch
 * Intent points to and waits until MyConstants holds the expected primary and accent colours. It
 * then presses continue and checks that the started Intent targets MainActivity with a parcelled
 * Tournament whose id is "315", that onboarding_shown was saved, and that onboarding is finishing.
 */
package com.cysatra.cockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.cysatra.cockpit.activities.MainActivity;
import com.cysatra.cockpit.helpers.MyConstants;
import com.cysatra.cockpit.models.Tournament;

import org.junit.Test;

public class OnboardingJobTest extends JobTestBase {

    @Test
    public void launcherLoadsTheTournamentAndContinuesToTheHub() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is looked up from the manifest rather than named, so the test follows whatever
        // activity is declared as the launcher.
        String name = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        Activity onboarding = start(Class.forName(name).asSubclass(Activity.class), launch);
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.logo_drawee_view).getVisibility());

        waitFor(() -> MyConstants.primaryColor == Color.parseColor("#2E7D32") && MyConstants.accentColor == Color.parseColor("#F9A825"));
        onboarding.findViewById(R.id.continue_button).performClick();

        Intent hub = nextStarted(onboarding);
        assertEquals(MainActivity.class.getName(), hub.getComponent().getClassName());
        Tournament tournament = hub.getParcelableExtra("tournament");
        assertEquals("315", tournament.getTournamentId());
        assertTrue(app.getSharedPreferences("cockpit", Context.MODE_PRIVATE).getBoolean("onboarding_shown", false));
        assertTrue(onboarding.isFinishing());
    }
}
