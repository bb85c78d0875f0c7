/*
 * Drives the declare-day screen end to end against the API server. It opens the screen from the
 * hub's menu and checks that the date defaults to tomorrow. It then checks that submitting without
 * a trip type is refused, picks the second type, has June 20 rejected as already taken and June 21
 * accepted as trip 3. Finally it confirms the server state and the hub's reloaded list. submit and
 * pick wrap the two dialog round trips the screen needs.
 */
package com.cysatra.cockpit;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.cysatra.cockpit.activities.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DeclareDayJobTest extends JobTestBase {

    void submit(DeclareDayActivity d) {
        // The latest dialog is taken to be the confirmation opened by this click, so its positive
        // button sends the request.
        d.findViewById(R.id.action_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
    }

    void pick(DeclareDayActivity d, int day) {
        d.findViewById(R.id.select_date_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so 5 is June.
        picker.updateDate(2021, 5, day);
        picker.getButton(BUTTON_POSITIVE).performClick();
        // Only days 10 and above are passed, so the label has no leading zero to worry about, for
        // example "June 20, 2021".
        waitFor(() -> ("June " + day + ", 2021").contentEquals(((Button) d.findViewById(R.id.select_date_button)).getText()));
    }

    @Test
    public void declaresAnOvernightTripAndTheHubShowsIt() throws Exception {
        ActivityController<MainActivity> hub = HubJobTest.hub(this);
        shadowOf(hub.get()).clickMenuItem(MainActivity.MENU_DECLARE_DAY);
        DeclareDayActivity d = Robolectric.buildActivity(DeclareDayActivity.class, nextStarted(hub.get())).setup().get();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // "dd" zero-pads the day, so a tomorrow falling on the 5th is expected as "July 05, 2021".
        assertEquals(new SimpleDateFormat("MMMM dd, yyyy").format(tomorrow.getTime()), ((Button) d.findViewById(R.id.select_date_button)).getText());

        submit(d);
        waitFor(() -> "Select the type of your trip.".equals(dialogMessage()));
        d.findViewById(R.id.select_type_button).performClick();
        android.app.AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 is the second entry, which the next wait expects to read "Overnight Trip".
        shadowOf(types).clickOnItem(1);
        types.getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> "Overnight Trip".contentEquals(((Button) d.findViewById(R.id.select_type_button)).getText()));

        pick(d, 20);
        submit(d);
        // The server already holds a trip on June 20, so it refuses this one. Its error is shown
        // after a leading newline.
        waitFor(() -> "\nStart_date already has a trip declared for this date".equals(dialogMessage()));
        pick(d, 21);
        submit(d);
        // The hub started with two trips, so the accepted one is number 3 and lands at index 2 of
        // the server's trips array.
        waitFor(() -> String.valueOf(dialogMessage()).endsWith("Your Trip # is 3"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        waitFor(d::isFinishing);
        assertEquals(1, shadowOf(d).getResultCode());
        JSONObject trip = server.state.getJSONArray("trips").getJSONObject(2);
        assertTrue(trip.getString("start_date").startsWith("2021-06-21"));
        assertEquals("declared", trip.getString("status"));
        assertEquals("Overnight Trip", trip.getString("trip_type"));

        // Pausing and resuming the hub makes it reload its list, which must then show the third
        // row.
        hub.pause().resume();
        waitFor(() -> HubJobTest.rows(hub.get()) == 3);
        assertEquals("Trip #3 - DECLARED", ((ListView) hub.get().findViewById(R.id.trips_list)).getItemAtPosition(2));
    }
}
