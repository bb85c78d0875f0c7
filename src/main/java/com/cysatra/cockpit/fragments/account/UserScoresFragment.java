/*
 * Shows a tournament's scores for the signed-in user, their boat, their team or, for an admin, the
 * whole tournament, and opens a score form when one is tapped. newInstance packs the tournament,
 * user, boat and team into the arguments, and onCreate unpacks them and makes an empty score list.
 * onCreateView hands that list to the adapter, and every onResume triggers refreshData and then
 * loadScores. loadScores picks a URL, fetches JSON and passes the parsed scores to the adapter. A
 * tap comes back through onScoreInteraction, which may ask for confirmation before showScore
 * starts ScoreFormActivity with the same four objects as extras.
 */
package com.cysatra.cockpit.fragments.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.cysatra.cockpit.R;
import com.cysatra.cockpit.activities.ScoreFormActivity;
import com.cysatra.cockpit.adapters.ScoresRecyclerViewAdapter;
import com.cysatra.cockpit.fragments.BaseFragment;
import com.cysatra.cockpit.fragments.UpdateableFragment;
import com.cysatra.cockpit.models.Boat;
import com.cysatra.cockpit.models.MyStrings;
import com.cysatra.cockpit.models.Score;
import com.cysatra.cockpit.models.Team;
import com.cysatra.cockpit.models.Tournament;
import com.cysatra.cockpit.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserScoresFragment extends BaseFragment implements UpdateableFragment, ScoresRecyclerViewAdapter.OnScoreInteractionListener {

    /**
     * Set in onAttach and cleared in onDetach; onCreate calls it, which works because onAttach
     * always runs first in the fragment lifecycle and throws if the host lacks the interface.
     */
    private OnFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private ScoresRecyclerViewAdapter mAdapter;
    private User mUser;
    private Boat boat;
    /**
     * Created empty in onCreate and given to the adapter; loadScores then points this field at the
     * newly parsed list on each successful response.
     */
    private ArrayList<Score> mScores;
    private Team team;


    public UserScoresFragment() {
        // Required empty public constructor
    }

    /**
     * All four objects travel in the arguments and reach both the request URL and the form
     * extras. boat and team may be null, and loadScores then falls back to another URL.
     */
    public static UserScoresFragment newInstance(Tournament tournament, User user, Boat boat, Team team) {
        UserScoresFragment fragment = new UserScoresFragment();
        // onCreate reads these back, both now and when the system recreates the fragment through
        // the empty constructor.
        Bundle args = new Bundle();
        args.putParcelable("tournament", tournament);
        args.putParcelable("user", user);
        args.putParcelable("boat", boat);
        args.putParcelable("team", team);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must exist, so the fragment has to be built through newInstance.
        tournament = getArguments().getParcelable("tournament");
        mUser = getArguments().getParcelable("user");
        boat = getArguments().getParcelable("boat");
        team = getArguments().getParcelable("team");
        mScores = new ArrayList<>();

        // The cast requires the host to be an AppCompatActivity; the title is set only when that
        // activity has a support action bar.
        AppCompatActivity parentActivity = ((AppCompatActivity) getActivity());
        ActionBar actionBar = parentActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle("Manage Scores");
        }

        mListener.showDrawerToggle(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_anglers, container, false);

        // Stays hidden until loadScores shows it; both network callbacks hide it again.
        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // Set the layout manager
        Context context = rootView.getContext();
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        setupSwipeRefreshLayout(rootView);
        // This needs recyclerView from above and the list built in onCreate, which the adapter
        // shares.
        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from ScoreFormActivity reloads the list from the
        // server.
        refreshData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the activity after detach.
        mListener = null;
    }

    @Override
    public void refreshData() {
        super.refreshData();
        loadScores();
    }

    /**
     * Listener Implementations
     */

    @Override
    public void onCreateScoreInteraction() {

    }

    /**
     * Data Loading
     */
    void setupRecyclerView() {
        // Passing this as the listener routes taps on a row back to onScoreInteraction.
        mAdapter = new ScoresRecyclerViewAdapter(mScores, this, getContext());
        recyclerView.setAdapter(mAdapter);
    }

    void loadScores() {
        // URL choice, traced: the default is the user's own scores; an admin always gets every
        // score in the tournament; otherwise a boat wins over a team, and with neither the user
        // URL stays. A non-admin with boat 7 and team 3 gets tournaments/{id}/boats/7/scores.json,
        // and the team is ignored.
        progressBar.setVisibility(View.VISIBLE);
        String requestURL = v2BaseUrl + "tournaments/" + tournament.getTournamentId() + "/users/" + mUser.userId + "/scores.json";
        if (mUser.isAdmin) {
            requestURL = v2BaseUrl + "tournaments/" + tournament.getTournamentId() + "/scores.json";
        } else {
            if (boat != null) {
                requestURL = v2BaseUrl + "tournaments/" + tournament.getTournamentId() + "/boats/" + boat.getBoatID() + "/scores.json";
            } else if (team != null) {
                requestURL = v2BaseUrl + "tournaments/" + tournament.getTournamentId() + "/teams/" + team.getTeamID() + "/scores.json";
            }
        }

        // An authenticated GET with the bearer token as the Authorization header; the response
        // arrives in the listener below.
        AndroidNetworking.get(requestURL)
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", bearerHeader())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("User Scores", response.toString());
                        // Both callbacks stop the progress bar and the swipe spinner first, so
                        // neither is left running whatever the outcome.
                        progressBar.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                        try {
                            // The body must carry a top-level "data" array; if it is missing or
                            // malformed, the JSONException is only logged and the adapter receives
                            // nothing new.
                            JSONArray scoreArray = response.getJSONArray("data");
                            mScores = Score.createScores(scoreArray);
                            mAdapter.addScores(mScores);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        progressBar.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                        // Network and HTTP failures are shown to the user in a dialog instead of
                        // being logged.
                        showErrorDialog(error);
                    }
                });
    }

    /**
     * With a null score the "score" extra is left out; boat and team are put in even when null, so
     * the form sees the same context the list was loaded with.
     */
    private void showScore(Score score) {
        Intent intent = new Intent(getActivity(), ScoreFormActivity.class);
        if (score != null) {
            intent.putExtra("score", score);
        }
        intent.putExtra("user", mUser);
        intent.putExtra("boat", boat);
        intent.putExtra("team", team);
        intent.putExtra("tournament", tournament);
        startActivity(intent);
    }

    @Override
    public void onScoreInteraction(final Score score) {
        // A score with at least one asset asks for confirmation first, and the form opens only
        // from the dialog's click listener; a score with no assets opens at once.
        if (score.assets.size() > 0) {
            showConfirmDialog("This score already has one video uploaded, do you want to replace it with another video?", "Confirm", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showScore(score);
                }
            });
        } else {
            showScore(score);
        }
    }

    @Override
    public String createScoresTitle() {
        return MyStrings.SUBMIT_SCORE_TITLE;
    }

    @Override
    public boolean allowCreatingScores() {
        return false;
    }

    @Override
    public void update(String keyValue) {

    }

    @Override
    public void updateLeaderboard(String keyValue) {

    }
}
