package com.cysatra.cockpit.fragments;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cysatra.cockpit.adapters.TripPagerAdapter;
import com.cysatra.cockpit.models.Angler;
import com.cysatra.cockpit.models.Trip;

import java.util.ArrayList;

/**
 * The trip's anglers. While the host can edit them, the anglers it was given are checkable and
 * each change is reported through didUpdateTripAnglers; otherwise the trip's anglers are listed.
 */
public class TripAnglersFragment extends Fragment {

    private ListView listView;

    public static TripAnglersFragment newInstance(Trip trip, ArrayList<Angler> anglers) {
        TripAnglersFragment fragment = new TripAnglersFragment();
        Bundle args = new Bundle();
        args.putParcelable("trip", trip);
        args.putParcelableArrayList("anglers", anglers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        showAnglers();
        return listView;
    }

    /** Shows the anglers of the given trip. */
    public void updateTrip(Trip trip) {
        getArguments().putParcelable("trip", trip);
        showAnglers();
    }

    private TripPagerAdapter.TripPagerListener listener() {
        return getActivity() instanceof TripPagerAdapter.TripPagerListener ? (TripPagerAdapter.TripPagerListener) getActivity() : null;
    }

    private void showAnglers() {
        if (listView == null) {
            return;
        }
        final TripPagerAdapter.TripPagerListener listener = listener();
        final boolean editable = listener != null && listener.canEditTripAnglers();
        Trip trip = getArguments().getParcelable("trip");
        ArrayList<Angler> given = getArguments().getParcelableArrayList("anglers");
        final ArrayList<Angler> anglers = !editable && trip != null ? trip.anglers : given;
        final ArrayList<String> names = new ArrayList<>();
        if (anglers != null) {
            for (Angler angler : anglers) {
                names.add(angler.getName());
            }
        }
        listView.setChoiceMode(editable ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        listView.setAdapter(new ArrayAdapter<>(listView.getContext(), editable
                ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(!editable ? null : new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<Angler> selected = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < anglers.size(); i++) {
                    if (checked.get(i)) {
                        selected.add(anglers.get(i));
                    }
                }
                listener.didUpdateTripAnglers(selected);
            }
        });
    }
}
