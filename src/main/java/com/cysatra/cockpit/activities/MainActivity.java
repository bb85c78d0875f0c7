package com.cysatra.cockpit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.cysatra.cockpit.R;
import com.cysatra.cockpit.fragments.BaseFragment;
import com.cysatra.cockpit.fragments.account.UserScoresFragment;
import com.cysatra.cockpit.models.Boat;
import com.cysatra.cockpit.models.MyStrings;
import com.cysatra.cockpit.models.Team;
import com.cysatra.cockpit.models.Tournament;
import com.cysatra.cockpit.models.Trip;
import com.cysatra.cockpit.models.User;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub: loads the signed-in user with their boat and team, lists the boat's trips and offers
 * every other screen from its menu.
 */
public class MainActivity extends BaseActivity implements BaseFragment.OnFragmentInteractionListener {

    public static final int MENU_DECLARE_DAY = 101;
    public static final int MENU_NEW_TRIP = 102;
    public static final int MENU_SUBMIT_SCORE = 103;
    public static final int MENU_MANAGE_SCORES = 104;
    static final int DECLARE_DAY_REQUEST = 1;

    Tournament tournament;
    User user;
    Boat boat;
    Team team;
    ArrayList<Trip> trips = new ArrayList<>();
    ListView tripsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tournament = getIntent().getParcelableExtra("tournament");
        setTitle(MyStrings.TRIPS_TITLE);

        tripsList = findViewById(R.id.trips_list);
        tripsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = tripIntent();
                intent.putExtra("trip", trips.get(position));
                startActivity(intent);
            }
        });

        // The trips show only while no fragment is on the back stack; Up shows while one is.
        final FragmentManager fm = getSupportFragmentManager();
        FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean home = fm.getBackStackEntryCount() == 0;
                tripsList.setVisibility(home ? View.VISIBLE : View.GONE);
                if (home) {
                    showDrawerToggle(true);
                    setTitle(MyStrings.TRIPS_TITLE);
                }
            }
        };
        fm.addOnBackStackChangedListener(backStackListener);
        backStackListener.onBackStackChanged();
        loadUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadTrips();
    }

    void loadUser() {
        AndroidNetworking.get(v2BaseUrl + "users/me.json")
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", bearerHeader())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            user = User.createUser(data);
                            boat = data.isNull("boat") ? null : Boat.createBoat(data.getJSONObject("boat"));
                            team = data.isNull("team") ? null : Team.createTeam(data.getJSONObject("team"));
                            loadTrips();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        showErrorDialog(error);
                    }
                });
    }

    void loadTrips() {
        if (boat == null) {
            return;
        }
        AndroidNetworking.get(v2BaseUrl + "tournaments/" + tournament.getTournamentId() + "/boats/" + boat.getBoatID() + "/trips.json")
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", bearerHeader())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            trips = Trip.createTrips(response.getJSONArray("data"));
                            ArrayList<String> rows = new ArrayList<>();
                            for (Trip trip : trips) {
                                rows.add("Trip #" + trip.tripNumber + " - " + trip.status.toUpperCase());
                            }
                            tripsList.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, rows));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        showErrorDialog(error);
                    }
                });
    }

    Intent tripIntent() {
        Intent intent = new Intent(this, TripActivity.class);
        intent.putExtra("tournament", tournament);
        intent.putExtra("boat", boat);
        intent.putParcelableArrayListExtra("anglers", boat.anglers);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DECLARE_DAY, Menu.NONE, MyStrings.DECLARE_FISHING_DAY_TITLE);
        menu.add(Menu.NONE, MENU_NEW_TRIP, Menu.NONE, "Start a Trip");
        menu.add(Menu.NONE, MENU_SUBMIT_SCORE, Menu.NONE, MyStrings.SUBMIT_SCORE_TITLE);
        menu.add(Menu.NONE, MENU_MANAGE_SCORES, Menu.NONE, MyStrings.MANAGE_SCORES_TITLE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id < MENU_DECLARE_DAY || id > MENU_MANAGE_SCORES) {
            return super.onOptionsItemSelected(item);
        }
        if (user == null || (boat == null && id <= MENU_NEW_TRIP)) {
            showAlertDialog(user == null ? "Your account is still loading." : "You are not on a boat in this tournament.");
        } else if (id == MENU_DECLARE_DAY) {
            Intent intent = new Intent(this, DeclareDayActivity.class);
            intent.putExtra("boat", boat);
            intent.putExtra("tournament", tournament);
            startActivityForResult(intent, DECLARE_DAY_REQUEST);
        } else if (id == MENU_NEW_TRIP) {
            startActivity(tripIntent());
        } else if (id == MENU_SUBMIT_SCORE) {
            Intent intent = new Intent(this, ScoreFormActivity.class);
            intent.putExtra("tournament", tournament);
            intent.putExtra("user", user);
            intent.putExtra("boat", boat);
            intent.putExtra("team", team);
            intent.putExtra("is_admin", user.isAdmin);
            startActivity(intent);
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, UserScoresFragment.newInstance(tournament, user, boat, team))
                    .addToBackStack(null)
                    .commit();
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public void showDrawerToggle(boolean show) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!show);
        }
    }
}
