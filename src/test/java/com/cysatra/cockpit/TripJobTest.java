/*
 * Drives TripActivity through a trip's life against the server from JobTestBase. open starts the
 * hub and taps its new-trip menu item, tap confirms the action button's dialog, film answers the
 * video capture the screen starts, and shows waits for the status line and button label. Each step
 * is checked both on screen and in the third entry of server.state's trips array, where the new
 * trip is stored. The device setup grants location and camera and answers video capture; fix
 * places a last known GPS location for the start step to read.
 */
package com.cysatra.cockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.cysatra.cockpit.activities.MainActivity;
import com.cysatra.cockpit.activities.TripActivity;
import com.cysatra.cockpit.adapters.TripPagerAdapter;
import com.cysatra.cockpit.models.Tournament;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class TripJobTest extends JobTestBase {
    /**
     * The trip screen opened by open; the other helpers read and drive it.
     */
    TripActivity a;

    @Before
    public void device() throws Exception {
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        installCamera(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    void fix() {
        // The coordinates 27.5 and -82.25 come back as the strings stored in start_latitude and
        // start_longitude.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(27.5);
        l.setLongitude(-82.25);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** The hub's "Start a Trip" screen for a new trip. */
    void open(JSONObject tournament) throws Exception {
        MainActivity hub = start(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("tournament", Tournament.createTournament(tournament)));
        // Waits until the trips list has an adapter before using the menu.
        waitFor(() -> ((ListView) hub.findViewById(R.id.trips_list)).getAdapter() != null);
        shadowOf(hub).clickMenuItem(MainActivity.MENU_NEW_TRIP);
        a = start(TripActivity.class, nextStarted(hub));
    }

    void tap(String confirm) {
        // Clicks the action button and checks that the confirm dialog's positive button reads the
        // expected label before pressing it.
        a.findViewById(R.id.action_button).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(confirm, String.valueOf(d.getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void film() throws Exception {
        // The camera must have been started for a result with request code 1001 and the video
        // capture action.
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1001, camera.requestCode);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // The capture file is filled with known bytes before the result is delivered, so stored
        // can compare the uploaded copy; the result Intent carries no data.
        Files.write(new File(a.mCurrentVideoPath).toPath(), "video-bytes".getBytes());
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
    }

    String text(int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    JSONObject trip(int i) throws Exception {
        return server.state.getJSONArray("trips").getJSONObject(i);
    }

    String stored(String url) throws Exception {
        // Maps an upload URL to its file under server.uploads by keeping what follows /uploads/;
        // for .../uploads/31/fish.jpg it reads uploads/31/fish.jpg.
        return new String(Files.readAllBytes(new File(server.uploads, url.split("/uploads/")[1]).toPath()));
    }

    void shows(String status, String button) {
        waitFor(() -> text(R.id.trip_number).startsWith(status));
        // The status line is the status, a space, a hyphen, two spaces and the trip number 3.
        assertEquals(status + " -  3", text(R.id.trip_number));
        assertEquals(button, text(R.id.action_button));
    }

    @Test
    public void startEndAndCompleteATripWithVideoEvidence() throws Exception {
        fix();
        open(server.state.getJSONObject("tournament"));
        ListView anglers = (ListView) ((TripPagerAdapter) ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter()).anglersFragment.getView();
        // Selects the list row at position 1, which the stored trip later shows as angler id 9.
        anglers.performItemClick(anglers.getChildAt(1), 1, 1);
        tap("Start Trip");
        film();
        shows("ACTIVE", "End Trip & Upload End Video");
        // The start time has a three-letter word, a two-digit day, a four-digit year and a 12-hour
        // clock with AM or PM.
        assertTrue(text(R.id.start_date).matches("Start Time: \\w{3} \\d\\d, \\d{4} @ \\d\\d:\\d\\d [AP]M"));
        // The new trip is the third stored trip; the later checks on t after End and Complete
        // expect this same object to be updated in place.
        JSONObject t = trip(2);
        assertEquals("[9]", t.get("angler_ids").toString());
        assertEquals("27.5", t.get("start_latitude"));
        assertEquals("-82.25", t.get("start_longitude"));
        assertEquals("video-bytes", stored(t.getString("start_video")));

        tap("End Trip");
        film();
        shows("ENDED", "Complete Trip");
        assertTrue(text(R.id.end_date).matches("End Time: \\w{3} \\d\\d, \\d{4} @ \\d\\d:\\d\\d [AP]M"));
        assertEquals("ended", t.get("status"));
        assertEquals("video-bytes", stored(t.getString("end_video")));

        tap("Complete Trip");
        shows("COMPLETED", "Complete Trip");
        // Once completed, the action button is hidden, though its label stays Complete Trip.
        assertEquals(View.GONE, a.findViewById(R.id.action_button).getVisibility());
        assertEquals("completed", t.get("status"));
    }

    @Test
    public void withoutEvidenceNoVideoIsTakenAndCompletingAsksNothing() throws Exception {
        fix();
        // Turning off trip evidence and user scores removes the videos and the upload wording on
        // End Trip.
        open(server.state.getJSONObject("tournament").put("requires_trip_evidence", false).put("allows_user_scores", false));
        tap("Start Trip");
        shows("ACTIVE", "End Trip");
        tap("End Trip");
        shows("ENDED", "Complete Trip");
        // Completing needs no confirmation here: a plain click moves the trip to COMPLETED.
        a.findViewById(R.id.action_button).performClick();
        shows("COMPLETED", "Complete Trip");
        // No activity, camera or other, was started during the whole flow.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("", trip(2).get("start_video"));
        assertEquals("completed", trip(2).get("status"));
    }

    @Test
    public void startAsksForLocationNeedsAFixAndReportsARejectedStart() throws Exception {
        // No fix is set yet, and location is denied after opening, so Start has to ask for the
        // permission first.
        open(server.state.getJSONObject("tournament"));
        shadowOf((Application) app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap("Start Trip");
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf((Application) app).grantPermissions(asked.requestedPermissions);
        // Even with the permission granted there is no last known fix, so the screen shows the
        // location error and never starts the camera, leaving mCurrentVideoPath null.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get your location. Please try again, or another device.", dialogMessage());
        assertNull(a.mCurrentVideoPath);

        fix();
        // With a fix but an expired token, the video is taken and the server rejects the start;
        // the button returns to Start Trip, stays visible, and no third trip is stored.
        signIn("expired-token");
        tap("Start Trip");
        film();
        waitFor(() -> "There was an issue starting your trip".equals(dialogMessage()));
        assertEquals("Start Trip", text(R.id.action_button));
        assertEquals(View.VISIBLE, a.findViewById(R.id.action_button).getVisibility());
        assertEquals(2, server.state.getJSONArray("trips").length());
    }
}
