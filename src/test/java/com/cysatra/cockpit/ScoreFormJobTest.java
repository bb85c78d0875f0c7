/*
 * Exercises the score submission form against the server from JobTestBase. Each test signs in with
 * a token and edits server.state to shape the tournament or its score types. It opens
 * ScoreFormActivity from the hub's menu or from an ended trip, then drives it through the helpers
 * at the bottom: pick for chooser rows, picker and ok for date and time dialogs, attach for photo
 * and video sheets, and rule to read the dialog a submit tap produces. Results are read back from
 * the last entry of server.state's scores array. The helpers idle the main looper after each
 * click, so posted work and dialogs are in place before the next step.
 */
package com.cysatra.cockpit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cysatra.cockpit.activities.MainActivity;
import com.cysatra.cockpit.activities.ScoreFormActivity;
import com.cysatra.cockpit.activities.TripActivity;
import com.cysatra.cockpit.fragments.TripScoresFragment;
import com.cysatra.cockpit.models.Tournament;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ScoreFormJobTest extends JobTestBase {

    @Test
    public void anAdminSubmitsAScoreFromTheHubAndGetsAClearedForm() throws Exception {
        // Marks the second score type as weight-based; the form is then filled with both a weight
        // and a length, and both appear in the stored score.
        type(1).put("is_weight", true);
        ScoreFormActivity f = hubForm("admin-token");
        pick(f, R.id.score_type_container, 1);
        pick(f, R.id.angler_container, 2);
        DatePickerDialog date = (DatePickerDialog) picker(f, R.id.select_date_button);
        // DatePickerDialog months are zero-based, so month 5 here becomes 06 in the stored
        // official_date of 2021-06-16.
        date.updateDate(2021, 5, 16);
        ok(date);
        TimePickerDialog time = (TimePickerDialog) picker(f, R.id.select_time_button);
        // 14:30 on the 24-hour clock is stored in official_time as the 12-hour "02:30 PM".
        time.updateTime(14, 30);
        ok(time);
        text(f, R.id.weight_field).setText("4.5");
        text(f, R.id.length_field).setText("22.5");
        attach(f, R.id.photo_attachment_container, uri("fish.jpg"));
        // A null Uri takes the camera path, so this is a second photo; the label then counts two,
        // and with the video the stored score carries three assets.
        attach(f, R.id.photo_attachment_container, null);
        attach(f, R.id.video_attachment_container, uri("fish.mp4"));
        assertEquals("2 Photos Attached", text(f, R.id.photo_attachment_label).getText().toString());
        submit(f);
        JSONObject s = lastScore();
        // Joining the fields with | keeps the whole stored score in one comparison; weight and
        // inches match the typed text, while date and time are reformatted as traced above.
        assertEquals("2|22.5|4.5|15|7|2021-06-16|02:30 PM|4|9", String.join("|", s.getString("score_type_id"), s.getString("inches"),
                s.getString("weight"), s.getString("angler_id"), s.getString("team_id"), s.getString("official_date"),
                s.getString("official_time"), s.getString("user_id"), s.getString("status")));
        assertEquals(3, s.getJSONArray("assets").length());
        // An admin's submission from the hub keeps the form open and empties it: both the length
        // field and the photo label must be blank, so their concatenation is the empty string.
        assertFalse(f.isFinishing());
        assertEquals("", text(f, R.id.length_field).getText().toString() + text(f, R.id.photo_attachment_label).getText());
    }

    @Test
    public void aCaptainSubmitsAScoreFromAnEndedTripsScoresPage() throws Exception {
        // With decimal_weight off, the form hides the single weight field and takes pounds and
        // ounces instead, which the visibility check below confirms.
        server.state.getJSONObject("tournament").put("decimal_weight", false);
        MainActivity hub = hub("captain-token");
        ListView trips = hub.findViewById(R.id.trips_list);
        waitFor(() -> trips.getAdapter() != null);
        // Clicking the first trip opens its TripActivity, whose scores page then starts the form
        // for that trip.
        shadowOf(trips).performItemClick(0);
        TripActivity trip = start(TripActivity.class, nextStarted(hub));
        // The scores page is found by type among the activity's fragments; its root view is the
        // RecyclerView whose first row is clicked.
        for (Fragment page : trip.getSupportFragmentManager().getFragments()) {
            if (page instanceof TripScoresFragment) {
                ((RecyclerView) page.getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
            }
        }
        ScoreFormActivity f = loaded(start(ScoreFormActivity.class, nextStarted(trip)));
        pick(f, R.id.score_type_container, 0);
        pick(f, R.id.angler_container, 1);
        assertEquals(View.GONE, f.findViewById(R.id.weight_container).getVisibility());
        text(f, R.id.pounds_field).setText("3");
        text(f, R.id.ounces_field).setText("4");
        submit(f);
        JSONObject s = lastScore();
        // Pounds and ounces typed as "3" and "4" are stored as 3.0 and 4.0, and the trip's boat_id
        // and trip_id are sent with the score.
        assertEquals("1|9|12|101|3.0|4.0", String.join("|", s.getString("score_type_id"), s.getString("angler_id"),
                s.getString("boat_id"), s.getString("trip_id"), s.getString("pounds"), s.getString("ounces")));
        // Unlike the hub form, a form opened from a trip closes after a successful submit.
        assertTrue(f.isFinishing());
    }

    @Test
    public void theFormsRulesStopABadScore() throws Exception {
        // Requiring both a photo and a video on the second type lets the test walk the rules in
        // the order the form checks them: each rule call taps submit and expects exactly the next
        // missing item.
        type(1).put("photo_required", true).put("video_required", true);
        ScoreFormActivity f = hubForm("captain-token");
        rule(f, "Score Type is required");
        pick(f, R.id.score_type_container, 0);
        rule(f, "A valid weight is required");
        text(f, R.id.weight_field).setText("3");
        rule(f, "Angler is required");
        // Switching to the second score type replaces the weight rule with a length rule, even
        // though a weight has been typed.
        pick(f, R.id.score_type_container, 1);
        rule(f, "A valid length is required");
        text(f, R.id.length_field).setText("20");
        rule(f, "A photo is required");
        attach(f, R.id.photo_attachment_container, null);
        rule(f, "A video is required");
        attach(f, R.id.video_attachment_container, uri("fish.mp4"));
        // Once the form passes its own checks, an expired token makes the server reject the
        // request, and its error text is shown with a leading newline.
        signIn("expired-token");
        rule(f, "\nAuthorization is invalid");
        // The scores array still holds a single entry, so none of the rejected or invalid attempts
        // was stored.
        assertEquals(1, server.state.getJSONArray("scores").length());
    }

    @Test
    public void anUploadsOnlyTournamentAsksOnlyForAnAttachment() throws Exception {
        // In an uploads-only tournament the form shows only the attachment rows.
        server.state.getJSONObject("tournament").put("allows_user_score_uploads_only", true);
        ScoreFormActivity f = hubForm("captain-token");
        waitFor(() -> f.findViewById(R.id.photo_attachment_container).getVisibility() == View.VISIBLE);
        for (int id : new int[] {R.id.angler_container, R.id.score_type_container, R.id.weight_container, R.id.length_container}) {
            assertEquals(View.GONE, f.findViewById(id).getVisibility());
        }
        // Tapping the hidden date, time, type and angler controls must open no dialog, so the
        // latest dialog is still the one captured here.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.select_date_button, R.id.select_time_button, R.id.score_type_container, R.id.angler_container}) {
            tap(f, id);
        }
        assertSame(before, ShadowDialog.getLatestDialog());
        rule(f, "You must attach an upload first.");
        attach(f, R.id.photo_attachment_container, uri("fish.jpg"));
        submit(f);
        // Only the single attachment is sent as an asset.
        assertEquals(1, lastScore().getJSONArray("assets").length());
    }

    @Test
    public void aPhotoFromTheCameraRollAfterAGrantAndAVideoReturnedAsAFileUri() throws Exception {
        // Storage read is denied first, so tapping camera roll has to request it; the permission
        // result is then fed back by hand as granted.
        shadowOf((Application) app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ScoreFormActivity f = hubForm("captain-token");
        pick(f, R.id.score_type_container, 1);
        tap(f, R.id.photo_attachment_container);
        tap(f, R.id.camera_roll);
        ShadowActivity.PermissionsRequest asked = shadowOf(f).getLastRequestedPermission();
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        f.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The started Intent is a chooser, so the actual picker sits in EXTRA_INTENT; it asks for
        // images only.
        Intent picker = nextStarted(f).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", picker.getType());

        // The setup in device only answers image capture, so a video capture handler is added
        // before the video sheet's camera option is used.
        installCamera(MediaStore.ACTION_VIDEO_CAPTURE);
        tap(f, R.id.video_attachment_container);
        tap(f, R.id.open_camera);
        Intent capture = nextStarted(f);
        // The capture file must exist with content before the result arrives; the result returns
        // it as a file Uri, and the label must still read Video Attached.
        Files.write(new File(f.mCurrentVideoPath).toPath(), new byte[] {1, 2, 3});
        shadowOf(f).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(f.mCurrentVideoPath))));
        assertEquals("Video Attached", text(f, R.id.video_attachment_label).getText().toString());
    }

    @Test
    public void scoreTypesThatFailToLoadOrComeBackEmptyLeaveTheFormWorking() throws Exception {
        // The Intent is taken while the server is up, so the hub can load; the server is stopped
        // only before the form starts, so its score types fail to load.
        Intent form = formIntent("captain-token");
        server.stop();
        ScoreFormActivity f = loaded(start(ScoreFormActivity.class, form));
        // After restarting, a submit without a score type still reaches the server, whose error
        // message is shown in the dialog.
        startServer();
        rule(f, "\nScore_type can't be blank");

        // An empty score types list in an uploads-only tournament must still let the form load and
        // reach its attachment rule.
        server.state.getJSONObject("tournament").put("allows_user_score_uploads_only", true);
        server.state.put("score_types", new JSONArray());
        rule(loaded(hubForm("captain-token")), "You must attach an upload first.");
    }

    @Before
    public void device() throws Exception {
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        installCamera(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    JSONObject type(int i) throws Exception {
        return server.state.getJSONArray("score_types").getJSONObject(i);
    }

    JSONObject lastScore() throws Exception {
        JSONArray a = server.state.getJSONArray("scores");
        return a.getJSONObject(a.length() - 1);
    }

    MainActivity hub(String token) throws Exception {
        // Signs in with the token and opens the hub with a Tournament parcel built from the
        // server's tournament JSON.
        signIn(token);
        Tournament t = Tournament.createTournament(server.state.getJSONObject("tournament"));
        return start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tournament", t));
    }

    /** The Intent the hub's Submit Score menu item starts, once the user has loaded. */
    Intent formIntent(String token) throws Exception {
        MainActivity hub = hub(token);
        Intent[] next = {null};
        // The click is retried until the menu handles it and an activity was started; the
        // one-element array carries the Intent out of the lambda, and && keeps nextStarted from
        // being read when the click was not handled.
        waitFor(() -> shadowOf(hub).clickMenuItem(MainActivity.MENU_SUBMIT_SCORE) && (next[0] = nextStarted(hub)) != null);
        return next[0];
    }

    ScoreFormActivity hubForm(String token) throws Exception {
        return loaded(start(ScoreFormActivity.class, formIntent(token)));
    }

    ScoreFormActivity loaded(ScoreFormActivity f) {
        // A form counts as loaded once its progress bar is gone.
        waitFor(() -> f.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return f;
    }

    void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, such as showing a dialog, before
        // the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    TextView text(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Opens a chooser row, picks the index and saves; waits while its list is still loading. */
    void pick(Activity a, int row, int index) {
        // A tap that throws while the list is still loading counts as not ready, and waitFor
        // retries it.
        waitFor(() -> {
            try {
                tap(a, row);
                return true;
            } catch (RuntimeException notLoaded) {
                return false;
            }
        });
        // The chooser is the latest AlertDialog; clicking the item only selects it, and ok
        // confirms the choice.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(index);
        ok(d);
    }

    Dialog picker(Activity a, int button) {
        tap(a, button);
        return ShadowDialog.getLatestDialog();
    }

    void ok(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Uri uri(String name) throws Exception {
        // Writes the file name as the file's content so the attachment is not empty, and returns a
        // file Uri to it.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), name.getBytes());
        return Uri.fromFile(file);
    }

    /** Taps a row, then the sheet's camera roll (with a picked Uri) or camera (null), and returns the result. */
    void attach(ScoreFormActivity f, int row, Uri picked) throws Exception {
        tap(f, row);
        tap(f, picked == null ? R.id.open_camera : R.id.camera_roll);
        // On the camera path the form's own capture file must hold bytes before the result
        // arrives, and the result carries no data Intent; the camera roll path returns the picked
        // Uri as data.
        if (picked == null) Files.write(new File(f.mCurrentPhotoPath).toPath(), new byte[] {1, 2, 3});
        shadowOf(f).receiveResult(nextStarted(f), Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
    }

    void rule(Activity f, String message) {
        // Taps the action button and waits for the dialog message to equal the expected text; if
        // waiting times out, assertEquals reports the message that was actually shown.
        tap(f, R.id.action_button);
        try { waitFor(() -> message.equals(dialogMessage())); } catch (AssertionError e) { assertEquals(message, dialogMessage()); }
    }

    void submit(ScoreFormActivity f) {
        // Expects the success dialog, then presses its negative button; what follows, clearing the
        // form or closing it, is up to the activity and is checked by each test.
        rule(f, "Your score was successfully submitted");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
