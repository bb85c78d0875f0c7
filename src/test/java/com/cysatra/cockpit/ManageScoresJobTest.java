/*
 * Covers the Manage Scores list and the score form opened from it, against the server. Before each
 * test it adds scores 32 to 34, each tied to a different boat, team or user, so that each token
 * sees a different subset. open signs in, starts the hub and shows the list. shown lays the list
 * out and reduces each row to its measure. tap sends the row's intent through a Parcel, as the
 * system would, before the form uses it. submit waits for the form to finish, then reloads the
 * hub. The tests cover who sees which scores, refresh, editing, photo upload, deletion, the hub
 * being recreated, and server errors.
 */
package com.cysatra.cockpit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysatra.cockpit.activities.MainActivity;
import com.cysatra.cockpit.activities.ScoreFormActivity;
import com.cysatra.cockpit.fragments.BaseFragment;
import com.cysatra.cockpit.models.Score;
import com.cysatra.cockpit.models.Tournament;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ManageScoresJobTest extends JobTestBase {
    ActivityController<MainActivity> hub;
    RecyclerView rv;

    @Before
    public void addScores() throws Exception {
        // Score 32 belongs to the captain's boat 12 and user 1. Its official date and time let the
        // edit tests check they survive a save.
        add("{id:32,status:1,score_type_id:2,inches:'20',boat_id:12,user_id:1,official_date:'2021-06-16',official_time:'08:00 AM',assets:[]}");
        // Score 33 is linked only to team 7 and user 2.
        add("{id:33,status:1,score_type_id:2,inches:'30',team_id:7,user_id:2,assets:[]}");
        // Score 34 has no boat or team, so only its own user 3 and an admin see it.
        add("{id:34,status:1,score_type_id:2,inches:'40',user_id:3,assets:[]}");
    }

    void add(String score) throws Exception {
        server.state.getJSONArray("scores").put(new JSONObject(score));
    }

    JSONObject score(int id) throws Exception {
        JSONArray a = server.state.getJSONArray("scores");
        // Returns null once a score is gone, which the delete test relies on.
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("id") == id) return a.getJSONObject(i);
        return null;
    }

    void open(String token) throws Exception {
        signIn(token);
        hub = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("tournament", Tournament.createTournament(server.state.getJSONObject("tournament")))).setup();
        MainActivity m = hub.get();
        // The menu click is repeated on each pass until the list view exists.
        // executePendingTransactions attaches a committed fragment at once instead of on a later
        // looper pass.
        waitFor(() -> {
            shadowOf(m).clickMenuItem(MainActivity.MENU_MANAGE_SCORES);
            m.getSupportFragmentManager().executePendingTransactions();
            // Sets rv as a side effect, so later helpers use the list of the hub just opened.
            return (rv = m.findViewById(R.id.recycler_view)) != null;
        });
        loaded();
    }

    void loaded() {
        waitFor(() -> hub.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    SwipeRefreshLayout pull() throws Exception {
        // Reaches the current fragment's SwipeRefreshLayout, which replaces the previous one on
        // each open or recreate.
        SwipeRefreshLayout s = ((BaseFragment) hub.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container)).swipeRefreshLayout;
        // setRefreshing(true) does not call the listener, so the private listener is fetched by
        // reflection and called directly, as a user's pull would.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        s.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
        // The fragment clears refreshing when the reload finishes, whether it succeeds or fails.
        waitFor(() -> !s.isRefreshing());
        return s;
    }

    /** The measures of each row shown, e.g. "3 lb 4 oz|20 in". */
    String shown() {
        // A RecyclerView creates row children only when laid out. A 4000 px tall space lets every
        // row in these tests become a child.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            String t = ((TextView) rv.getChildAt(i)).getText().toString();
            // Keeps the text after the last "- ", so a row ending "- 20 in" gives "20 in". A row
            // without "- " loses only its first character.
            b.append(i > 0 ? "|" : "").append(t.substring(t.lastIndexOf("- ") + 2));
        }
        return b.toString();
    }

    /** The form's Intent as the system hands it on: through a Parcel. */
    Intent tap(int row) {
        rv.getChildAt(row).performClick();
        Intent i = nextStarted(hub.get());
        assertEquals(ScoreFormActivity.class.getName(), i.getComponent().getClassName());
        // Writing and reading the intent back forces Score and the other extras through their
        // writeToParcel and Parcel constructors.
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        i = Intent.CREATOR.createFromParcel(p);
        // Without this loader the rebuilt extras could not find the Score class when unparcelled.
        i.setExtrasClassLoader(Score.class.getClassLoader());
        return i;
    }

    ScoreFormActivity form(int row) {
        ScoreFormActivity f = start(ScoreFormActivity.class, tap(row));
        // Waits for the length field to show, which these tests take as the form being ready.
        waitFor(() -> f.findViewById(R.id.length_container).getVisibility() == View.VISIBLE);
        return f;
    }

    void submit(Activity form) {
        form.findViewById(R.id.action_button).performClick();
        // The form finishes once the server accepts the request. Pausing and resuming the hub then
        // reloads the list.
        waitFor(form::isFinishing);
        hub.pause().resume();
        loaded();
    }

    @Test
    public void listsTheScoresOfEachKindOfUserRefreshesAndAsksBeforeOpeningOneWithAssets() throws Exception {
        // Expected rows for each token, with "3 lb 4 oz" being score 31. The admin sees all four,
        // the team token sees 31 and team 7's 33, the plain token only user 3's 34, and the
        // captain boat 12's 31 and 32.
        String[][] cases = {{"admin-token", "3 lb 4 oz|20 in|30 in|40 in"}, {"team-token", "3 lb 4 oz|30 in"},
                {"plain-token", "40 in"}, {"captain-token", "3 lb 4 oz|20 in"}};
        for (String[] c : cases) {
            open(c[0]);
            assertEquals(c[0], c[1], shown());
        }
        // Score 35 is on boat 12 and already has an asset, so the captain sees it after a refresh
        // as the third row.
        add("{id:35,status:1,score_type_id:2,inches:'50',boat_id:12,assets:['http://localhost:8315/uploads/35/a.jpg']}");
        pull();
        assertEquals("3 lb 4 oz|20 in|50 in", shown());

        rv.getChildAt(2).performClick();
        // A score with assets asks before opening, so no intent is started yet.
        assertNull(nextStarted(hub.get()));
        assertEquals("This score already has one video uploaded, do you want to replace it with another video?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is already true still idles the looper once, running the work posted by
        // the confirming click.
        waitFor(() -> true);
        Score s = nextStarted(hub.get()).getParcelableExtra("score");
        assertEquals("35", s.record_id);
    }

    @Test
    public void editsAScoreByPutAndANewPhotoByUploadFile() throws Exception {
        open("captain-token");
        // Row 0 is score 31, which shows a weight field rather than a length.
        ScoreFormActivity weighed = start(ScoreFormActivity.class, tap(0));
        waitFor(() -> weighed.findViewById(R.id.weight_container).getVisibility() == View.VISIBLE);
        submit(weighed);
        // Submitting unchanged keeps the weight "3.25", which the list shows as 3 lb 4 oz (0.25 ×
        // 16 = 4).
        assertEquals("3.25", score(31).getString("weight"));

        ScoreFormActivity form = form(1);
        EditText length = form.findViewById(R.id.length_field);
        assertEquals("20", length.getText().toString());
        length.setText("25");
        submit(form);
        assertEquals("25", score(32).getString("inches"));
        // The official time is not on the form, yet it must survive the edit.
        assertEquals("08:00 AM", score(32).getString("official_time"));
        assertEquals("3 lb 4 oz|25 in", shown());

        form = form(1);
        // The form needs both the camera permission and an app that answers the capture intent
        // before it will launch one.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        installCamera(MediaStore.ACTION_IMAGE_CAPTURE);
        form.findViewById(R.id.photo_attachment_container).performClick();
        form.findViewById(R.id.open_camera).performClick();
        ((EditText) form.findViewById(R.id.length_field)).setText("27");
        Intent shot = nextStarted(form);
        // Writes three bytes where the form expects the photo, as a camera app would.
        Files.write(new File(form.mCurrentPhotoPath).toPath(), new byte[] {1, 2, 3});
        shadowOf(form).receiveResult(shot, Activity.RESULT_OK, null);
        assertEquals("1 Photo Attached", ((TextView) form.findViewById(R.id.photo_attachment_label)).getText().toString());
        submit(form);
        assertEquals("27", score(32).getString("inches"));
        String asset = score(32).getJSONArray("assets").getString(0);
        // The 9 characters of "/uploads/" are skipped, so a URL like ".../uploads/35/a.jpg" maps
        // to "35/a.jpg" under server.uploads. The upload must hold the same three bytes.
        assertEquals(3, new File(server.uploads, asset.substring(asset.indexOf("/uploads/") + 9)).length());
        rv.getChildAt(1).performClick();
        // Score 32 now has an asset, so opening it again asks first.
        assertTrue(dialogMessage().contains("already has"));
    }

    @Test
    public void deletesAScoreFromTheFormMenuAfterConfirming() throws Exception {
        open("captain-token");
        ScoreFormActivity form = form(1);
        // The delete item is expected in the toolbar menu for an existing score.
        assertNotNull(((androidx.appcompat.widget.Toolbar) form.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete));
        shadowOf(form).clickMenuItem(R.id.action_delete);
        assertEquals("Are you sure you want to delete this score?", dialogMessage());
        android.widget.Button delete = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Delete Score", delete.getText().toString());
        delete.performClick();
        waitFor(form::isFinishing);
        assertNull(score(32));
        hub.pause().resume();
        loaded();
        // Only seeded score 31 remains for the captain.
        assertEquals("3 lb 4 oz", shown());
    }

    @Test
    public void theListComesBackWhenTheSystemRecreatesTheHub() throws Exception {
        open("captain-token");
        // The activity is rebuilt with a new view tree, so rv must be looked up again instead of
        // keeping the detached one.
        hub.recreate();
        waitFor(() -> (rv = hub.get().findViewById(R.id.recycler_view)) != null);
        loaded();
        assertEquals("3 lb 4 oz|20 in", shown());
    }

    @Test
    public void aRejectedTokenShowsTheServersErrorAndALostConnectionKeepsTheList() throws Exception {
        open("captain-token");
        // The token is swapped after the list has loaded, so only the refresh below is sent with
        // the rejected token.
        signIn("expired-token");
        pull();
        // The server's error text is shown after a leading newline, and the list keeps its old
        // rows.
        assertEquals("\nAuthorization is invalid", dialogMessage());
        assertEquals("3 lb 4 oz|20 in", shown());
        ShadowDialog.getLatestDialog().dismiss();
        // With the server stopped, the refresh fails without a dialog and the list keeps its rows.
        server.stop();
        pull();
        assertNull(dialogMessage());
        assertEquals("3 lb 4 oz|20 in", shown());
    }
}
