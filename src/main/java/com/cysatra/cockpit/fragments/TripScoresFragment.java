package com.cysatra.cockpit.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysatra.cockpit.activities.ScoreFormActivity;
import com.cysatra.cockpit.adapters.ScoresRecyclerViewAdapter;
import com.cysatra.cockpit.models.MyStrings;
import com.cysatra.cockpit.models.Score;
import com.cysatra.cockpit.models.Tournament;
import com.cysatra.cockpit.models.Trip;

/**
 * The trip's scores. New scores can be added while the trip is ended and not yet completed.
 */
public class TripScoresFragment extends Fragment implements ScoresRecyclerViewAdapter.OnScoreInteractionListener {

    public static TripScoresFragment newInstance(Trip trip, Tournament tournament) {
        TripScoresFragment fragment = new TripScoresFragment();
        Bundle args = new Bundle();
        args.putParcelable("trip", trip);
        args.putParcelable("tournament", tournament);
        fragment.setArguments(args);
        return fragment;
    }

    private Trip trip() {
        return getArguments().getParcelable("trip");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(new ScoresRecyclerViewAdapter(trip().scores, this, getContext()));
        return recyclerView;
    }

    private void showScore(Score score) {
        Trip trip = trip();
        Intent intent = new Intent(getActivity(), ScoreFormActivity.class);
        intent.putExtra("trip", trip);
        intent.putExtra("tournament", getArguments().<Tournament>getParcelable("tournament"));
        intent.putExtra("boat", trip.boat);
        if (score != null) {
            intent.putExtra("score", score);
        }
        startActivity(intent);
    }

    @Override
    public void onScoreInteraction(Score score) {
        showScore(score);
    }

    @Override
    public void onCreateScoreInteraction() {
        showScore(null);
    }

    @Override
    public String createScoresTitle() {
        return MyStrings.SUBMIT_SCORE_TITLE;
    }

    @Override
    public boolean allowCreatingScores() {
        return trip().isEnded();
    }
}
