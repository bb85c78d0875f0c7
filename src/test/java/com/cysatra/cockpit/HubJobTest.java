/*
 * Checks the hub screen. hub() starts MainActivity with the tournament parsed from the server's
 * state and waits until its trip list has loaded two rows. rows() counts those rows. The test then
 * checks the row labels and the intent extras passed to each screen the hub opens. It also checks
 * that Manage Scores swaps the list for a fragment, shows the up arrow, and that both the up arrow
 * and back restore the list.
 */
package com.cysatra.cockpit;

import static com.cysatra.cockpit.activities.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.cysatra.cockpit.activities.*;
import com.cysatra.cockpit.fragments.account.UserScoresFragment;
import com.cysatra.cockpit.models.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HubJobTest extends JobTestBase {

    static ActivityController<MainActivity> hub(JobTestBase t) throws Exception {
        // Builds the extra from the same JSON the server serves, so the ids the hub sends on match
        // the server state.
        Intent i = new Intent(t.app, MainActivity.class).putExtra("tournament", Tournament.createTournament(t.server.state.getJSONObject("tournament")));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        // The server's state lists two trips for the signed-in boat, so two rows mean the first
        // load has finished.
        t.waitFor(() -> rows(c.get()) == 2);
        return c;
    }

    static int rows(MainActivity hub) {
        ListView list = hub.findViewById(R.id.trips_list);
        // The adapter stays null until the trips arrive, which counts as 0 rows rather than
        // throwing.
        return list.getAdapter() == null ? 0 : list.getCount();
    }

    @Test
    public void hubListsTheBoatsTripsAndOpensEachScreen() throws Exception {
        MainActivity hub = hub(this).get();
        ListView list = hub.findViewById(R.id.trips_list);
        assertEquals("Trip #2 - DECLARED", list.getItemAtPosition(1));
        // No row view is needed; the position alone decides which trip opens.
        list.performItemClick(null, 0, 0);
        Intent trip = nextStarted(hub);
        assertEquals(TripActivity.class.getName(), trip.getComponent().getClassName());
        // The expected ids "101", "315" and "12" are those in the server's state for the first
        // trip, the tournament and the captain's boat.
        assertEquals("101", ((Trip) trip.getParcelableExtra("trip")).tripId);
        assertEquals("315", ((Tournament) trip.getParcelableExtra("tournament")).getTournamentId());
        assertEquals("12", ((Boat) trip.getParcelableExtra("boat")).boatID);
        assertEquals(2, trip.getParcelableArrayListExtra("anglers").size());

        shadowOf(hub).clickMenuItem(MENU_DECLARE_DAY);
        Intent declare = nextStarted(hub);
        assertEquals(DeclareDayActivity.class.getName(), declare.getComponent().getClassName());
        assertEquals("12", ((Boat) declare.getParcelableExtra("boat")).boatID);
        assertTrue(declare.hasExtra("tournament"));
        shadowOf(hub).clickMenuItem(MENU_NEW_TRIP);
        Intent newTrip = nextStarted(hub);
        assertEquals(TripActivity.class.getName(), newTrip.getComponent().getClassName());
        // A new trip is opened by leaving out the trip extra, while the boat's two anglers are
        // still passed.
        assertFalse(newTrip.hasExtra("trip"));
        assertEquals(2, newTrip.getParcelableArrayListExtra("anglers").size());
        shadowOf(hub).clickMenuItem(MENU_SUBMIT_SCORE);
        Intent score = nextStarted(hub);
        assertEquals(ScoreFormActivity.class.getName(), score.getComponent().getClassName());
        assertEquals("1", ((User) score.getParcelableExtra("user")).userId);
        assertEquals("12", ((Boat) score.getParcelableExtra("boat")).boatID);
        // A score started from the hub carries no trip, unlike one started inside a trip.
        assertTrue(score.hasExtra("tournament") && score.hasExtra("is_admin") && !score.hasExtra("trip"));

        // Runs twice so that both ways out are covered: pass 0 leaves by the up arrow, pass 1 by
        // the back button.
        for (int back = 0; back < 2; back++) {
            shadowOf(hub).clickMenuItem(MENU_MANAGE_SCORES);
            waitFor(() -> hub.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UserScoresFragment);
            assertEquals(View.GONE, hub.findViewById(R.id.trips_list).getVisibility());
            assertEquals("Manage Scores", hub.getSupportActionBar().getTitle());
            assertTrue((hub.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            if (back == 0) hub.onSupportNavigateUp(); else hub.onBackPressed();
            waitFor(() -> hub.findViewById(R.id.trips_list).getVisibility() == View.VISIBLE);
            assertEquals(0, hub.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        }
    }
}
